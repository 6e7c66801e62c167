// Stand-in for Realm Java's io.realm.OrderedRealmCollection (not served by Maven Central; its native
// library cannot load on the JVM): RealmResults and RealmList as the adapters hold them.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
    RealmQuery<E> where();
}
