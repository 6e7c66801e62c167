/*
 * Shows a list of streams through an adapter supplied by the creator and applies list commands
 * posted as ListItem events. Selection commands clear, remove, favorite or unfavorite the selected
 * streams, add them to a category or clear a selection cache. MODE_401 filters by a query with the
 * most recent updated_at first, and MODE_402 drops the filter. emptyType chooses the empty-state
 * view, and events arrive only between onStart and onStop.
 */
package com.velrevel.streamplayer.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.adapter.StreamListAdapter;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.custom.EmptyRecyclerView;
import com.velrevel.streamplayer.model.Category;

import io.realm.Sort;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class StreamListFragment extends Fragment {

    private String emptyType;
    private StreamListAdapter adapter;

    /**
     * Used when the system recreates the fragment; adapter and emptyType then stay null.
     */
    public StreamListFragment() {
    }

    @SuppressLint("ValidFragment")
    public StreamListFragment(StreamListAdapter adapter, String emptyType) {
        this.adapter = adapter;
        this.emptyType = emptyType;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_stream_list, container, false);
        EmptyRecyclerView recyclerView = (EmptyRecyclerView) rootView.findViewById(R.id.recycler_view);
        View emptyView = rootView.findViewById(R.id.empty_view_wrapper);
        recyclerView.setEmptyView(getContext(), emptyView, emptyType);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getBaseContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    /**
     * With no thread mode set, the handler runs on the posting thread. Because it is sticky, the
     * last ListItem is delivered again each time onStart registers.
     */
    @Subscribe(sticky = true)
    public void onEventFragmentCommand(ListItem filter) {
        // Recreated through the empty constructor, the fragment has no adapter to command
        if (adapter == null) return;
        if(filter.getType() == ListItem.MODE_8) {
            adapter.clearSelection();
        }

        if(filter.getType() == ListItem.MODE_9) {
            adapter.removeSelected();
        }

        if(filter.getType() == ListItem.MODE_10) {
            adapter.setSelectedFavorite(true);
        }

        if(filter.getType() == ListItem.MODE_11) {
            adapter.setSelectedFavorite(false);
        }

        if(filter.getType() == ListItem.MODE_201) {
            // add selected streams to the category
            Category category = filter.getCategory();
            adapter.assignSelectedToCategory(category);
        }

        if(filter.getType() == ListItem.MODE_12) {
            adapter.clearSelectedCache();
        }

        // The base predicate is cleared and the sort is set before filtering, so the query result
        // does not depend on earlier commands.
        if(filter.getType() == ListItem.MODE_401) {
            String query = filter.getName();
            adapter.setBasePredicate(null);
            adapter.setSortKey("updated_at");
            adapter.setSortOrder(Sort.DESCENDING);
            adapter.filter(query);
        }

        if(filter.getType() == ListItem.MODE_402) {
            adapter.setBasePredicate(null);
            // The cast selects the String overload of filter for a null argument.
            adapter.filter((String) null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

}
