/*
 * Hosts one fragment chosen by its launch intent: the streams in a category (categoryId extra), a
 * playlist or category picker (boolean placeholder_ flags), or a settings page (what equal to
 * MODE_202, plus a sub index). Fragments are added only on first creation; after a recreation the
 * fragment manager restores them. While resumed, it takes ListItem events from the EventBus to
 * open a stream in the video or audio player, to run a selection action mode built by
 * PlaylistFactory's helper, and to open SettingsActivity. onDestroy releases that helper and
 * closes the Realm instance if the category branch opened one.
 */
package com.velrevel.streamplayer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.adapter.StreamListAdapter;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.playlist.ImportListener;
import com.velrevel.streamplayer.extras.playlist.PlaylistFactory;
import com.velrevel.streamplayer.fragments.AboutFragment;
import com.velrevel.streamplayer.fragments.CategorySelectFragment;
import com.velrevel.streamplayer.fragments.DetailSettingFragment;
import com.velrevel.streamplayer.fragments.PlaylistSelectFragment;
import com.velrevel.streamplayer.fragments.StreamListFragment;
import com.velrevel.streamplayer.model.MediaStream;

import io.realm.Realm;
import io.realm.RealmResults;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class Placeholder1Activity extends BaseActivity {

    /**
     * Non-null while the selection action mode is open; a MODE_51 event starts a mode only when
     * this is null.
     */
    private android.support.v7.view.ActionMode actionMode = null;
    private android.support.v7.view.ActionMode.Callback actionModeCallback;
    private boolean actionModeOpen = false;

    /**
     * Name carried by the last MODE_51 event, passed to the helper as the selected item id.
     */
    private String selectedItemId;
    /**
     * Opened only when a category list is built and null otherwise, which onDestroy checks.
     */
    private Realm realm;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_placeholder1);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);




        // Every branch except the category picker hides this input.
        EditText placeholderInput = (EditText) findViewById(R.id.placeholderInputText);


        String streamName = getIntent().getStringExtra("activity_title");
        String playlistId = getIntent().getStringExtra(IntentKeys.playlistIdKey);
        String categoryId = getIntent().getStringExtra(IntentKeys.categoryIdKey);
        String streamId = getIntent().getStringExtra(IntentKeys.streamIdKey);
        boolean showPlaylistSelect = getIntent().getBooleanExtra("placeholder_playlist", false);
        boolean showCategorySelect = getIntent().getBooleanExtra("placeholder_category", false);
        // -1 when absent, so the MODE_202 settings branch below runs only when a caller set it.
        int what = getIntent().getIntExtra("what", -1);


        // With no activity_title the action bar keeps its default title, but setToolbarTitle still
        // enables the up arrow.
        setToolbarTitle(streamName);

        // Skipped on recreation: the fragment manager brings back the fragment already added, and
        // the tag checks below avoid adding a second copy.
        if (savedInstanceState == null) {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            if(categoryId != null){
                placeholderInput.setVisibility(View.GONE);

                Fragment fragment;
                final String token = "stream_list_fragment";

                if (getSupportFragmentManager().findFragmentByTag(token) == null) {
                    // This Realm instance is closed in onDestroy, not here, because the adapter
                    // keeps reading its live results.
                    realm = Realm.getDefaultInstance();

                    // get all streams in category

                    final RealmResults<MediaStream> streams = realm.where(MediaStream.class).equalTo("categories.id", categoryId).findAll();
                    // "name" is given as the adapter key, as in the home screen's list; the
                    // fragment also receives IntentKeys.playlistTab.
                    final StreamListAdapter streamListAdapter = new StreamListAdapter(this, streams, "name");

                    fragment = new StreamListFragment(streamListAdapter, IntentKeys.playlistTab);

                    ft.replace(R.id.general_fragment_placeholder, fragment, token);
                    ft.commitAllowingStateLoss();

                }
            }


            if(showPlaylistSelect){
                placeholderInput.setVisibility(View.GONE);
                Fragment fragment;
                final String token = "playlist_select_fragment";
                if (getSupportFragmentManager().findFragmentByTag(token) == null) {

                    // The picker gets the title and the id of the stream to add through its
                    // arguments, as sent by Placeholder2Activity's addToPlaylist.
                    fragment = new PlaylistSelectFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("activity_title", streamName);
                    bundle.putString(IntentKeys.streamIdKey, streamId);
                    fragment.setArguments(bundle);
                    ft.replace(R.id.general_fragment_placeholder, fragment, token);
                    ft.commitAllowingStateLoss();

                }
            }

            if(showCategorySelect){

                Fragment fragment;
                final String token = "category_select_fragment";
                if (getSupportFragmentManager().findFragmentByTag(token) == null) {

                    // Same argument set as the playlist picker, as sent by Placeholder2Activity's
                    // addToCategory.
                    fragment = new CategorySelectFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("activity_title", streamName);
                    bundle.putString(IntentKeys.streamIdKey, streamId);
                    fragment.setArguments(bundle);

                    ft.replace(R.id.general_fragment_placeholder, fragment, token);
                    ft.commitAllowingStateLoss();
                }
            }

            // next show settings
            if(what == ListItem.MODE_202){
                placeholderInput.setVisibility(View.GONE);
                // sub is -1 when absent, and then no settings page is shown. Example: a
                // home-screen name "2" arrives as sub 1 and opens DetailSettingFragment with
                // setting 1, while sub 3 opens the about page.
                int sub = getIntent().getIntExtra("sub", -1);
                MyApp.logWithSource(this, "sub action settings = "+sub);
                if(sub == 3){
                    setToolbarTitle(getString(R.string.sub_settings_about_title));
                    showAboutFragment();
                } else if (sub >= 0) {
                    setToolbarTitle(getString(R.string.tab_settings_title));
                    showDetailSetting(sub);
                }
            }


        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        int id = item.getItemId();

        // The up arrow only finishes. overridePendingTransition(0, 0) right after finish turns off
        // the exit animation.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(0, 0);
            return true;
        }


        return super.onOptionsItemSelected(item);
    }


    /**
     * Every ListItem posted while resumed arrives here. The type checks are independent, and the
     * stream is used only by the ACTION_OPEN branch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppEvent(ListItem event) {

        MediaStream stream = event.getStream();
        if(event.getType() == ListItem.ACTION_OPEN){

            // check if this is a video or audio file
            if (stream.isQueuedOrCaching()) {
                // open with video view
                Intent intent = new Intent(this, VideoActivity.class);
                intent.putExtra(IntentKeys.streamIdKey, stream.getUrl());
                // Zero animations open the player without a transition.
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



        if(event.getType() == ListItem.MODE_51){

            // For MODE_51 the event name carries the selected item's id.
            selectedItemId = event.getName();

            // A second MODE_51 while the mode is open only updates selectedItemId; the running
            // action mode keeps the id it was built with.
            if(actionMode == null){

                ImportListener importListener = new ImportListener() {
                    @Override
                    public void onStart() {
                        // Clearing actionMode here lets the next MODE_51 start a new action mode.
                        actionMode = null;
                    }

                    @Override
                    public void onCount(int itemId) {
                        // Choosing the favourite action posts MODE_10 on the EventBus for other
                        // subscribers.
                        if(itemId == R.id.action_fav){
                            EventBus.getDefault().post(new ListItem(ListItem.MODE_10));
                        }
                    }
                };

                // The helper is fetched for this activity, configured with the item id and
                // listener, and supplies the action mode callback; the same helper is released in
                // onDestroy.
                actionModeCallback = PlaylistFactory.getPlayerHelper(this)
                        .setItemId(selectedItemId)
                        .setNotifyCallback(false)
                        .setCallback(importListener)
                        .getActionModeCallback();

                // startSupportActionMode returns the mode, which later MODE_50 and MODE_52 events
                // act on.
                actionMode = startSupportActionMode(actionModeCallback);
            }

        }

        if(event.getType() == ListItem.MODE_50){

            if(actionMode != null) {
                // MODE_50 with name "1" shows the edit action and any other name hides it. Events
                // that arrive while no mode is open are ignored.
                if (event.getName().equals("1")) {
                    actionMode.getMenu().findItem(R.id.action_edit).setVisible(true);
                } else {
                    actionMode.getMenu().findItem(R.id.action_edit).setVisible(false);
                }
            }

            if(actionMode != null){
            }
        }

        if(event.getType() == ListItem.MODE_52) {
            if(actionMode != null){
                // MODE_52 closes the selection mode.
                actionMode.finish();

            }
        }



        if(event.getType() == ListItem.MODE_201){
        }
        if(event.getType() == ListItem.MODE_200){
            // MODE_200 is passed on as "what" to SettingsActivity.
            startActivity(new Intent(this, SettingsActivity.class).putExtra("what", ListItem.MODE_200));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, since EventBus refuses a second register of the
        // same object.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Counterpart of the helper fetched for the action mode.
        PlaylistFactory.getPlayerHelper(this).release();
        // Null unless the category branch ran on first creation.
        if (realm != null) {
            realm.close();
        }
    }

    // Set the action bar title if given
    private void setToolbarTitle(String name) {

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        // Without an action bar nothing is set. A null name keeps the current title, but the up
        // arrow is still enabled.
        if (ab != null) {
            if (name != null)
                ab.setTitle(name);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
    }

    private void showAboutFragment() {

        Fragment fragment;
        // The tag check avoids adding a second about page if one is already present.
        if (getSupportFragmentManager().findFragmentByTag(AboutFragment.TAG) == null) {
            fragment = new AboutFragment();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.general_fragment_placeholder, fragment, AboutFragment.TAG);
            ft.commitAllowingStateLoss();

        }
    }

    private void showDetailSetting(int setting) {
        Fragment fragment;
        final String token = "detail_setting_fragment";
        if (getSupportFragmentManager().findFragmentByTag(token) == null) {
            fragment = new DetailSettingFragment();

            Bundle bundle = new Bundle();
            // The sub index from the intent becomes the "setting" argument; for example, sub 2
            // becomes setting 2.
            bundle.putInt("setting", setting);
            fragment.setArguments(bundle);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.general_fragment_placeholder, fragment, token);
            ft.commitAllowingStateLoss();

        }

    }


}
