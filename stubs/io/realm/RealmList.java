// Stand-in for Realm Java's io.realm.RealmList (not served by Maven Central; its native library
// cannot load on the JVM): a plain list of the linked objects themselves.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {

    public RealmList() {
    }

    @Override
    public RealmQuery<E> where() {
        return new RealmQuery<>(() -> new ArrayList<>(this));
    }
}
