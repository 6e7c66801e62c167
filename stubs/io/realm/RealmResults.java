// Stand-in for Realm Java's io.realm.RealmResults (not served by Maven Central; its native library
// cannot load on the JVM). Live: inside a write on this thread it reruns its query on every read;
// otherwise it reruns once the thread sees a newer commit (at once on a thread without a Looper, and
// on a Looper thread when the commit's notification runs there). Iteration walks a snapshot.
package io.realm;

import java.util.ArrayList;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final RealmQuery<E> query;
    private final String sortField;
    private final Sort sortOrder;
    private List<E> rows;
    private long rowsVersion;

    RealmResults(RealmQuery<E> query, String sortField, Sort sortOrder) {
        this.query = query;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
        rowsVersion = Realm.VERSION.get();
        rows = query.run(sortField, sortOrder);
    }

    private synchronized List<E> rows() {
        if (Realm.inWrite()) {
            return query.run(sortField, sortOrder);
        }
        long seen = Realm.visibleVersion();
        if (seen > rowsVersion) {
            rowsVersion = seen;
            rows = query.run(sortField, sortOrder);
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    public E first() {
        return get(0);
    }

    public boolean deleteAllFromRealm() {
        List<E> all = new ArrayList<>(rows());
        Realm.delete(all);
        return !all.isEmpty();
    }

    @Override
    public RealmQuery<E> where() {
        return new RealmQuery<>(this::rows);
    }
}
