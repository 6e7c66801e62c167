/*
 * Checks the playlist screen's imports (from a file, the clipboard, a URL, an empty list and the
 * example lists) and its action mode (rename, refresh, delete). Before each test a fresh
 * PlaylistActivity is set up; afterwards it is paused, stopped and destroyed, and any local server
 * is stopped. Imports go from a button to a picker or dialog, then to the loader and into Realm,
 * and each test reads the result from the snackbar and from Realm. Action-mode tests seed
 * SourceStream rows, long-press a row and find the mode's menu by walking the view tree. serve()
 * answers with the current served text, so a test can change that text to alter the next response.
 */
package com.velrevel.streamplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velrevel.streamplayer.activities.ImportActivity;
import com.velrevel.streamplayer.activities.PlaylistActivity;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.Settings;
import com.velrevel.streamplayer.extras.custom.CustomPickerActivity;
import com.velrevel.streamplayer.extras.playlist.PlaybackListener;
import com.velrevel.streamplayer.extras.playlist.PlaylistFactory;
import com.velrevel.streamplayer.extras.playlist.PlaylistLoader;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.model.SourceStream;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 6: the playlist screen's imports (file, clipboard, URL, empty, the example playlists) and its
 * action mode (rename, refresh, delete), each through the screen's own buttons, dialogs and rows.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

	/**
	 * Channel A has a logo and a group and Channel B has neither, which covers both branches of
	 * the import.
	 */
	private static final String M3U = "#EXTM3U\n"
			+ "#EXTINF:-1 tvg-logo=\"http://127.0.0.1:9/a.png\" group-title=\"News\",Channel A\n"
			+ "http://127.0.0.1:9/a.mp3\n"
			+ "#EXTINF:-1,Channel B\n"
			+ "http://127.0.0.1:9/b.mp3\n";

	private ActivityController<PlaylistActivity> controller;
	private PlaylistActivity activity;
	private HttpServer server;
	/**
	 * Volatile because the server thread reads it while the test thread writes it.
	 */
	private volatile String served = M3U;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(PlaylistActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void stop() {
		// The screen's own end: onStop releases the shared loader.
		controller.pause().stop().destroy();
		// The server exists only in tests that called serve().
		if (server != null) server.stop(0);
	}

	@Test
	public void importsAFileChosenInThePicker() throws Exception {
		File file = new File(activity.getFilesDir(), "list.m3u");
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(M3U.getBytes(StandardCharsets.UTF_8));
		}
		activity.findViewById(R.id.get_from_file).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CustomPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
		// Feeds the file's Uri back as the picker's result, as a user choosing the file would.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

		AlertDialog dialog = dialog();
		// The picked file's path is filled into the URL field.
		assertEquals(file.getPath(), text(dialog, R.id.playlist_url));
		type(dialog, R.id.playlist_name, "From file");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForSnackbar("2 item added");

		SourceStream source = Realm.getDefaultInstance().where(SourceStream.class).equalTo("name", "From file").findFirst();
		// Method values in these tests: 2 for a file, 1 for the clipboard, 3 for a URL, and 0 for
		// a playlist seeded without a URI.
		assertEquals(2, source.getMethod());
		// The audio/video switch was left alone, so the playlist is an audio one.
		assertEquals(MediaStream.STATE_ACTIVE, source.getKind());
		RealmResults<MediaStream> streams = streamsOf(source);
		assertEquals(2, streams.size());
		MediaStream a = streams.where().equalTo("name", "Channel A").findFirst();
		assertEquals("http://127.0.0.1:9/a.mp3", a.getDescription());
		// The address is stored as the description and the tvg-logo as the thumbnail.
		assertEquals("http://127.0.0.1:9/a.png", a.getThumbnail());
		assertEquals(MediaStream.STATE_ACTIVE, a.getState());
		assertEquals("News", a.getCategories().get(0).getName());
		// An entry without a group lands in the one "uncategorized" category.
		MediaStream b = streams.where().equalTo("name", "Channel B").findFirst();
		assertEquals("uncategorized", b.getCategories().get(0).getId());

		// The list shows it; a tap opens its streams.
		row(0).performClick();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ImportActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(source.getId(), opened.getStringExtra(IntentKeys.playlistIdKey));
	}

	@Test
	public void importsTheClipboardOnlyWhenItHoldsAPlaylist() throws Exception {
		clip("just some text");
		activity.findViewById(R.id.get_from_clipboard).performClick();
		AlertDialog dialog = dialog();
		type(dialog, R.id.playlist_name, "Not a list");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets any import that was started finish, so the empty count shows that nothing was
		// stored.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, Realm.getDefaultInstance().where(SourceStream.class).findAll().size());

		clip(M3U);
		activity.findViewById(R.id.get_from_clipboard).performClick();
		dialog = dialog();
		type(dialog, R.id.playlist_name, "Clipped");
		((SwitchCompat) dialog.findViewById(R.id.switch_audio_video)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForSnackbar("2 item added");
		SourceStream source = Realm.getDefaultInstance().where(SourceStream.class).findFirst();
		assertEquals("Clipped", source.getName());
		assertEquals(1, source.getMethod());
		// The switch set to video makes the streams video ones.
		assertEquals(MediaStream.STATE_QUEUED, streamsOf(source).first().getState());

		// A second import reports its own count.
		clip(M3U + "#EXTINF:-1,Channel C\nhttp://127.0.0.1:9/c.mp3\n");
		activity.findViewById(R.id.get_from_clipboard).performClick();
		dialog = dialog();
		type(dialog, R.id.playlist_name, "Clipped again");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForSnackbar("3 item added");
	}

	@Test
	public void importsFromAUrlPrefilledFromTheClipboard() throws Exception {
		String url = serve() + "/list.m3u";
		clip(url);
		activity.findViewById(R.id.get_from_remote).performClick();
		AlertDialog dialog = dialog();
		assertEquals(url, text(dialog, R.id.playlist_url));
		// Name and URL are both required; the dialog stays open until they are given.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(activity.getString(R.string.form_err_msg_name), error(dialog, R.id.input_playlist_name_wrap));
		type(dialog, R.id.playlist_name, "Remote");
		type(dialog, R.id.playlist_url, "");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog stays open after a failed check, so the same dialog can be filled in again.
		assertEquals(activity.getString(R.string.form_err_msg_url), error(dialog, R.id.input_playlist_url_wrap));
		assertTrue(dialog.isShowing());
		type(dialog, R.id.playlist_url, url);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForSnackbar("2 item added");
		SourceStream source = Realm.getDefaultInstance().where(SourceStream.class).findFirst();
		assertEquals(3, source.getMethod());
		assertEquals(url, source.getUri());
		assertEquals(2, streamsOf(source).size());
	}

	@Test
	public void createsAnEmptyPlaylist() throws Exception {
		activity.findViewById(R.id.get_empty_list).performClick();
		AlertDialog dialog = dialog();
		// A new empty playlist has no audio/video switch, and its kind is STATE_NONE.
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.switch_audio_video).getVisibility());
		type(dialog, R.id.playlist_name, "Mine");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SourceStream source = Realm.getDefaultInstance().where(SourceStream.class).findFirst();
		assertEquals("Mine", source.getName());
		assertEquals(MediaStream.STATE_NONE, source.getKind());
		assertEquals("Mine", ((TextView) row(0).findViewById(R.id.playlist_name)).getText().toString());
	}

	@Test
	public void loadsTheExamplePlaylistsOnce() throws Exception {
		try (Host.Replacements replacements = new Host.Replacements()) {
			Host.pointAt(replacements.url);
			// Fetches the remote config, which should set the example index's address from the
			// replacement server.
			MyApp.getInstance().fetchRemoteConfig();
			Host.waitFor(() -> new Settings().getDemoUrl() != null && !new Settings().getDemoUrl().isEmpty(), 10000);

			View card = activity.findViewById(R.id.card_intro);
			assertEquals(View.VISIBLE, card.getVisibility());
			card.findViewById(R.id.card_intro_button).performClick();
			assertEquals(View.GONE, card.getVisibility());
			// Five stored streams in all: three for the radio list and two for the video list.
			waitForSnackbar("5 item added");
		}
		Realm realm = Realm.getDefaultInstance();
		SourceStream radio = realm.where(SourceStream.class).equalTo("id", "example-radio").findFirst();
		assertEquals("Example radio", radio.getName());
		assertEquals(3, radio.getMethod());
		assertFalse(radio.isRefreshing());
		assertEquals(3, streamsOf(radio).size());
		assertEquals(2, streamsOf(realm.where(SourceStream.class).equalTo("id", "example-video").findFirst()).size());
		// "News|Talk" is two categories.
		MediaStream talk = realm.where(MediaStream.class).equalTo("name", "City Talk").findFirst();
		// The group "News|Talk" splits into two categories.
		assertEquals(2, talk.getCategories().size());

		// The card is offered once.
		ActivityController<PlaylistActivity> again = Robolectric.buildActivity(PlaylistActivity.class).setup();
		assertEquals(View.GONE, again.get().findViewById(R.id.card_intro).getVisibility());
		again.pause().stop().destroy();
	}

	@Test
	public void renamesOneSelectedPlaylist() throws Exception {
		seed("First", null);
		seed("Second", null);
		// A long press starts the action mode with First selected.
		row(0).performLongClick();
		idle();
		Menu menu = actionMenu();
		assertTrue(menu.findItem(R.id.action_edit).isVisible());
		// With two selected there is nothing to rename; back to one, rename shows again.
		row(1).performClick();
		idle();
		assertFalse(menu.findItem(R.id.action_edit).isVisible());
		// Tapping the second row again deselects it, which leaves one selected.
		row(1).performClick();
		idle();
		assertTrue(menu.findItem(R.id.action_edit).isVisible());

		menu.performIdentifierAction(R.id.action_edit, 0);
		AlertDialog dialog = dialog();
		assertEquals("First", text(dialog, R.id.input_playlist_name));
		// A name made only of spaces gets the same error as an empty one.
		type(dialog, R.id.input_playlist_name, "   ");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(activity.getString(R.string.form_err_msg_name), error(dialog, R.id.input_playlist_name_wrap));
		type(dialog, R.id.input_playlist_name, "Renamed");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Realm realm = Realm.getDefaultInstance();
		assertNotNull(realm.where(SourceStream.class).equalTo("name", "Renamed").findFirst());
		assertNotNull(realm.where(SourceStream.class).equalTo("name", "Second").findFirst());
		assertEquals(0, realm.where(SourceStream.class).equalTo("selected", true).findAll().size());
		assertNull(actionMenuOrNull());
	}

	@Test
	public void refreshesASelectedRemotePlaylist() throws Exception {
		String url = serve() + "/list.m3u";
		SourceStream source = seed("Remote", url);
		// Changed after seeding, so the refresh fetches three entries where the seeded list had
		// none.
		served = M3U + "#EXTINF:-1,Channel C\nhttp://127.0.0.1:9/c.mp3\n";
		row(0).performLongClick();
		idle();
		actionMenu().performIdentifierAction(R.id.action_refresh, 0);
		waitForSnackbar("3 item added");
		assertEquals(3, streamsOf(source).size());
		assertFalse(source.isSelected());
		// The refresh clears both the selection and the refreshing flag once it is done.
		assertFalse(source.isRefreshing());
		assertNull(actionMenuOrNull());
	}

	@Test
	public void deletesSelectedPlaylistsWithTheirStreams() throws Exception {
		SourceStream gone = seed("Gone", null);
		SourceStream kept = seed("Kept", null);
		stream("s1", gone);
		stream("s2", gone);
		stream("s3", kept);
		row(0).performLongClick();
		idle();
		actionMenu().performIdentifierAction(R.id.action_import_delete, 0);
		AlertDialog confirm = dialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The message is the playlist's name followed directly by the deleted text.
		waitForSnackbar("Gone" + activity.getString(R.string.snack_deleted));
		Realm realm = Realm.getDefaultInstance();
		assertEquals(1, realm.where(SourceStream.class).findAll().size());
		// The two streams of Gone are deleted with it; s3, linked to Kept, remains.
		assertEquals(1, realm.where(MediaStream.class).findAll().size());
		assertNotNull(realm.where(MediaStream.class).equalTo("id", "s3").findFirst());
		assertNull(actionMenuOrNull());
	}

	@Test
	public void aFailedIndexAndAUrlThatIsNoPlaylistReportAnError() throws Exception {
		int[] errors = {0};
		// The listener only counts errors, so each wait below checks that one more failure was
		// reported.
		PlaylistLoader loader = PlaylistFactory.getPlaylistLoader(activity).setListener(new PlaybackListener() {
			public void onLoading() {
			}

			public void onLoaded(int count) {
			}

			public void onError() {
				errors[0]++;
			}
		});
		// the example playlists' index cannot be reached
		new Settings().setStringSetting(Settings.demoUrlKey, "http://127.0.0.1:9/index.json");
		loader.fetchPlaylists();
		Host.waitFor(() -> errors[0] == 1, 10000);
		// the URL gives something other than a playlist
		served = "just some text";
		loader.addFromRemote("Remote", MediaStream.STATE_ACTIVE, serve() + "/list.m3u");
		Host.waitFor(() -> errors[0] == 2, 10000);
		// Neither failure leaves a playlist behind.
		assertEquals(0, Realm.getDefaultInstance().where(SourceStream.class).findAll().size());
	}

	// --- the screen's parts

	private SourceStream seed(String name, String uri) {
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		// The id is the name plus "-id".
		SourceStream s = realm.createObject(SourceStream.class, name + "-id");
		s.setName(name);
		s.setUri(uri);
		// A playlist with a URI is recorded with method 3 and one without gets 0, matching what
		// refresh and rename expect.
		s.setMethod(uri == null ? 0 : 3);
		s.setKind(MediaStream.STATE_ACTIVE);
		// Each seed is dated one ms earlier per playlist already stored, so rows list in the order
		// they were seeded (First is row 0).
		s.setUpdatedAt(new Date(System.currentTimeMillis() - realm.where(SourceStream.class).findAll().size()));
		realm.commitTransaction();
		idle();
		return s;
	}

	private void stream(String id, SourceStream source) {
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		MediaStream m = realm.createObject(MediaStream.class, id);
		m.setExternalId(id);
		RealmList<SourceStream> sources = new RealmList<>();
		sources.add(source);
		// The stream is linked to its one playlist, which is what the deletion follows.
		m.setSourceStreams(sources);
		realm.commitTransaction();
	}

	private static RealmResults<MediaStream> streamsOf(SourceStream source) {
		// Matches streams through their link to the playlist's id.
		return Realm.getDefaultInstance().where(MediaStream.class).equalTo("source_stream.id", source.getId()).findAll();
	}

	private String serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			// Read per request, so a change to served applies to the next fetch.
			byte[] body = served.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void clip(String text) {
		((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newPlainText("", text));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		// Idles first so that a dialog about to be shown is the latest one.
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String text(AlertDialog dialog, int id) {
		return ((EditText) dialog.findViewById(id)).getText().toString();
	}

	private static void type(AlertDialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private static String error(AlertDialog dialog, int id) {
		CharSequence error = ((TextInputLayout) dialog.findViewById(id)).getError();
		return error == null ? null : error.toString();
	}

	private View row(int position) {
		idle();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.playlist_recycler_view);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Measured and laid out first, because findViewHolderForAdapterPosition returns null
		// before layout.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private Menu actionMenu() {
		Menu menu = actionMenuOrNull();
		assertNotNull("no action mode", menu);
		return menu;
	}

	private Menu actionMenuOrNull() {
		idle();
		return findMenu(activity.getWindow().getDecorView());
	}

	private static Menu findMenu(View view) {
		if (view instanceof ActionMenuView && view.isShown()
				&& ((ActionMenuView) view).getMenu().findItem(R.id.action_import_delete) != null) {
			return ((ActionMenuView) view).getMenu();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Menu found = findMenu(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	private void waitForSnackbar(String text) throws Exception {
		Host.waitFor(() -> {
			// Time for an earlier snackbar to make way.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			TextView shown = (TextView) activity.findViewById(R.id.snackbar_text);
			return shown != null && text.equals(shown.getText().toString());
		}, 10000);
	}
}
