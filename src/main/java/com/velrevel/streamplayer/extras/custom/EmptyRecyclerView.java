/*
 * Shows a separate empty-state view in place of the list whenever the adapter has no items.
 * setAdapter moves one shared observer from the old adapter to the new one, and every insert,
 * remove or full change recounts the items through updateEmptyView. setEmptyView supplies the
 * view, the context used for string lookup and a tab key that picks the title and description
 * text; nothing is toggled until both an empty view and an adapter are present.
 */
package com.velrevel.streamplayer.extras.custom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.extras.IntentKeys;

public class EmptyRecyclerView extends RecyclerView {

    private View emptyView;
    private Context context;
    private String emptyType;

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    /**
     * Only notifications that can change the item count are handled; range changes and moves leave
     * getItemCount the same, so they need no recount.
     */
    final private AdapterDataObserver adapterObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    void updateEmptyView(){
        if (emptyView != null && getAdapter() != null){
            // Exactly one of the two views is visible: with 0 items the empty view shows and the
            // list is GONE, with 1 or more it is the other way round.
            boolean showEmptyView = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(showEmptyView ? View.VISIBLE : View.GONE);
            setVisibility(showEmptyView ? View.GONE : View.VISIBLE);

            if (showEmptyView){
                // The empty view must contain R.id.empty_view_title and R.id.empty_view_desc, and
                // emptyType must be non-null once this branch runs.
                TextView emptyViewTitle = emptyView.findViewById(R.id.empty_view_title);
                TextView emptyViewDesc = emptyView.findViewById(R.id.empty_view_desc);

                if (emptyType.equals(IntentKeys.favoriteTab)){
                    emptyViewTitle.setText(context.getString(R.string.empty_title_fav));
                    emptyViewDesc.setText(context.getString(R.string.empty_desc_fav));

                } else if (emptyType.equals(IntentKeys.allTab)){
                    emptyViewTitle.setText(context.getString(R.string.empty_title_all));
                    emptyViewDesc.setText(context.getString(R.string.empty_desc_all));

                } else if (emptyType.equals(IntentKeys.radioTab)){
                    emptyViewTitle.setText(context.getString(R.string.empty_title_radio));
                    emptyViewDesc.setText(context.getString(R.string.empty_desc_radio));

                } else {
                    emptyViewTitle.setText(context.getString(R.string.empty_title_cat));
                    emptyViewDesc.setText(context.getString(R.string.empty_desc_cat));
                }
            }
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {

        // The observer is removed from the old adapter before the swap so that adapter can no
        // longer change this view's visibility.
        final Adapter oldAdapter = getAdapter();
        if (oldAdapter != null){
            oldAdapter.unregisterAdapterDataObserver(adapterObserver);
        }
        super.setAdapter(adapter);

        if (adapter != null){
            adapter.registerAdapterDataObserver(adapterObserver);
        }
        // Registering an observer does not fire it, so this call makes the visibility match the
        // new adapter's count at once instead of waiting for its next change.
        updateEmptyView();
    }

    /**
     * May be called before or after setAdapter; it refreshes the visibility immediately either
     * way.
     */
    public void setEmptyView(Context context, View emptyView, String emptyType){
        this.context = context;
        this.emptyView = emptyView;
        this.emptyType = emptyType;
        updateEmptyView();
    }
}
