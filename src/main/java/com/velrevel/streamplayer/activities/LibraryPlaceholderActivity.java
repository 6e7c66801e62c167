/*
 * Hosts one of several library lists in a single fragment container, chosen by the "what" int
 * extra, with MODE_702 used when the extra is absent. Each show method sets the flags that
 * onCreateOptionsMenu reads for search and add, and builds a Realm query, adapter and fragment
 * only when no fragment with its tag is attached yet, so a recreated activity keeps the restored
 * fragment. ListItem events received from the EventBus while resumed open streams, drive a
 * contextual action mode built through PlaylistFactory, and open category screens. The Realm
 * instance and the MediaLoader are created in onCreate and released in onDestroy.
 */
package com.velrevel.streamplayer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.adapter.CategoryStreamAdapter;
import com.velrevel.streamplayer.adapter.StreamListAdapter;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.playback.MediaLoader;
import com.velrevel.streamplayer.extras.playlist.ImportListener;
import com.velrevel.streamplayer.extras.playlist.PlaylistFactory;
import com.velrevel.streamplayer.fragments.StreamCategoryListFragment;
import com.velrevel.streamplayer.fragments.StreamListFragment;
import com.velrevel.streamplayer.model.Category;
import com.velrevel.streamplayer.model.MediaStream;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LibraryPlaceholderActivity extends CompactBaseActivity {
    private Realm realm;
    private IntroductoryOverlay castTooltip;
    private MediaLoader mediaScanner;
    /**
     * Holds the name of the latest MODE_51 event; it feeds the action mode helper and the edit or
     * add form.
     */
    private String selectedId;
    private MenuItem castMenuItem;
    /**
     * The three flags are set in onCreate, before the options menu is built, and decide what the
     * menu and the favourite action do.
     */
    private boolean searchable;
    private boolean favoritesShown;
    private boolean addAllowed;
    private ActionMode actionMode = null;
    private ActionMode.Callback actionModeCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_placeholder);
        mediaScanner = new MediaLoader();
        realm = Realm.getDefaultInstance();
        Toolbar toolbar;
        Intent intent = getIntent();
        // A value that matches no branch leaves all flags false and adds no fragment, so the
        // container stays empty.
        int fragmentId = intent.getIntExtra("what", ListItem.MODE_702);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Reset before the show methods, which may switch them on.
        addAllowed = false;
        favoritesShown = false;
        searchable = false;
        if (fragmentId == ListItem.MODE_700) {
            setActionBarTitle("All Media");
            showAll();
        }
        if (fragmentId == ListItem.MODE_701) {
            setActionBarTitle("Favorites");
            showFavorites();
        }
        if (fragmentId == ListItem.MODE_703) {
            setActionBarTitle("Cached");
            showCached();
        }
        if (fragmentId == ListItem.MODE_704) {
            setActionBarTitle("Recorded");
            showRecorded();
        }
        if (fragmentId == ListItem.MODE_706) {
            setActionBarTitle("Categories");
            showCategories();
        }

        if (fragmentId == ListItem.MODE_702) {
            setActionBarTitle("Local");
            showLocal();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The isClosed check keeps a second close from being attempted.
        if (!realm.isClosed()) {
            realm.close();
        }
        // The scanner stored in the field is the one every list refreshes with.
        mediaScanner.dispose();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        // Unregistering before super stops events from reaching a pausing activity.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    private void showAll() {
        addAllowed = true;
        searchable = true;
        // The library refresh runs on every creation, even when a restored fragment is reused.
        mediaScanner.refreshLibrary(getContentResolver());
        StreamListFragment streamListFragment;
        StreamListAdapter streamListAdapter;
        RealmResults<MediaStream> streams;
        // The transaction is committed even when empty; commitAllowingStateLoss permits committing
        // after state is saved, at the cost of that change being lost if the state is restored.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // All stream lists share the "stream_list_fragment" tag, so a restored list of any kind
        // blocks a new one.
        if (getSupportFragmentManager().findFragmentByTag("stream_list_fragment") == null) {
            // Matches any of four type values, excludes external streams, and sorts newest
            // updated_at first.
            streams = realm.where(MediaStream.class).beginGroup().equalTo("type", Integer.valueOf(MediaStream.STATE_CACHED_FAILED)).or().equalTo("type", Integer.valueOf(MediaStream.STATE_CACHING_FAILED)).or().equalTo("type", Integer.valueOf(MediaStream.STATE_ACTIVE)).or().equalTo("type", Integer.valueOf(MediaStream.STATE_QUEUED)).endGroup().equalTo("external", false).findAllSorted("updated_at", Sort.DESCENDING);
            streamListAdapter = new StreamListAdapter(this, streams, "name");
            streamListFragment = new StreamListFragment(streamListAdapter, IntentKeys.allTab);
            transaction.replace(R.id.library_fragment_placeholder, streamListFragment, "stream_list_fragment");
        }
        transaction.commitAllowingStateLoss();
    }

    private void showFavorites() {
        searchable = true;
        // Set also when the fragment manager restores the list, so favorite toggles post MODE_11
        // after recreation.
        favoritesShown = true;
        StreamListAdapter streamListAdapter;
        RealmResults<MediaStream> streams;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (getSupportFragmentManager().findFragmentByTag("stream_list_fragment") == null) {
            // Favourites are not filtered on external and come sorted by most recent last_play.
            streams = realm.where(MediaStream.class).equalTo("favorite", true).findAllSorted("last_play", Sort.DESCENDING);
            streamListAdapter = new StreamListAdapter(this, streams, "name");
            StreamListFragment streamListFragment = new StreamListFragment(streamListAdapter, IntentKeys.favoriteTab);
            transaction.replace(R.id.library_fragment_placeholder, streamListFragment, "stream_list_fragment");
        }
        transaction.commitAllowingStateLoss();
    }

    private void showCached() {
        searchable = true;
        StreamListAdapter streamListAdapter;
        RealmResults<MediaStream> streams;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (getSupportFragmentManager().findFragmentByTag("stream_list_fragment") == null) {
            // Requires the DRAFT_OFF state, non-external and cached, newest update first.
            streams = realm.where(MediaStream.class).equalTo("state", Integer.valueOf(MediaStream.DRAFT_OFF)).equalTo("external", false).equalTo("cached", true).findAllSorted("updated_at", Sort.DESCENDING);
            streamListAdapter = new StreamListAdapter(this, streams, "name");
            StreamListFragment streamListFragment = new StreamListFragment(streamListAdapter, IntentKeys.playlistTab);
            transaction.replace(R.id.library_fragment_placeholder, streamListFragment, "stream_list_fragment");
        }
        transaction.commitAllowingStateLoss();
    }

    private void showCategories() {
        CategoryStreamAdapter categoryStreamAdapter;
        RealmResults<Category> streams;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (getSupportFragmentManager().findFragmentByTag("category_stream_fragment") == null) {
            // Categories use their own fragment tag and are listed unsorted; the adapter gets null
            // as its third argument.
            streams = realm.where(Category.class).findAll();
            categoryStreamAdapter = new CategoryStreamAdapter(this, streams, null);
            StreamCategoryListFragment streamCategoryListFragment = new StreamCategoryListFragment(categoryStreamAdapter, IntentKeys.categoryTab);
            transaction.replace(R.id.library_fragment_placeholder, streamCategoryListFragment, "category_stream_fragment");
        }
        transaction.commitAllowingStateLoss();
    }

    private void showRecorded() {
        searchable = true;
        StreamListAdapter streamListAdapter;
        RealmResults<MediaStream> streams;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (getSupportFragmentManager().findFragmentByTag("stream_list_fragment") == null) {
            // Recorded lists streams that have at least one recorded stream, newest created first.
            streams = realm.where(MediaStream.class).isNotEmpty("recorded_streams").findAllSorted("created_at", Sort.DESCENDING);
            streamListAdapter = new StreamListAdapter(this, streams, "name");
            StreamListFragment streamListFragment = new StreamListFragment(streamListAdapter, IntentKeys.playlistTab);
            transaction.replace(R.id.library_fragment_placeholder, streamListFragment, "stream_list_fragment");
        }
        transaction.commitAllowingStateLoss();
    }

    private void showLocal() {
        searchable = true;
        mediaScanner.refreshLibrary(getContentResolver());
        StreamListAdapter streamListAdapter;
        RealmResults<MediaStream> streams;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (getSupportFragmentManager().findFragmentByTag("stream_list_fragment") == null) {
            // Local matches two type values without the external filter used by the all list.
            streams = realm.where(MediaStream.class).beginGroup().equalTo("type", Integer.valueOf(MediaStream.STATE_CACHED_FAILED)).or().equalTo("type", Integer.valueOf(MediaStream.STATE_CACHING_FAILED)).endGroup().findAllSorted("created_at", Sort.DESCENDING);
            streamListAdapter = new StreamListAdapter(this, streams, "name");
            StreamListFragment streamListFragment = new StreamListFragment(streamListAdapter, IntentKeys.playlistTab);
            transaction.replace(R.id.library_fragment_placeholder, streamListFragment, "stream_list_fragment");
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Not sticky, so events posted while paused are missed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainAppEvent(ListItem event) {
        // The stream is read for every event, but only ACTION_OPEN uses it.
        MediaStream stream = event.getStream();
        if (event.getType() == ListItem.ACTION_OPEN) {
            openStream(stream);
        }
        if (event.getType() == ListItem.MODE_51) {
            // selectedId is overwritten on every MODE_51, while the mode is built only when none
            // is showing, so the helper keeps the id from the first event and openNewForm uses the
            // latest.
            selectedId = event.getName();
            if (actionMode == null) {
                ImportListener listener = new ImportListener() {
                    @Override
                    public void onStart() {
                        // Clearing both fields when the helper calls onStart lets the next MODE_51
                        // build a new mode.
                        actionMode = null;
                        selectedId = null;
                    }

                    @Override
                    public void onCount(int id) {
                        // Edit opens the form for selectedId; the favourite action posts MODE_11
                        // on the favourites screen and MODE_10 everywhere else.
                        if (id == R.id.action_edit) {
                            openNewForm();
                        }
                        if (id == R.id.action_fav) {
                            if (favoritesShown) {
                                EventBus.getDefault().post(new ListItem(ListItem.MODE_11));
                            } else {
                                EventBus.getDefault().post(new ListItem(ListItem.MODE_10));
                            }
                        }
                    }
                };

                // The helper gets the selected id, notify enabled and the listener above, and
                // supplies the callback the mode runs with.
                actionModeCallback = PlaylistFactory.getPlayerHelper(this).setItemId(selectedId).setNotifyCallback(true).setCallback(listener).getActionModeCallback();
                actionMode = startSupportActionMode(actionModeCallback);
            }
        }
        if (event.getType() == ListItem.MODE_50) {
            if (actionMode != null) {
                // As in the import screen, edit is visible only when the event name is exactly
                // "1".
                if (event.getName().equals("1")) {
                    actionMode.getMenu().findItem(R.id.action_edit).setVisible(true);
                } else {
                    actionMode.getMenu().findItem(R.id.action_edit).setVisible(false);
                }
            }
            if (actionMode != null) {
            }
        }
        if (event.getType() == ListItem.MODE_52 && actionMode != null) {
            actionMode.finish();
        }
        if (event.getType() == ListItem.MODE_201) {

        }

        if (event.getType() == ListItem.MODE_44) {
            // A separate default Realm instance serves the lookup, with event.getUrl() as the
            // category id; it must be closed on both the found and not-found paths.
            Realm dRealm = Realm.getDefaultInstance();
            Category category = dRealm.where(Category.class).equalTo("id", event.getUrl()).findFirst();
            String title = null;
            if (category != null) {
                // The name is copied before closing because a managed Realm object cannot be read
                // once its Realm is closed.
                title = category.getName();
                // Closed early on the found path; the later isClosed() check stops a second close.
                dRealm.close();
                Intent intent = new Intent(this, Placeholder1Activity.class);
                intent.putExtra(IntentKeys.categoryIdKey, event.getUrl());
                intent.putExtra("activity_title", title);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }

            if (!dRealm.isClosed()) {
                dRealm.close();
            }
        }
    }

    private void openNewForm() {
        Intent intent = new Intent(this, FormActivity.class);
        if (selectedId != null) {
            intent.putExtra("id", selectedId);
        }
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private void openStream(MediaStream stream) {
        Intent intent;
        // Streams with recorded children open Placeholder2Activity, titled with the external id
        // and keyed by the URL; others open VideoActivity when isQueuedOrCaching() is true and
        // AudioActivity otherwise.
        if (stream.getRecordedStreams().size() > 0) {
            String id = stream.getUrl(), streamTitle = stream.getExternalId();
            intent = new Intent(this, Placeholder2Activity.class);
            intent.putExtra("activity_title", streamTitle);
            intent.putExtra(IntentKeys.recordParentIdKey, id);
        } else {
            if (stream.isQueuedOrCaching()) {
                intent = new Intent(this, VideoActivity.class);
                intent.putExtra(IntentKeys.streamIdKey, stream.getUrl());
            } else {
                intent = new Intent(this, AudioActivity.class);
                intent.putExtra(IntentKeys.streamIdKey, stream.getUrl());
            }
        }
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.library, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search_stream);
        // Search is wired only for screens that set searchable; otherwise the item is hidden.
        if (searchable) {

            final SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting closes and collapses the search view; returning false leaves
                    // default handling in place.
                    if (!searchView.isIconified()) {
                        searchView.setIconified(true);
                    }
                    searchItem.collapseActionView();
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each text change posts MODE_401 carrying the current text, so the list
                    // filters as the user types.
                    EventBus.getDefault().post(new ListItem(ListItem.MODE_401, newText));
                    return false;
                }
            });

            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Returning true from both handlers lets the item expand and collapse;
                    // collapsing also posts MODE_402.
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    EventBus.getDefault().post(new ListItem(ListItem.MODE_402));
                    return true;
                }
            });
        } else {
            searchItem.setVisible(false);
        }
        MenuItem addItem = menu.findItem(R.id.action_add_stream);
        // Only the all-media screen sets addAllowed, so every other screen hides the add item.
        if (!addAllowed) {
            addItem.setVisible(false);
        }
        // The cast button and its overlay are set up only when isPlayServicesAvailable() is true.
        if (isPlayServicesAvailable()) {
            castMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
            showCastOverlay();
        }
        return true;
    }

    protected void showCastOverlay() {
        // onCreateOptionsMenu can run more than once, so any previous overlay is removed before a
        // new one is built.
        if (castTooltip != null) {
            castTooltip.remove();
        }
        if (castMenuItem != null && castMenuItem.isVisible()) {
            // Building is deferred to a later main-thread message so the cast button is laid out
            // when the overlay anchors to it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    castTooltip = new IntroductoryOverlay.Builder(LibraryPlaceholderActivity.this, castMenuItem)
                            .setTitleText(getString(R.string.introducing_cast))
                            .setOverlayColor(R.color.primary)
                            .setSingleTime()
                            .setOnOverlayDismissedListener(new IntroductoryOverlay.OnOverlayDismissedListener() {
                                @Override
                                public void onOverlayDismissed() {
                                    // Nulling on dismiss keeps showCastOverlay from removing an
                                    // overlay that is already gone.
                                    castTooltip = null;
                                }
                            }).build();
                    castTooltip.show();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Home finishes without a transition animation and returns true without calling super.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(0, 0);
            result = true;
        } else {
            if (item.getItemId() == R.id.action_add_stream) {
                // If a selection id is still held, the add form also receives it as "id".
                openNewForm();
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void setActionBarTitle(String title) {
        // A missing action bar skips everything; a null title keeps the current title but still
        // enables the up button.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (title != null) {
                actionBar.setTitle(title);
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // finish() runs after super, even though super may have finished the activity already.
        super.onBackPressed();
        finish();
    }

}
