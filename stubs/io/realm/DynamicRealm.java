// Stand-in for Realm Java's io.realm.DynamicRealm (not served by Maven Central; its native library
// cannot load on the JVM): the schema handed to a RealmMigration. The in-memory store starts empty
// in every process, so no migration is ever run against it.
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    DynamicRealm() {
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
