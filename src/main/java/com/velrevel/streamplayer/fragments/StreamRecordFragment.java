/*
 * Shows recorded streams in a vertical, nested-scrolling list through an adapter supplied by
 * whoever creates the fragment.
 */
package com.velrevel.streamplayer.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.adapter.RecordedStreamAdapter;

public class StreamRecordFragment extends Fragment {

    private RecordedStreamAdapter adapter;

    public StreamRecordFragment() {}

    /**
     * The adapter arrives only through this constructor. When the system recreates the fragment
     * with the empty constructor, the list gets a null adapter.
     */
    @SuppressLint("ValidFragment")
    public StreamRecordFragment(RecordedStreamAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_stream_record, container, false);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getBaseContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

}
