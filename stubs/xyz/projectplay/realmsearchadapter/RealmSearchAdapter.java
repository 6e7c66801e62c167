// Stand-in for RealmSearchAdapter 1.0 (xyz.projectplay.realmsearchadapter, JitPack only, not served
// by Maven Central): a RealmRecyclerViewAdapter whose filter shows the original data narrowed to rows
// whose filter key contains the text (any letter case; with no text, the base predicate if set),
// sorted by the sort key.
package xyz.projectplay.realmsearchadapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import io.realm.Case;
import io.realm.OrderedRealmCollection;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.Sort;

public abstract class RealmSearchAdapter<T extends RealmObject, VH extends RecyclerView.ViewHolder>
        extends RealmRecyclerViewAdapter<T, VH> {

    private final OrderedRealmCollection<T> originalData;
    private final String filterKey;
    private String sortKey;
    private String basePredicate;
    private Sort sortOrder = Sort.ASCENDING;

    public RealmSearchAdapter(Context context, OrderedRealmCollection<T> data, String filterKey) {
        super(context, data, true);
        this.originalData = data;
        this.filterKey = filterKey;
        this.sortKey = filterKey;
    }

    public void filter(String input) {
        RealmQuery<T> query = originalData.where();
        String text = input == null || input.isEmpty() ? basePredicate : input;
        if (text != null && !text.isEmpty()) {
            query.contains(filterKey, text, Case.INSENSITIVE);
        }
        updateData(query.findAllSorted(sortKey, sortOrder));
    }

    public void setBasePredicate(String basePredicate) {
        this.basePredicate = basePredicate;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public void setSortOrder(Sort sortOrder) {
        this.sortOrder = sortOrder;
    }
}
