// Stand-in for Realm's android-adapters io.realm.RealmBaseAdapter 1.5.0 (not served by Maven
// Central): a ListView adapter over a Realm collection that redraws after every commit.
package io.realm;

import android.widget.BaseAdapter;

public abstract class RealmBaseAdapter<T extends RealmObject> extends BaseAdapter {
    protected OrderedRealmCollection<T> adapterData;
    private final Runnable listener = this::notifyDataSetChanged;

    public RealmBaseAdapter(OrderedRealmCollection<T> data) {
        this.adapterData = data;
        Realm.addListener(listener);
    }

    @Override
    public int getCount() {
        return adapterData == null ? 0 : adapterData.size();
    }

    @Override
    public T getItem(int position) {
        return adapterData == null ? null : adapterData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
