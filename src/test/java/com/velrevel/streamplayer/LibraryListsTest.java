/*
 * Drives LibraryPlaceholderActivity and Placeholder1Activity under Robolectric against a Realm
 * seeded inside each test. The tests check which rows each list mode shows, in what order, and
 * which activity a tap starts. Before every test a fresh default EventBus is installed and
 * PlaybackService is bound through Host. library() opens a list and backgrounds the one opened
 * before it. list() lays the RecyclerView out at a fixed size so its rows exist as children, and
 * names(), open() and card() read rows through that layout after idling the main looper. Device
 * and Racing stand in for the media store, and Racing holds its queries on latches to force one
 * interleaving of the scan.
 */
package com.velrevel.streamplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velrevel.streamplayer.activities.AudioActivity;
import com.velrevel.streamplayer.activities.LibraryPlaceholderActivity;
import com.velrevel.streamplayer.activities.Placeholder1Activity;
import com.velrevel.streamplayer.activities.Placeholder2Activity;
import com.velrevel.streamplayer.activities.VideoActivity;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.model.Category;
import com.velrevel.streamplayer.model.MediaStream;

import io.realm.Realm;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 4: the library lists LibraryPlaceholderActivity shows for the "what" the home tiles send
 * (all, favourites, local media, cached, recorded, the categories overview) and one category's
 * streams (Placeholder1Activity with categoryIdKey, opened from the overview's "more").
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryListsTest {

	/**
	 * Each test gets its own instance of this class, and so reads the current application; open()
	 * and the click checks take started activities from its shadow.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Runs before the service is bound, so the service and activities register on a bus that
		// holds no subscribers or sticky events from earlier tests.
		Host.freshEventBus();
		// The activities' bindService calls then reach a created PlaybackService and its binder.
		Host.bindOwnServices();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void eachListShowsItsStreams() throws Exception {
		// an empty list says what would be there
		Activity none = library(ListItem.MODE_701);
		// Checked before anything is seeded, so this list mode has no rows and shows its empty
		// wrapper.
		assertEquals(View.VISIBLE, none.findViewById(R.id.empty_view_wrapper).getVisibility());
		assertEquals(none.getString(R.string.empty_title_fav), text(none.getWindow().getDecorView(), R.id.empty_view_title));

		// All four streams are created in one transaction, and seed() needs an open one.
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		MediaStream song = seed(realm, "song", "Song", MediaStream.STATE_ACTIVE, 3);
		song.setNeedParsing(true);
		// Song is stamped 1 and Clip 2, so the favourites list, last played first, shows Clip
		// before Song. Only these two get needParsing and a stamp, and only they appear there.
		song.setStampedAt(new Date(1));
		MediaStream clip = seed(realm, "clip", "Clip", MediaStream.STATE_QUEUED, 2);
		clip.setNeedParsing(true);
		clip.setStampedAt(new Date(2));
		clip.setCached(true);
		// Marked external; it still shows in the all list, first because its updated date of 4 is
		// the largest.
		seed(realm, "found", "Found", MediaStream.STATE_ACTIVE, 4).setExternal(true);
		seed(realm, "show", "Show", MediaStream.STATE_ACTIVE, 1);
		realm.commitTransaction();
		// Gives Show a recording. The recorded list then holds only Show, and tapping Show starts
		// Placeholder2Activity rather than a player.
		StreamDatabase.createStreamCopy("show", "Show 1");

		// all: audio and video streams of the library, newest first (found ones too, not recordings)
		Activity all = library(ListItem.MODE_700);
		// The order follows the seeded updated dates, largest first: Found 4, Song 3, Clip 2, Show
		// 1. The copy "Show 1" is left out.
		assertEquals(Arrays.asList("Found", "Song", "Clip", "Show"), names(all));
		assertEquals("All Media", title(all));
		// a stream without a logo shows its letter tile
		View logo = list(all).getChildAt(0).findViewById(R.id.row_media_logo);
		// The row has a width and height only because list() laid it out; zero sizes would make
		// createBitmap throw.
		Bitmap drawn = Bitmap.createBitmap(logo.getWidth(), logo.getHeight(), Bitmap.Config.ARGB_8888);
		logo.draw(new Canvas(drawn));
		// Samples a point a quarter of the way in; a value of 0 is fully transparent, meaning
		// nothing was drawn there.
		assertNotEquals(0, drawn.getPixel(logo.getWidth() / 4, logo.getHeight() / 4));
		// In these tests the streams seeded STATE_ACTIVE open AudioActivity and those seeded
		// STATE_QUEUED open VideoActivity.
		assertEquals(AudioActivity.class.getName(), open(all, "Song").getComponent().getClassName());
		Intent video = open(all, "Clip");
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		// The extra carries the stream's id, not its shown name.
		assertEquals("clip", video.getStringExtra(IntentKeys.streamIdKey));
		assertEquals(Placeholder2Activity.class.getName(), open(all, "Show").getComponent().getClassName());

		// favourites, last played first
		assertEquals(Arrays.asList("Clip", "Song"), names(library(ListItem.MODE_701)));
		// cached
		assertEquals(Arrays.asList("Clip"), names(library(ListItem.MODE_703)));
		// recorded: the streams that have recordings
		assertEquals(Arrays.asList("Show"), names(library(ListItem.MODE_704)));
	}

	@Test
	public void localMediaComeFromTheDevice() throws Exception {
		// Statics outlive tests under Robolectric, so this resets the title a previous run may
		// have left at "Tune 2".
		Device.tune = "Tune";
		// Registers the provider under "media", the authority of the MediaStore URIs the scan
		// queries.
		Robolectric.setupContentProvider(Device.class, "media");
		Activity local = library(ListItem.MODE_702);
		// The scan runs off the main thread, so the list starts empty; waitFor idles the looper
		// until both rows appear.
		Host.waitFor(() -> names(local).size() == 2, 5000);
		// newest modified first; the audio file opens the audio player, the video the video player
		assertEquals(Arrays.asList("Tune", "Film"), names(local));
		// Tune was modified at 1600000000 and Film at 1400000000, so Tune comes first.
		assertEquals(AudioActivity.class.getName(), open(local, "Tune").getComponent().getClassName());
		assertEquals(VideoActivity.class.getName(), open(local, "Film").getComponent().getClassName());

		// a later scan updates the device's files (a title changed meanwhile) instead of adding them again
		Device.tune = "Tune 2";
		// Building a new list starts a second scan, which now reads the changed title.
		Activity again = library(ListItem.MODE_702);
		Host.waitFor(() -> names(again).contains("Tune 2"), 5000);
		assertEquals(Arrays.asList("Tune 2", "Film"), names(again));
		// Two scans leave only two streams in Realm, so the second scan updated the rows instead
		// of adding new ones.
		assertEquals(2, Realm.getDefaultInstance().where(MediaStream.class).findAll().size());
	}

	@Test
	public void categoriesOverviewLeadsToOneCategory() throws Exception {
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		Category news = realm.createObject(Category.class, "news");
		news.setName("News");
		Category music = realm.createObject(Category.class, "music");
		music.setName("Music");
		for (int i = 1; i <= 4; i++) {
			MediaStream s = seed(realm, "n" + i, "News " + i, MediaStream.STATE_ACTIVE, i);
			// News i is played i times and updated at i, so News 4 has the highest count and News
			// 1 the lowest.
			s.setWorkingPlayer(i); // played i times
			s.getCategories().add(news);
		}
		seed(realm, "m1", "Tunes", MediaStream.STATE_QUEUED, 9).getCategories().add(music);
		realm.commitTransaction();

		Activity overview = library(ListItem.MODE_706);
		assertEquals("Categories", title(overview));
		View newsCard = card(overview, "News");
		// the three most played streams of the category
		assertEquals("News 4", text(newsCard, R.id.row_category_title_item1));
		assertEquals("News 3", text(newsCard, R.id.row_category_title_item2));
		assertEquals("News 2", text(newsCard, R.id.row_category_title_item3));
		assertEquals("Tunes", text(card(overview, "Music"), R.id.row_category_title_item1));

		// tapping a stream plays it
		card(overview, "Music").findViewById(R.id.row_category_stream_textwrap_item1).performClick();
		// The click posts its work to the main looper; idling first lets startActivity happen
		// before the started intent is read.
		idle();
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("m1", play.getStringExtra(IntentKeys.streamIdKey));

		// "more" opens the category's own list, titled with its name
		newsCard.findViewById(R.id.row_category_more_item).performClick();
		idle();
		Intent more = shadowOf(app).getNextStartedActivity();
		assertEquals(Placeholder1Activity.class.getName(), more.getComponent().getClassName());
		assertEquals("news", more.getStringExtra(IntentKeys.categoryIdKey));
		// Placeholder1Activity is built directly rather than through library(), so the overview
		// has to be backgrounded by hand.
		ActivityController<LibraryPlaceholderActivity> hidden = controllerOf(overview);
		hidden.pause().stop();
		Activity category = Robolectric.buildActivity(Placeholder1Activity.class, more).setup().get();
		idle();
		assertEquals("News", title(category));
		List<String> shown = names(category);
		// Sorting the names makes the check independent of the category list's order.
		shown.sort(null);
		assertEquals(Arrays.asList("News 1", "News 2", "News 3", "News 4"), shown);
		Intent opened = open(category, "News 1");
		assertEquals(AudioActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("n1", opened.getStringExtra(IntentKeys.streamIdKey));
	}

	@Test
	public void musicScannedWhileAVideoIsStoredKeepsEachFile() throws Exception {
		// Replaces Device under the same authority for this test only.
		Robolectric.setupContentProvider(Racing.class, "media");
		Activity local = library(ListItem.MODE_702);
		Host.waitFor(() -> names(local).size() == 3, 5000);
		// Modified dates 1600000000, 1500000000 and 1400000000 give Tune, Song, Film; a lost music
		// row would leave fewer than three.
		assertEquals(Arrays.asList("Tune", "Song", "Film"), names(local));
	}

	/** Two music files, read while the video's row is being stored (its thumbnail looked up). */
	public static class Racing extends Device {
		/**
		 * Opened when the thumbnail lookup for video row 12 starts. The audio query waits on it,
		 * so the music rows are handed out only while the video row is being stored.
		 */
		static final CountDownLatch videoStoring = new CountDownLatch(1);
		/**
		 * Counted down when the app closes the music cursor. The thumbnail lookup waits on it, so
		 * the video's storing stays open until the music has been read.
		 */
		static final CountDownLatch musicRead = new CountDownLatch(1);

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			try {
				if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
					// The result of await is ignored, so after 5 seconds the query goes on whether
					// or not the latch opened.
					videoStoring.await(5, TimeUnit.SECONDS);
					MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE,
							MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DURATION,
							MediaStore.MediaColumns.DATA}) {
						@Override
						public void close() {
							super.close();
							musicRead.countDown();
						}
					};
					cursor.addRow(new Object[] {"11", "Tune", "1600000000", "1500000000", 180000L, "/sdcard/Music/tune.mp3"});
					cursor.addRow(new Object[] {"13", "Song", "1500000000", "1500000000", 120000L, "/sdcard/Music/song.mp3"});
					return cursor;
				}
				// Matches only the thumbnail lookup whose first selection argument is the video's
				// id, 12.
				if (uri.equals(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI) && "12".equals(args[0])) {
					videoStoring.countDown();
					musicRead.await(5, TimeUnit.SECONDS);
					// No thumbnail cursor, so the video row is stored without one.
					return null;
				}
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// The video query and any other URI fall through to Device's answers.
			return super.query(uri, projection, selection, args, order);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aRedrawnCardShowsOnlyItsOwnCategory() throws Exception {
		// a logo on loopback
		byte[] png = Files.readAllBytes(new File("src/main/res/drawable/ic_lock_white_24dp.png").toPath());
		// Port 0 lets the system pick a free port, which the thumbnail URLs read back from
		// getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/logo.png", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		Category news = realm.createObject(Category.class, "news");
		news.setName("News");
		realm.createObject(Category.class, "music").setName("Music");
		realm.createObject(Category.class, "empty").setName("Empty");
		for (int i = 1; i <= 3; i++) {
			MediaStream s = seed(realm, "n" + i, "News " + i, MediaStream.STATE_ACTIVE, i);
			s.setWorkingPlayer(i);
			s.getCategories().add(news);
			s.setThumbnail("http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png");
		}
		// The music category is looked up by id because the object created for it was not kept.
		seed(realm, "m1", "Tunes", MediaStream.STATE_QUEUED, 9).getCategories().add(realm.where(Category.class).equalTo("id", "music").findFirst());
		realm.commitTransaction();
		Activity overview = library(ListItem.MODE_706);
		ImageView image = card(overview, "News").findViewById(R.id.row_category_image_item1);
		try {
			Host.waitFor(() -> {
				// Dispatched on every round so that any image load waiting for the ImageView's
				// size can proceed.
				list(overview).getViewTreeObserver().dispatchOnPreDraw();
				return image.getDrawable() != null;
			}, 10000);
		} finally {
			// Stopped once the logo has arrived; the later checks expect no logo in the cards.
			server.stop(0);
		}

		// the category is deleted: the cards move up into the holders that showed News and Music
		realm.beginTransaction();
		// Deleting News moves the other cards up into the holders that showed News and Music
		// before.
		news.deleteFromRealm();
		realm.commitTransaction();
		idle();
		View music = card(overview, "Music");
		// Music has one stream, so the second and third slots must be empty rather than still
		// showing News 2 and News 3.
		assertEquals(Arrays.asList("Tunes", "", ""), Arrays.asList(text(music, R.id.row_category_title_item1),
				text(music, R.id.row_category_title_item2), text(music, R.id.row_category_title_item3)));
		// Tunes has no thumbnail, so any drawable here would be a News logo left behind in the
		// reused holder.
		assertNull(((ImageView) music.findViewById(R.id.row_category_image_item1)).getDrawable());
		View empty = card(overview, "Empty");
		assertEquals("", text(empty, R.id.row_category_title_item1));
		empty.findViewById(R.id.row_category_more_item).performClick();
		empty.findViewById(R.id.row_category_stream_textwrap_item1).performClick();
		idle();
		// The Empty card has no stream, so neither "more" nor its empty first slot may start an
		// activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aLongPressWhileTheListRedrawsIsDropped() throws Exception {
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		seed(realm, "song", "Song", MediaStream.STATE_ACTIVE, 3);
		realm.commitTransaction();
		Activity all = library(ListItem.MODE_700);
		// The row is captured before the change, so the long press below lands on the view as it
		// was laid out.
		View row = list(all).getChildAt(0);
		idle();
		// another stream comes in; the row is pressed after the list hears of it, before it is laid out again
		realm.beginTransaction();
		seed(realm, "clip", "Clip", MediaStream.STATE_QUEUED, 2);
		realm.commitTransaction();
		// Runs only the next queued main-looper task, letting the list hear of the new stream
		// without being laid out again.
		shadowOf(Looper.getMainLooper()).runOneTask();
		row.performLongClick();
		idle();
		// The long press during the redraw must not mark Song as selected.
		assertFalse(realm.where(MediaStream.class).equalTo("id", "song").findFirst().isSelected());
		// Song, updated at 3, comes before Clip, updated at 2.
		assertEquals(Arrays.asList("Song", "Clip"), names(all));
	}

	/** The device's media store: one music file and one video. */
	public static class Device extends ContentProvider {
		/**
		 * Read by the query, which the scan may run off the main thread, and set by the tests;
		 * volatile makes the new title visible there.
		 */
		static volatile String tune = "Tune";

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The same six columns serve both tables: id, title, modified and added times,
			// duration in milliseconds, and file path.
			String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATE_MODIFIED,
					MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.DATA};
			MatrixCursor cursor = new MatrixCursor(columns);
			if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
				cursor.addRow(new Object[] {"11", tune, "1600000000", "1500000000", 180000L, "/sdcard/Music/tune.mp3"});
			} else if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
				cursor.addRow(new Object[] {"12", "Film", "1400000000", "1500000000", 60000L, "/sdcard/Movies/film.mp4"});
			} else {
				// Null for every other URI, including the thumbnail lookups.
				return null;
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Controllers from library(); each call clears it, so only the latest list stays here.
	 */
	private final List<ActivityController<LibraryPlaceholderActivity>> opened = new ArrayList<>();

	/** Opens a list as the home tile does; the list shown before goes to the background. */
	private Activity library(int what) {
		for (ActivityController<LibraryPlaceholderActivity> c : opened) {
			// Only lists that still have a window and are not finishing get paused and stopped; a
			// list already backgrounded by hand is left as it is.
			if (!c.get().isFinishing() && c.get().getWindow() != null) c.pause().stop();
		}
		opened.clear();
		// The "what" extra carries the list mode, the same key the home tiles send.
		Intent intent = new Intent(app, LibraryPlaceholderActivity.class).putExtra("what", what);
		ActivityController<LibraryPlaceholderActivity> controller = Robolectric.buildActivity(LibraryPlaceholderActivity.class, intent).setup();
		opened.add(controller);
		// Idles so the first load has run on the main looper before the activity is handed back.
		idle();
		return controller.get();
	}

	private ActivityController<LibraryPlaceholderActivity> controllerOf(Activity activity) {
		// Finds only the activity from the most recent library() call, since earlier controllers
		// are dropped.
		for (ActivityController<LibraryPlaceholderActivity> c : opened) if (c.get() == activity) return c;
		throw new AssertionError();
	}

	private static MediaStream seed(Realm realm, String id, String name, int state, long updated) {
		// Needs an open Realm transaction; the name goes into externalId, which the rows show.
		MediaStream s = realm.createObject(MediaStream.class, id);
		s.setExternalId(name);
		// A loopback URL on port 9 as the stream's description.
		s.setDescription("http://127.0.0.1:9/" + id);
		s.setState(state);
		// The long is read as milliseconds since the epoch; the list orders in the tests follow
		// these values.
		s.setUpdatedAt(new Date(updated));
		s.setCreatedAt(new Date(updated));
		return s;
	}

	private static RecyclerView list(Activity activity) {
		RecyclerView list = activity.findViewById(R.id.recycler_view);
		// A fixed 480 by 2000 size makes RecyclerView create rows as children; rows that do not
		// fit would be missing from names(), open() and card().
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list;
	}

	static List<String> names(Activity activity) {
		idle();
		RecyclerView list = list(activity);
		List<String> names = new ArrayList<>();
		// Children are read in layout order, top to bottom, which is the order the assertions
		// compare.
		for (int i = 0; i < list.getChildCount(); i++) names.add(text(list.getChildAt(i), R.id.row_media_name));
		return names;
	}

	private Intent open(Activity activity, String name) {
		RecyclerView list = list(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(text(row, R.id.row_media_name))) {
				row.performClick();
				idle();
				// Null if the click started no activity.
				return shadowOf(app).getNextStartedActivity();
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static View card(Activity activity, String category) {
		RecyclerView list = list(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Category cards are matched by their name view, not by row_media_name.
			if (category.equals(text(list.getChildAt(i), R.id.row_category_name))) return list.getChildAt(i);
		}
		throw new AssertionError("no card " + category);
	}

	private static String title(Activity activity) {
		return ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void idle() {
		// Runs the tasks due on the main looper; it does not wait for background work, which is
		// why the scan tests use Host.waitFor.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
