/*
 * Hosts one of three search fragments, chosen by the "what" extra, under a search view that
 * broadcasts submitted text as a MODE_SEARCH event instead of searching itself. The hosted
 * fragments report back with ListItem events, handled while resumed: setting the shown query,
 * asking for URL extraction, saving a stream, and showing or hiding the parse button. The query
 * field is shared between these events and the button, which opens the extraction dialog for it.
 * Saving writes to Realm off the main thread and then opens a detail dialog for the stored stream.
 * The playback service is bound on start; when its media controller connects, an already-open
 * detail dialog registers its callback.
 */
package com.velrevel.streamplayer.activities;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.fragments.DialogExtractResultFragment;
import com.velrevel.streamplayer.fragments.DialogRadiotimeDescribeFragment;
import com.velrevel.streamplayer.fragments.SearchEngineWebFragment;
import com.velrevel.streamplayer.fragments.SearchGotoWebFragment;
import com.velrevel.streamplayer.fragments.SearchRadiotimeFragment;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.model.SourceStream;
import com.lapism.searchview.SearchView;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.Date;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StreamDiscoveryActivity extends BaseActivity {

    private SearchView searchView;
    private Tracker tracker;
    private FloatingActionButton fab;
    private Realm realm;
    /**
     * Last query reported by a SET_QUERY or SHOW_FAB event; the parse button acts on it.
     */
    private String query;
    /**
     * Fragment hosted in the container, checked by onBackPressed; null when the mode matched none
     * of the three.
     */
    private Fragment currentFragment = null;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stream_search);

        realm = Realm.getDefaultInstance();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(R.string.search_stream_title);
        }

        searchView = (SearchView) findViewById(R.id.material_search_view);

        searchView.setArrowOnly(true);
        searchView.setShadow(false);
        searchView.setVersion(1000);

        searchView.setOnMenuClickListener(new SearchView.OnMenuClickListener() {
            @Override
            public void onMenuClick() {
                finish();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The hosted fragment runs the search from this event; focus is dropped from the
                // search view after posting.
                EventBus.getDefault().post(new ListItem(ListItem.MODE_SEARCH, query));
                searchView.clearFocus();

                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                return false;
            }
        });

        fab = (FloatingActionButton) findViewById(R.id.fab_parsing);


        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null or empty query is ignored, so the button does nothing before a fragment
                // has reported one.
                if (!TextUtils.isEmpty(query)) {
                    showExtractDialog(query);
                }
            }
        });


        // Without the extra the radio search (MODE_750) is shown.
        showSearchFragment(getIntent().getIntExtra("what", ListItem.MODE_750));

        tracker = MyApp.getInstance().getTracker();
        tracker.setScreenName("Search Stream Activity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }


    /**
     * MODE_750 and MODE_751 enable voice input; MODE_752 turns it off and sets the Go IME action
     * for typing addresses. Any other mode commits nothing, leaving the container empty and
     * currentFragment null.
     */
    private void showSearchFragment(int mode) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        currentFragment = null;
        if (mode == ListItem.MODE_750) {
            searchView.setVoice(true);
            currentFragment = new SearchRadiotimeFragment();
            ft.replace(R.id.search_fragment_container, currentFragment, "radio_search_fragment");
            ft.commitAllowingStateLoss();
        }
        if (mode == ListItem.MODE_751) {
            searchView.setVoice(true);
            currentFragment = new SearchEngineWebFragment();
            ft.replace(R.id.search_fragment_container, currentFragment, "web_video_search_fragment");
            ft.commitAllowingStateLoss();
        }

        if (mode == ListItem.MODE_752) {
            searchView.setVoice(false);
            searchView.setImeOptions(EditorInfo.IME_ACTION_GO);
            currentFragment = new SearchGotoWebFragment();
            ft.replace(R.id.search_fragment_container, currentFragment, "search_goto_web_fragment");
            ft.commitAllowingStateLoss();
        }
    }


    @Override
    public void onBackPressed() {
        // The web fragment gets the back press first; the activity closes only when it lets go
        if (currentFragment == null || (!(currentFragment instanceof SearchGotoWebFragment)) || ((SearchGotoWebFragment) currentFragment).onBackPressed()) {
            // Sticky events on the default bus are dropped so a later subscriber does not receive
            // stale ones.
            EventBus.getDefault().removeAllStickyEvents();
            finish();
            overridePendingTransition(0, 0);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_stream, menu);
        menu.findItem(R.id.action_discover_stream);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up finishes directly, bypassing onBackPressed, so the web fragment is not consulted and
        // sticky events are not cleared.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The cast to FrameLayout selects that overload with no view to attach to.
        bindPlaybackService((FrameLayout) null);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Each code is checked independently. SHOW_FAB also updates the query, like SET_QUERY, so the
     * button then acts on the reported text. Code 500 carries the stream in getMedia().
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchAppEvent(ListItem event) {
        if (event.getCode() == ListItem.SET_QUERY) {
            query = event.getValue();
            searchView.setTextOnly(query);

        }

        if (event.getCode() == ListItem.EXTRACT_URL) {
            showExtractDialog(event.getValue());
        }

        if (event.getCode() == 500) {
            saveStream(event.getMedia());
        }

        if (event.getCode() == ListItem.SHOW_FAB) {
            query = event.getValue();
            searchView.setTextOnly(query);

            if (fab != null) {
                fab.show();
            }
        }

        if (event.getCode() == ListItem.HIDE_FAB) {
            if (fab != null && fab.isShown()) {
                fab.hide();
            }
        }
    }


    @Override
    protected void onMediaControllerConnected(MediaControllerCompat mediaController) {
        super.onMediaControllerConnected(mediaController);
        MyApp.logWithSource(this, "compact connected media controller dab");

        FragmentManager fm = getSupportFragmentManager();
        // The tag matches the one saveStream uses; a dialog opened after the controller connects
        // is not handled here.
        DialogRadiotimeDescribeFragment radiotimeDialog = (DialogRadiotimeDescribeFragment) fm.findFragmentByTag("fragment_radiotime_dialog");

        if (radiotimeDialog != null) {
            radiotimeDialog.registerCallback();
        }
    }

    private void showExtractDialog(String url) {

        // Null or empty URLs are ignored; result_into_form false is passed to the dialog with the
        // URL.
        if (url != null && !url.isEmpty()) {
            FragmentManager fm = getSupportFragmentManager();
            DialogExtractResultFragment dialog = new DialogExtractResultFragment();
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

            Bundle bundle = new Bundle();
            bundle.putString("target_url", url);
            bundle.putBoolean("result_into_form", false);
            dialog.setArguments(bundle);

            dialog.show(fm, "fragment_video_dialog");
        }
    }


    // Stores the stream (or refreshes the stored copy) and then opens its detail dialog
    private void saveStream(final MediaStream stream) {

        // Runs in Realm's async transaction; the parameter realm shadows the field. Streams are
        // matched by external_id equal to the stream's remote id. A new stream gets a random UUID,
        // the discovered type, an empty source list, the current date and active and visible
        // flags. copyToRealm returns a managed copy, and the setters after the block change that
        // copy.
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                MediaStream media = realm.where(MediaStream.class).equalTo("external_id", stream.getRemoteId()).findFirst();
                if (media == null) {
                    media = stream;
                    media.setId(UUID.randomUUID().toString());
                    media.setType(MediaStream.TYPE_DISCOVERED);
                    media.setActive(true);
                    media.setSources(new RealmList<SourceStream>());
                    media.setDateAdded(new Date());
                    media.setVisible(true);

                    media = realm.copyToRealm(media);
                }

                // For a stored stream only title, description and image are refreshed; id, sources
                // and date added are kept.
                media.setTitle(stream.getTitle());
                media.setDescription(stream.getDescription());
                media.setImageUrl(stream.getImageUrl());

            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {

                // Runs back on the activity's thread with the field realm. The stream is looked up
                // again by external_id because a managed object from the transaction's thread
                // cannot be used here.
                FragmentManager fm = getSupportFragmentManager();
                MediaStream media = realm.where(MediaStream.class).equalTo("external_id", stream.getRemoteId()).findFirst();

                if (media != null) {
                    MyApp.logWithSource(this, "saved media_id " + media.getUrl() + ", name = " + media.getExternalId());

                    DialogRadiotimeDescribeFragment dialog = new DialogRadiotimeDescribeFragment();
                    dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

                    Bundle bundle = new Bundle();
                    // The dialog is keyed by the stored URL; its tag lets
                    // onMediaControllerConnected find it later.
                    bundle.putString(IntentKeys.streamIdKey, media.getUrl());
                    dialog.setArguments(bundle);
                    dialog.show(fm, "fragment_radiotime_dialog");
                }
            }
        });
    }

}
