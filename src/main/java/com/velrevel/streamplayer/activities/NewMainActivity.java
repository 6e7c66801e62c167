/*
 * Builds the home screen: a search view backed by a live, asynchronously loaded list of
 * non-external streams, and a three-page tab pager that is rebuilt on every resume. The last
 * chosen tab is kept in the shared settings store under TAB_POSITION. It is written when a page is
 * selected or when the activity is started with a positive TAB_POSITION extra, and setupViews
 * reads it back. While resumed, the activity listens on the EventBus for ListItem events:
 * onAppEvent turns each one into an Intent for the matching screen, and onThemeChanges restarts
 * the activity on a sticky MODE_1 event, carrying the current tab over.
 */
package com.velrevel.streamplayer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;

import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.adapter.FragmentTabAdapter;
import com.velrevel.streamplayer.adapter.StreamListAdapter;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.fragments.MainDiscoverFragment;
import com.velrevel.streamplayer.fragments.MainLibraryFragment;
import com.velrevel.streamplayer.fragments.MainSettingFragment;
import com.velrevel.streamplayer.model.MediaStream;
import com.lapism.searchview.SearchView;

import io.realm.Sort;
import io.realm.Realm;
import io.realm.RealmResults;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Home screen with three tabs (library, discover, settings) and a search view over the streams not
 * marked deleted; routes list events to the matching activity.
 */
public class NewMainActivity extends CompactBaseActivity {


    private SearchView searchView;
    /**
     * Opened in onCreate and held for the activity's whole life, because the search adapter reads
     * live results from it; closed in onDestroy.
     */
    private Realm realm;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Index of the current page: set from the intent in onCreate, from settings in setupViews, and
     * from the pager on each page change.
     */
    private int selectedTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_new_main);

        searchView = (SearchView) findViewById(R.id.material_search_view);
        searchView.setNavigationIcon(R.drawable.ic_search_white_24dp);

        realm = Realm.getDefaultInstance();
        // Async query: the results start empty and fill in later on the main thread, so the
        // adapter must cope with an empty list at first. Only streams whose external flag is false
        // are listed, newest updated_at first.
        RealmResults<MediaStream> data = realm.where(MediaStream.class)
                .equalTo("external", false)
                .findAllSortedAsync("updated_at", Sort.DESCENDING);
        // "name" is given to the adapter as its key; the query listener below switches the sort to
        // updated_at descending before each filter.
        final StreamListAdapter adapter = new StreamListAdapter(this, data, "name");
        adapter.setHasStableIds(true);
        adapter.setSelectionMode(true);


        searchView.setAdapter(adapter);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Sort key and order are set again on every keystroke, so filtered results keep
                // the same newest-first order as the initial query.
                adapter.setSortKey("updated_at");
                adapter.setSortOrder(Sort.DESCENDING);
                adapter.filter(newText);
                return false;
            }
        });


        tabLayout = (TabLayout)findViewById(R.id.tab_tabs);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        viewPager = (ViewPager) findViewById(R.id.tab_viewpager);


        MyApp.getInstance().fetchRemoteConfig();
        MyApp.getInstance().fetchMiniJs();

        StreamDatabase.resetStates();

        StreamDatabase.clearExternalStreams();

        // set default tab position to main activity
        selectedTab = getIntent().getIntExtra("TAB_POSITION", 0);
        // Only a positive tab is stored. A missing extra reads as 0 and must not overwrite the tab
        // the user last chose, which setupViews then restores from settings. Example: a theme
        // restart on the discover page passes 1, which is stored and reopened.
        if(selectedTab > 0){
            settings.putInt("TAB_POSITION", selectedTab);
        }

    }





    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!realm.isClosed()){
            // close realm file
            realm.close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause. EventBus rejects a second register of the
        // same subscriber, so each register here must be matched by the unregister in onPause.
        EventBus.getDefault().register(this);

        // Runs on every resume, so returning from another screen rebuilds the pager and reselects
        // the stored tab.
        setupViews();

    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }


    private void setupViews(){

        // A new adapter with fresh fragment instances is built each time. Page order is 0 library,
        // 1 discover, 2 settings, and TAB_POSITION indexes into this order.
        final FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager());
        adapter.addFragment(new MainLibraryFragment(), getString(R.string.tab_my_library_title));
        adapter.addFragment(new MainDiscoverFragment(), getString(R.string.tab_dicovers_title));
        adapter.addFragment(new MainSettingFragment(), getString(R.string.tab_settings_title));

        viewPager.setAdapter(adapter);
        // The listener of an earlier resume goes; setupWithViewPager below adds the tabs' own again
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectedTab = position;
                // Storing every selection lets the next resume or restart reopen the same page.
                settings.putInt("TAB_POSITION", position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });




        // Must follow setAdapter, because the tabs are created from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);


        // Example: a stored 2 with three tabs selects the settings page. A stored 5 takes the else
        // branch, and ViewPager clamps the index to the last page.
        selectedTab = settings.getInt("TAB_POSITION");
        int tabCount = tabLayout.getTabCount();
        if(selectedTab < tabCount){
            viewPager.setCurrentItem(selectedTab);
        } else {
            viewPager.setCurrentItem(tabCount);
        }

    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Both subscriber methods take ListItem, so every ListItem posted while resumed reaches this
     * method and onThemeChanges. Each matching block below builds the intent, and a later matching
     * block replaces an earlier one; nothing starts when no block matches.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppEvent(ListItem event) {

        int type = event.getType();

        Intent intent = null;
        // a stream was selected
        if(type == ListItem.ACTION_OPEN) {
            // reset the search view
            if(searchView != null) {
                // Closing and clearing the search view first leaves it collapsed and empty when
                // the user comes back.
                searchView.close(false);
                searchView.setTextOnly("");
                searchView.removeFocus();
            }
            // A stream with recorded children opens their list, with the stream's URL as the
            // record parent id and its external id as the title. Otherwise isQueuedOrCaching picks
            // the video player over the audio player.
            MediaStream stream = event.getStream();

            if (stream.getRecordedStreams().size() > 0) {
                String streamId = stream.getUrl();
                String name = stream.getExternalId();
                intent = new Intent(this, Placeholder2Activity.class);
                intent.putExtra("activity_title", name);
                intent.putExtra(IntentKeys.recordParentIdKey, streamId);
            }
            else if (stream.isQueuedOrCaching()) {
                intent = new Intent(this, VideoActivity.class);
                intent.putExtra(IntentKeys.streamIdKey, stream.getUrl());
            } else {
                intent = new Intent(this, AudioActivity.class);
                intent.putExtra(IntentKeys.streamIdKey, stream.getUrl());
            }
        }


        // MODE_705 is not in this list; it goes to PlaylistActivity below. The type itself is
        // forwarded as "what" so LibraryPlaceholderActivity can tell the modes apart.
        if(type == ListItem.MODE_700 || type == ListItem.MODE_701 || type == ListItem.MODE_703 || type == ListItem.MODE_702 || type == ListItem.MODE_704 || type == ListItem.MODE_706  || type == ListItem.MODE_707 ) {
            intent = new Intent(this, LibraryPlaceholderActivity.class);
            intent.putExtra("what", type );

        }

        if(type == ListItem.MODE_705) {
            intent = new Intent(this, PlaylistActivity.class);
        }

        if(type == ListItem.MODE_400) {
            intent = new Intent(this, StreamDiscoveryActivity.class);
            // The event name selects the discovery mode: "0" gives MODE_750, "1" MODE_751 and "2"
            // MODE_752. Any other name sends no "what" extra.
            if(event.getName().equals("0"))
                intent.putExtra("what", ListItem.MODE_750);
            if(event.getName().equals("1"))
                intent.putExtra("what", ListItem.MODE_751);
            if(event.getName().equals("2"))
                intent.putExtra("what", ListItem.MODE_752);

        }

        if(type == ListItem.MODE_202) {
            intent = new Intent(this, Placeholder1Activity.class);

            intent.putExtra("what", type);
            // The name-to-sub mapping is not in order: "1" becomes sub 2 and "2" becomes sub 1.
            // Placeholder1Activity shows the about page for sub 3 and DetailSettingFragment for
            // any other sub of 0 or more, so name "1" opens detail setting 2.
            if(event.getName().equals("0"))
                intent.putExtra("sub", 0);
            if(event.getName().equals("1"))
                intent.putExtra("sub", 2);
            if(event.getName().equals("2"))
                intent.putExtra("sub", 1);
            if(event.getName().equals("3"))
                intent.putExtra("sub", 3);
        }

        if(intent != null){
            startActivity(intent);
        }
    }

    /**
     * Because it is sticky, this method also receives the last sticky ListItem as soon as onResume
     * registers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onThemeChanges(ListItem event) {


        ListItem stickyEvent = EventBus.getDefault().getStickyEvent(ListItem.class);

        if(stickyEvent != null){

            if(stickyEvent.getType() == ListItem.MODE_1){

                // The sticky event is removed before restarting. Left in place, it would be
                // delivered again when the new instance registers, and would restart it again.
                EventBus.getDefault().removeStickyEvent(stickyEvent);

                Intent intent = getIntent();
                // Reusing this activity's own intent with the current tab lets the new instance's
                // onCreate store that tab, so the restart reopens it.
                intent.putExtra("TAB_POSITION", tabLayout.getSelectedTabPosition());

                // finish followed by startActivity replaces this instance with a fresh one that
                // rebuilds its views.
                finish();
                startActivity(intent);
            }
        }


    }


}
