// Stand-in for Realm Java's io.realm.Case (not served by Maven Central; its native library cannot
// load on the JVM).
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
