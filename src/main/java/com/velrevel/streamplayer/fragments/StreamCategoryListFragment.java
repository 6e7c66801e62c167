/*
 * Shows the category cards in the stream-list layout: the adapter and the empty-view tag come in
 * through the constructor and are bound to the EmptyRecyclerView in onCreateView.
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
import com.velrevel.streamplayer.adapter.CategoryStreamAdapter;
import com.velrevel.streamplayer.extras.custom.EmptyRecyclerView;

/**
 * The categories overview: one card per category (CategoryStreamAdapter) in the same list layout
 * as StreamListFragment, with the empty view for emptyType.
 */
public class StreamCategoryListFragment extends Fragment {

    private String emptyType;
    private CategoryStreamAdapter adapter;

    /**
     * The framework re-creates fragments with this no-argument constructor, which leaves adapter
     * and emptyType null, so onCreateView then binds no adapter and a null tag.
     */
    public StreamCategoryListFragment() {
    }

    @SuppressLint("ValidFragment")
    public StreamCategoryListFragment(CategoryStreamAdapter adapter, String emptyType) {
        this.adapter = adapter;
        this.emptyType = emptyType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_stream_list, container, false);
        EmptyRecyclerView recyclerView = (EmptyRecyclerView) rootView.findViewById(R.id.recycler_view);
        View emptyView = rootView.findViewById(R.id.empty_view_wrapper);
        recyclerView.setEmptyView(getContext(), emptyView, emptyType);
        // getActivity() is non-null here because onCreateView runs only while the fragment is
        // attached.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getBaseContext()));
        recyclerView.setAdapter(adapter);

        return rootView;
    }
}
