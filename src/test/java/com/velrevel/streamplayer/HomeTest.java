/*
 * Checks the home screen: its three tabs, the screen and mode that each tile or settings row
 * starts, the tab kept across restarts, and the quick search over the library. Each test starts
 * NewMainActivity after setUp has reset the bus and bound the services. Taps go through tap() or
 * open(), which idle the main looper and return the next started intent. Search results are read
 * by measuring the search view's RecyclerView at a fixed 480 by 800 and reading each laid-out
 * row's name, and the search helpers are shared with other tests.
 */
package com.velrevel.streamplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.velrevel.streamplayer.activities.AudioActivity;
import com.velrevel.streamplayer.activities.LibraryPlaceholderActivity;
import com.velrevel.streamplayer.activities.NewMainActivity;
import com.velrevel.streamplayer.activities.Placeholder1Activity;
import com.velrevel.streamplayer.activities.Placeholder2Activity;
import com.velrevel.streamplayer.activities.PlaylistActivity;
import com.velrevel.streamplayer.activities.StreamDiscoveryActivity;
import com.velrevel.streamplayer.activities.VideoActivity;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.model.MediaStream;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 2 and 3: the home screen's tabs, the screens its tiles open (through the ListItem events
 * the tab fragments post and NewMainActivity routes), the tab kept for the next start, and the
 * quick search over the library that opens what a tapped result needs.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Used to read the next started activity from the application's shadow.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.freshEventBus();
		Host.bindOwnServices();
		// Done in setUp, before any home screen is built.
		Host.pointAt("http://127.0.0.1:9");
	}

	@Test
	public void tilesOpenTheirScreens() throws Exception {
		NewMainActivity home = Robolectric.buildActivity(NewMainActivity.class).setup().get();
		TabLayout tabs = home.findViewById(R.id.tab_tabs);
		assertEquals(3, tabs.getTabCount());
		assertEquals(home.getString(R.string.tab_my_library_title), tabs.getTabAt(0).getText().toString());
		assertEquals(home.getString(R.string.tab_dicovers_title), tabs.getTabAt(1).getText().toString());
		assertEquals(home.getString(R.string.tab_settings_title), tabs.getTabAt(2).getText().toString());
		// The first tab's tiles need a measured layout before they can be found and clicked.
		layout(home);

		// The two arrays line up by index: the tile at i must open LibraryPlaceholderActivity with
		// the mode at i.
		int[] tiles = {R.id.library_all, R.id.library_fav, R.id.library_local, R.id.library_cached, R.id.library_category};
		int[] lists = {ListItem.MODE_700, ListItem.MODE_701, ListItem.MODE_702, ListItem.MODE_703, ListItem.MODE_706};
		for (int i = 0; i < tiles.length; i++) {
			Intent opened = tap(home, tiles[i]);
			assertEquals(LibraryPlaceholderActivity.class.getName(), opened.getComponent().getClassName());
			assertEquals(lists[i], opened.getIntExtra("what", -1));
		}
		assertEquals(PlaylistActivity.class.getName(), tap(home, R.id.library_playlist).getComponent().getClassName());

		// Recorded needs the MediaToolBox plug-in: without it a dialog says so and nothing opens
		assertNull(tap(home, R.id.library_recorded));
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals("Missing Plugin", dialog.getTitleView().getText().toString());
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = "com.velrevel.mediatoolbox";
		// Once a package with that name is installed, the same tile opens the recorded list,
		// MODE_704.
		shadowOf(app.getPackageManager()).installPackage(plugin);
		assertEquals(ListItem.MODE_704, tap(home, R.id.library_recorded).getIntExtra("what", -1));

		// Discover: radio directory, web video search, a web page
		tabs.getTabAt(1).select();
		// Selecting a tab swaps the page, so the new page's views need another layout before they
		// are tapped.
		layout(home);
		int[] discover = {R.id.discover_radio_station, R.id.discover_videos, R.id.discover_website};
		int[] modes = {ListItem.MODE_750, ListItem.MODE_751, ListItem.MODE_752};
		for (int i = 0; i < discover.length; i++) {
			Intent opened = tap(home, discover[i]);
			assertEquals(StreamDiscoveryActivity.class.getName(), opened.getComponent().getClassName());
			assertEquals(modes[i], opened.getIntExtra("what", -1));
		}

		// Settings rows: General, Video & Audio (media page), Player (player page), Privacy Policy (about)
		tabs.getTabAt(2).select();
		layout(home);
		ListView rows = home.findViewById(R.id.setting_main_list);
		// Settings rows 0 to 3 map to sub pages 0, 2, 1 and 3: the second row opens page 2 and the
		// third opens page 1.
		int[] subs = {0, 2, 1, 3};
		for (int i = 0; i < subs.length; i++) {
			// The row's index also stands in as its position and id.
			rows.performItemClick(rows.getChildAt(i), i, i);
			idle();
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(Placeholder1Activity.class.getName(), opened.getComponent().getClassName());
			assertEquals(ListItem.MODE_202, opened.getIntExtra("what", -1));
			assertEquals(subs[i], opened.getIntExtra("sub", -1));
		}
	}

	@Test
	public void theLastTabIsKept() throws Exception {
		ActivityController<NewMainActivity> first = Robolectric.buildActivity(NewMainActivity.class).setup();
		((TabLayout) first.get().findViewById(R.id.tab_tabs)).getTabAt(2).select();
		// The tab chosen on the destroyed screen must be the one a new instance shows, index 2.
		first.pause().stop().destroy();
		NewMainActivity again = Robolectric.buildActivity(NewMainActivity.class).setup().get();
		assertEquals(2, ((ViewPager) again.findViewById(R.id.tab_viewpager)).getCurrentItem());

		// back on the home screen after a theme change (sticky MODE_1): restarted on the tab shown
		((TabLayout) again.findViewById(R.id.tab_tabs)).getTabAt(1).select();
		// A sticky MODE_1 event makes the home screen finish and restart with TAB_POSITION set to
		// the tab shown, and the sticky event is removed.
		EventBus.getDefault().postSticky(new ListItem(ListItem.MODE_1));
		idle();
		assertTrue(again.isFinishing());
		Intent restart = shadowOf(app).getNextStartedActivity();
		assertEquals(NewMainActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals(1, restart.getIntExtra("TAB_POSITION", -1));
		assertNull(EventBus.getDefault().getStickyEvent(ListItem.class));
	}

	@Test
	public void quickSearchFindsStreamsAndOpensThePlayer() throws Exception {
		// The update times set the order of the search results, newest first: 3000, 1000, then
		// 500.
		seed("a", "Alpha Radio", MediaStream.STATE_ACTIVE, 1000);
		seed("v", "Alpine TV", MediaStream.STATE_QUEUED, 3000);
		seed("b", "Beta", MediaStream.STATE_ACTIVE, 2000);
		seed("r", "Alps Live", MediaStream.STATE_ACTIVE, 500);
		// The copy of "r" comes first in the results, so its update time is later than every
		// seeded one.
		StreamDatabase.createStreamCopy("r", "Alps Live 1");
		NewMainActivity home = Robolectric.buildActivity(NewMainActivity.class).setup().get();

		// The search ignores case, and "Beta" is left out because it does not contain "alp".
		type(home, "alp");
		// newest first; a recording is a stream of the library too
		assertEquals(Arrays.asList("Alps Live 1", "Alpine TV", "Alpha Radio", "Alps Live"), results(home));
		assertEquals(AudioActivity.class.getName(), open(home, "Alpha Radio").getComponent().getClassName());
		// the search is reset for the way back
		assertEquals("", searchText(home).getText().toString());

		// a video opens the video player, a stream with recordings its recordings
		type(home, "alp");
		Intent video = open(home, "Alpine TV");
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		// The video player gets the stream id "v" in the streamIdKey extra.
		assertEquals("v", video.getStringExtra(IntentKeys.streamIdKey));
		type(home, "alp");
		Intent recordings = open(home, "Alps Live");
		// A stream that has a recording opens its recordings in Placeholder2Activity, with the
		// parent id and the stream's name as the title.
		assertEquals(Placeholder2Activity.class.getName(), recordings.getComponent().getClassName());
		assertEquals("r", recordings.getStringExtra(IntentKeys.recordParentIdKey));
		assertEquals("Alps Live", recordings.getStringExtra("activity_title"));
	}

	/**
	 * Clicks the view with this id, idles, and returns the next started intent, or null when
	 * nothing started.
	 */
	private Intent tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
		return shadowOf(app).getNextStartedActivity();
	}

	static void type(NewMainActivity home, String text) {
		// Setting the text and idling lets the search run and fill its list.
		searchText(home).setText(text);
		idle();
	}

	private static EditText searchText(NewMainActivity home) {
		// The search field is the first EditText found depth-first inside the search view.
		return find(home.findViewById(R.id.material_search_view), EditText.class);
	}

	private static RecyclerView searchList(NewMainActivity home) {
		RecyclerView list = find(home.findViewById(R.id.material_search_view), RecyclerView.class);
		// The fixed 480 by 800 measure and layout make the RecyclerView bind its rows; only rows
		// that fit are children.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	/**
	 * Returns the names of the laid-out rows in screen order.
	 */
	static List<String> results(NewMainActivity home) {
		RecyclerView list = searchList(home);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.row_media_name)).getText().toString());
		}
		return names;
	}

	/**
	 * Clicks the first laid-out row whose name matches and returns the started intent; with no
	 * match it fails the test.
	 */
	private Intent open(NewMainActivity home, String name) {
		RecyclerView list = searchList(home);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.row_media_name)).getText().toString())) {
				row.performClick();
				idle();
				return shadowOf(app).getNextStartedActivity();
			}
		}
		throw new AssertionError("no result " + name);
	}

	/**
	 * Searches depth-first, parent before children, and returns the first view of the type or
	 * null.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void seed(String id, String name, int state, long updated) {
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		MediaStream s = realm.createObject(MediaStream.class, id);
		// The name shown in the results is stored through setExternalId.
		s.setExternalId(name);
		s.setDescription("http://127.0.0.1:9/" + id);
		s.setState(state);
		s.setUpdatedAt(new Date(updated));
		realm.commitTransaction();
		// The instance is closed after the commit.
		realm.close();
	}

	private static void layout(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// The decor view is measured and laid out at 480 by 800, then the looper is idled so any
		// work posted by the layout runs.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		idle();
	}

	/**
	 * Runs every task queued on the main looper, including posted clicks, searches and event
	 * deliveries.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
