// Stand-in for Realm Java's io.realm.Sort (not served by Maven Central; its native library cannot
// load on the JVM).
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
