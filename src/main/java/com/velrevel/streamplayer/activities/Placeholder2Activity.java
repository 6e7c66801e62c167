/*
 * Shows one stream's recorded streams under a header that uses the stream's thumbnail as backdrop
 * and has a play button. The stream is found from the record-parent id extra, and its recorded
 * list feeds a RecordedStreamAdapter inside StreamRecordFragment, added on first creation. While
 * resumed, ListItem events from the EventBus either play a recorded stream (ACTION_OPEN) or open a
 * long-press popup. The popup's actions edit the stream, add it to a playlist or category, mark it
 * muted, or delete it, each keyed by the stream's URL. playItem picks the video player for streams
 * that are queued or caching and the audio player otherwise.
 */
package com.velrevel.streamplayer.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.adapter.RecordedStreamAdapter;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.extras.ThemeUtils;
import com.velrevel.streamplayer.extras.playlist.PlayStoreUtils;
import com.velrevel.streamplayer.fragments.StreamRecordFragment;
import com.velrevel.streamplayer.model.MediaStream;

import io.realm.Realm;
import io.realm.RealmList;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;

public class Placeholder2Activity extends CompactBaseActivity {


    private ImageView backdrop;
    private TextView titleView;
    private FloatingActionButton playButton;
    private View scrim;
    /**
     * Opened only on first creation to back the recorded list, which keeps reading from it; closed
     * in onDestroy when set.
     */
    private Realm realm;


    /**
     * A null name keeps the current title; the up arrow is enabled either way.
     */
    private void setupToolbar(String name) {

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            if (name != null)
                ab.setTitle(name);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_placeholder2);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        backdrop = (ImageView) findViewById(R.id.main_backdrop);
        titleView = (TextView) findViewById(R.id.main_title);
        playButton = (FloatingActionButton) findViewById(R.id.fab_play);
        scrim = findViewById(R.id.main_scrim);

        String streamName = getIntent().getStringExtra("activity_title");
        // The launcher passes the parent stream's URL under recordParentIdKey. That value is
        // looked up through StreamDatabase here and against the id field further down.
        String streamId = getIntent().getStringExtra(IntentKeys.recordParentIdKey);


        final MediaStream stream = StreamDatabase.findStream(streamId, true);

        // TextUtils.isEmpty treats null and "" alike, so the scrim shows only when there is a
        // thumbnail.
        if (TextUtils.isEmpty(stream.getThumbnail())) {
            // Hide the scrim view;
            scrim.setVisibility(View.GONE);
        } else {
            // Show the scrim view;
            scrim.setVisibility(View.VISIBLE);
        }



        setupToolbar(streamName);
        // The stream name is passed to loadAvatar along with the thumbnail.
        PlayStoreUtils.loadAvatar(backdrop, stream.getThumbnail(), streamName);


        // The play button plays the parent stream itself, not one of its recordings.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                playItem(stream);

            }
        });


        // Skipped on recreation, where the fragment manager restores StreamRecordFragment.
        if (savedInstanceState == null) {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            if(streamId != null) {
                Fragment fragment;
                final String token = "stream_reacord_fragment";

                // get all recorded stream items for this stream
                // Closed in onDestroy, as the adapter keeps reading the recorded-stream list
                realm = Realm.getDefaultInstance();
                MediaStream parentStream = realm.where(MediaStream.class).equalTo("id", streamId).findFirst();
                // A managed RealmList is live, so the adapter follows changes to the recordings
                // while realm stays open.
                RealmList<MediaStream> list = parentStream.getRecordedStreams();
                RecordedStreamAdapter adapter = new RecordedStreamAdapter(this, list, true, streamId);

                // Realm and the adapter are set up even when the tagged fragment exists; only
                // adding the fragment is skipped.
                if (getSupportFragmentManager().findFragmentByTag(token) == null) {
                    fragment = new StreamRecordFragment(adapter);

                    Bundle bundle = new Bundle();
                    bundle.putString("activity_title", streamName);
                    fragment.setArguments(bundle);

                    ft.replace(R.id.general_fragment_placeholder, fragment, token);

                }


            }

            // Committed even when streamId is null and nothing was added, which leaves the
            // container empty.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (realm != null) {
            realm.close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; EventBus refuses a second register of the same
        // object.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        int id = item.getItemId();

        // The up arrow only finishes, with the exit animation turned off.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(0, 0);
            return true;
        }


        return super.onOptionsItemSelected(item);
    }


    /**
     * ACTION_OPEN plays the tapped recorded stream; ACTION_MENU opens the long-press menu for it.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppEvent(ListItem event) {

        MediaStream stream = event.getStream();
        if(event.getType() == ListItem.ACTION_OPEN){
            playItem(stream);
        }

        if(event.getType() == ListItem.ACTION_MENU){
            // ACTION_MENU is a long press; the event carries the view that anchors the popup.
            showLongClickMenu(stream, event.getView());
        }
    }

    private void showLongClickMenu(final MediaStream stream, View view){

        PopupMenu popup = new PopupMenu(this, view);
        popup.getMenuInflater().inflate(R.menu.long_click, popup.getMenu());


        // The cache-clear entry of the shared long_click menu is hidden on this screen.
        popup.getMenu().findItem(R.id.action_cache_clear).setVisible(false);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.action_edit:
                        // Each action passes the stream's URL, the value these screens send under
                        // streamIdKey.
                        openForm(stream.getUrl());
                        return true;
                    case R.id.action_playlist:
                        addToPlaylist(stream.getUrl());
                        return true;
                    case R.id.action_category:
                        addToCategory(stream.getUrl());
                        return true;
                    case R.id.action_fav:
                        // The favourite entry calls setStreamMuted with true.
                        StreamDatabase.setStreamMuted(stream.getUrl(), true);
                        return true;
                    case R.id.action_delete:

                        // Build an AlertDialog
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Placeholder2Activity.this, ThemeUtils.getThemeStyle(2));
                        // setCancelable(false) lets the dialog close only through a button. Only
                        // yes deletes; no just dismisses it.
                        builder.setMessage(getString(R.string.delete_alert_text)).setCancelable(false).setPositiveButton(getString(R.string.yes_text),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        StreamDatabase.deleteStream(stream.getUrl());

                                    }
                                }).setNegativeButton(getString(R.string.no_text),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                }).show();
                        return true;

                    default:
                        return false;
                }
            }
        });

        popup.show(); //showing popup menu

    }

    /**
     * isQueuedOrCaching picks the player: true opens VideoActivity and false opens AudioActivity.
     * Both get the stream URL under streamIdKey and open without a transition animation.
     */
    private void playItem(MediaStream stream){
        // check if this is a video or audio file
        if (stream.isQueuedOrCaching()) {
            // open with video view
            Intent intent = new Intent(this, VideoActivity.class);
            intent.putExtra(IntentKeys.streamIdKey, stream.getUrl());
            startActivity(intent);
            overridePendingTransition(0, 0);

        } else {
            // open with audio view
            Intent intent = new Intent(this, AudioActivity.class);
            intent.putExtra(IntentKeys.streamIdKey, stream.getUrl());
            startActivity(intent);
            overridePendingTransition(0, 0);

        }

    }

    private void openForm(String streamId) {
        Intent i = new Intent(this, FormActivity.class);
        // With a null id, FormActivity starts without an "id" extra.
        if (streamId != null) {
            i.putExtra("id", streamId);
        }
        startActivity(i);
        overridePendingTransition(0, 0);
    }

    private void addToPlaylist(String streamId) {
        Intent i = new Intent(this, Placeholder1Activity.class);
        // Placeholder1Activity reads placeholder_playlist and shows its playlist picker for this
        // stream id.
        i.putExtra("activity_title", "Add to Playlist");
        i.putExtra("placeholder_playlist", true);
        i.putExtra(IntentKeys.streamIdKey, streamId);
        startActivity(i);
        overridePendingTransition(0, 0);
    }

    private void addToCategory(String streamId) {
        Intent i = new Intent(this, Placeholder1Activity.class);
        // Placeholder1Activity reads placeholder_category and shows its category picker for this
        // stream id.
        i.putExtra("activity_title", "Add to Category");
        i.putExtra("placeholder_category", true);
        i.putExtra(IntentKeys.streamIdKey, streamId);
        startActivity(i);
        overridePendingTransition(0, 0);
    }



}
