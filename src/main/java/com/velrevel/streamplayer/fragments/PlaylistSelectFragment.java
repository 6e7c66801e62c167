/*
 * Shows every playlist (SourceStream) as a checkable row and lets the user add the selected
 * streams to a playlist or remove them from it. onCreate opens a Realm that is kept until
 * onDestroy, starts an asynchronous query of all playlists for the adapter, and pre-checks the
 * playlists that hold the stream when exactly one stream is selected. A stream id passed in the
 * arguments is enabled through StreamDatabase for the fragment's lifetime and disabled again in
 * onDestroy. Each tap toggles the row's checkbox, updates membership for every selected stream and
 * stores the playlist's selected flag.
 */
package com.velrevel.streamplayer.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.adapter.PlaylistSelectAdapter;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.model.SourceStream;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

public class PlaylistSelectFragment extends Fragment {
    private AppCompatActivity activity;
    private String activityTitle;
    private String streamId;
    private PlaylistSelectAdapter adapter;
    /**
     * Opened in onCreate and closed in onDestroy; every write in this fragment runs on this
     * instance.
     */
    private Realm realm;
    /**
     * Results of an asynchronous query that are handed to the adapter in onCreateView, possibly
     * while still loading.
     */
    private RealmResults<SourceStream> playlists;


    // Guaranteed to be called before onCreateView
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (AppCompatActivity)getActivity();

        // Get arguments
        Bundle args = getArguments();
        if (args != null) {
            activityTitle = args.getString("activity_title");
            streamId = args.getString(IntentKeys.streamIdKey);
            if (!TextUtils.isEmpty(streamId)) {
                StreamDatabase.setStreamEnabled(streamId, true);
            }
        }


        this.realm = Realm.getDefaultInstance();
        playlists = this.realm.where(SourceStream.class).findAllAsync();
        // executeTransaction blocks until the selected flags are written, so they are in place
        // before any view is created.
        refreshPlaylistChecks();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
        if (!TextUtils.isEmpty(streamId)) {
            StreamDatabase.setStreamEnabled(streamId, false);
        }
        // Closed last, since onDestroy comes after the view and its adapter are gone.
        this.realm.close();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_playlist_select, container, false);

        ListView listView = (ListView)view.findViewById(R.id.playlist_select_listview);
        adapter = new PlaylistSelectAdapter(playlists);
        listView.setAdapter(adapter);

        listView.setDividerHeight(0);
        listView.setVerticalScrollBarEnabled(false);
        listView.setHorizontalScrollBarEnabled(false);
        // Item listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Rows without the checkbox are ignored.
                AppCompatCheckBox check = (AppCompatCheckBox) v.findViewById(R.id.playlist_listview_checkbox);
                if (check != null)
                {
                    // Toggle check
                    check.toggle();
                    SourceStream source = (SourceStream)parent.getItemAtPosition(position);
                    // Add/remove from correct playlist
                    setPlaylistMembership(source, check.isChecked());
                    // The flag is written in a separate transaction from those in
                    // setPlaylistMembership.
                    realm.beginTransaction();
                    source.setSelected(check.isChecked());
                    realm.commitTransaction();
                }
            }
        });

        return view;
}

    // Marks the playlists that contain the single selected stream
    private void refreshPlaylistChecks() {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<MediaStream> streams = realm.where(MediaStream.class ).equalTo("selected", true).findAll();
                RealmResults<SourceStream> sources = realm.where(SourceStream.class).findAll();
                // With no stream or several streams selected, no single membership can be shown,
                // so every playlist is unchecked. For example, one selected stream in playlists A
                // and C, out of A, B and C, checks A and C and clears B.
                if (streams.size() == 1) {
                    MediaStream stream = streams.first();
                    for (SourceStream s : sources) {
                        if (stream.getSourceStreams().contains(s)) {
                            s.setSelected(true);
                        } else {
                            s.setSelected(false);
                        }
                    }
                } else {
                    for (SourceStream s : sources) {
                            s.setSelected(false);
                    }
                }
            }
        });
    }



    /**
     * Applies one playlist toggle to each stream whose selected flag is set. For example, adding
     * playlist P when stream X has no playlists and stream Y already holds P gives X a new list
     * [P] and leaves Y as it is. Removing P skips X and takes P out of Y.
     */
    private void setPlaylistMembership(SourceStream source, boolean add) {
        RealmResults<MediaStream> streams = this.realm.where(MediaStream.class ).equalTo("selected", true).findAll();
        for (MediaStream stream : streams) {
            RealmList<SourceStream> playlists = stream.getSourceStreams();

            if (playlists.isEmpty())
            {
                if (add)
                {
                    // An empty list is replaced by a new one holding the source, and the new list
                    // is set on the stream inside the transaction.
                    playlists = new RealmList<>();
                    this.realm.beginTransaction();
                    playlists.add(source);
                    stream.setSourceStreams(playlists);
                    this.realm.commitTransaction();
                }
            } else {
                boolean exists = false;
                for (SourceStream s: playlists) {
                    // Membership is found with equals on the playlist objects, and the scan stops
                    // at the first match.
                    if (s.equals(source)) {
                        exists = true;
                        break;
                    }
                }
                // The transaction is opened even when neither branch changes the list.
                this.realm.beginTransaction();
                if (!exists && add) {
                    playlists.add(source);
                }
                if (exists && !add) {
                    playlists.remove(source);
                }
                this.realm.commitTransaction();
            }
        }
    }

}
