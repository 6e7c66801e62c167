// Stand-in for Realm Java's io.realm.RealmMigration (not served by Maven Central; its native library
// cannot load on the JVM). The in-memory store starts empty in every process, so it never migrates.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
