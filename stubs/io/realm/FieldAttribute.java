// Stand-in for Realm Java's io.realm.FieldAttribute (not served by Maven Central; its native library
// cannot load on the JVM).
package io.realm;

public enum FieldAttribute {
    INDEXED, PRIMARY_KEY
}
