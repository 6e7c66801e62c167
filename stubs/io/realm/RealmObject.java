// Stand-in for Realm Java's io.realm.RealmObject (not served by Maven Central; its native library
// cannot load on the JVM). A managed object is the one shared instance of its row in the in-memory
// store; deleting it removes the row and every link to it, and it is then no longer valid.
package io.realm;

import java.util.Collections;

public abstract class RealmObject {
    transient Realm.Store realmStore;
    transient boolean realmRemoved;

    public final void deleteFromRealm() {
        Realm.delete(Collections.singletonList(this));
    }

    public final boolean isValid() {
        return !realmRemoved;
    }
}
