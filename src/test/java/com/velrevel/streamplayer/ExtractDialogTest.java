/*
 * Tests the dialog that asks a local extraction server about a web page and shows what it found.
 * serve() starts a loopback page server on a free port, with a titled page holding a video, a page
 * without media and a 404 for any other path. It then starts Host.Replacements, points the ytdl
 * host, port and enabled settings at it, and binds the services. Each test posts an EXTRACT_URL
 * event or uses the form's query button, waits in answer() for the dialog's result area, and
 * checks the title, the format list, what saving stores or hands on, survival across recreation
 * and restore, and the failure texts.
 */
package com.velrevel.streamplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velrevel.streamplayer.activities.FormActivity;
import com.velrevel.streamplayer.activities.LibraryPlaceholderActivity;
import com.velrevel.streamplayer.activities.NewMainActivity;
import com.velrevel.streamplayer.activities.StreamDiscoveryActivity;
import com.velrevel.streamplayer.activities.VideoActivity;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.Settings;
import com.velrevel.streamplayer.extras.json.YtdlMediaFormat;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.player.services.PlaybackService;

import io.realm.Realm;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Job 19: DialogExtractResultFragment asks the extraction server (the replacements' yt-dlp, at
 * Settings ytdl_host/ytdl_port) about pages served here on loopback: a page with a video lists its
 * format and is saved as a stream or handed to the form; pages without media give the dialog's
 * failure messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.RoutedSession.class, SessionRouting.RoutedController.class,
		SessionRouting.RoutedControls.class})
public class ExtractDialogTest {

	private PlaybackService service;
	// Serves the test pages; it is stopped in stop() after every test.
	private HttpServer pages;
	// Its url field is the base of the port written to the settings, and it is closed after each
	// test.
	private Host.Replacements extractor;
	private String site;

	@Before
	public void serve() throws Exception {
		// Reset before the service binds and the screens subscribe, so every later subscriber uses
		// the fresh bus.
		Host.freshEventBus();
		// Port 0 lets the system pick a free port, which is read back into site below.
		pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pages.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = path.equals("/clip.html") ? "<html><head><title>Lake clip</title></head><body><video src=\"clip.mp4\"></video></body></html>"
					: path.equals("/plain.html") ? "<html><body>Nothing to play</body></html>" : null;
			byte[] data = (body == null ? "missing" : body).getBytes("UTF-8");
			// An unknown path gets a 404 whose body is the text "missing", so the extractor sees a
			// failed fetch.
			exchange.sendResponseHeaders(body == null ? 404 : 200, data.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(data);
			}
		});
		pages.start();
		site = "http://127.0.0.1:" + pages.getAddress().getPort();
		extractor = new Host.Replacements();
		Settings settings = new Settings();
		settings.setStringSetting(Settings.ytdlHostKey, "127.0.0.1");
		// The port is the text after the last ':' of extractor.url, so that url must end in the
		// port with no path after it.
		settings.putInt(Settings.ytdlPortKey, Integer.parseInt(extractor.url.substring(extractor.url.lastIndexOf(':') + 1)));
		settings.setBooleanSetting(Settings.ytdlEnabledKey, true);
		service = Host.bindOwnServices();
	}

	@After
	public void stop() {
		// Both servers are shut after every test; stop(0) does not wait for open exchanges.
		extractor.close();
		pages.stop(0);
	}

	// Waits up to 60000 for the dialog with this tag to show its result area. A failure shows it
	// too, so the same wait serves the error cases; the fragment's view is then returned.
	private static View answer(FragmentActivity activity, String tag) throws Exception {
		Host.waitFor(() -> {
			DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
			return dialog != null && dialog.getView().findViewById(R.id.stream_search_result).getVisibility() == View.VISIBLE;
		}, 60000);
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
	}

	private static StreamDiscoveryActivity discovery() {
		// MODE_752 is the web page mode that the home screen's website tile opens.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamDiscoveryActivity.class).putExtra("what", ListItem.MODE_752);
		return Robolectric.buildActivity(StreamDiscoveryActivity.class, intent).setup().get();
	}

	@Test
	public void foundFormatIsListedAndSavedAsAStream() throws Exception {
		final StreamDiscoveryActivity activity = discovery();
		String page = site + "/clip.html";
		// The same page is extracted and saved twice; the second save must find the stored stream
		// by the page address rather than add another.
		for (int time = 0; time < 2; time++) {
			EventBus.getDefault().post(new ListItem(ListItem.EXTRACT_URL, page));
			View view = answer(activity, "fragment_video_dialog");
			assertTrue(((TextView) view.findViewById(R.id.stream_search_title)).getText().toString().startsWith("Lake clip"));
			Spinner formats = view.findViewById(R.id.stream_search_formats);
			assertEquals(1, formats.getCount());
			// The page's relative src "clip.mp4" resolves against the page to site + "/clip.mp4",
			// the one format offered.
			assertEquals(site + "/clip.mp4", ((YtdlMediaFormat) formats.getSelectedItem()).getUrl());
			view.findViewById(R.id.stream_search_save).performClick();
			// Saving closes the dialog, and the loop waits for that before posting again.
			Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_video_dialog") == null, 5000);
		}
		// Saved once, found again by the page's address the second time
		List<MediaStream> saved = Realm.getDefaultInstance().where(MediaStream.class).equalTo("url", page).findAll();
		assertEquals(1, saved.size());
		MediaStream stream = saved.get(0);
		// The stored url is the page, while the format id keeps the extracted media address.
		assertEquals(site + "/clip.mp4", stream.getFormatId());
		assertTrue(stream.isExternal());
		assertEquals(MediaStream.STATE_QUEUED, stream.getState());
		assertEquals(MediaStream.DRAFT_OFF, stream.getKind());

		// the home screen, started again, keeps it and finds it; All Media lists it
		Host.pointAt("http://127.0.0.1:9");
		NewMainActivity home = Robolectric.buildActivity(NewMainActivity.class).setup().get();
		// The search and the All Media list each show exactly one entry, the saved clip.
		HomeTest.type(home, "lake");
		assertEquals(1, HomeTest.results(home).size());
		Intent all = new Intent(home, LibraryPlaceholderActivity.class).putExtra("what", ListItem.MODE_700);
		assertEquals(1, LibraryListsTest.names(Robolectric.buildActivity(LibraryPlaceholderActivity.class, all).setup().get()).size());
		// it plays through its extracted address
		AudioPlayerTest.media(site + "/clip.mp4", 60000);
		// Opening the stream from the home screen starts VideoActivity, whose surface is then
		// attached so playback can start.
		EventBus.getDefault().post(new ListItem(ListItem.ACTION_OPEN, stream));
		Intent player = shadowOf(home).getNextStartedActivity();
		VideoPlayerTest.surface(Robolectric.buildActivity(VideoActivity.class, player).setup().get());
		PlaybackServiceTest.awaitState(new MediaControllerCompat(home, service.getMediaSession().getSessionToken()),
				PlaybackStateCompat.STATE_PLAYING);
	}

	@Test
	public void formHandsItsUrlToTheDialogAndGetsTheResult() throws Exception {
		FormActivity form = Robolectric.buildActivity(FormActivity.class).setup().get();
		String page = site + "/clip.html";
		((EditText) form.findViewById(R.id.input_url)).setText(page);
		// The form's query button sends the typed URL to the dialog tagged fragment_media.
		form.findViewById(R.id.check_stream_query).performClick();
		View view = answer(form, "fragment_media");
		view.findViewById(R.id.stream_search_save).performClick();
		Host.waitFor(() -> form.getSupportFragmentManager().findFragmentByTag("fragment_media") == null, 5000);
		// Saving here fills the form's name from the page title, keeps the URL and turns the
		// audio/video switch on.
		assertTrue(((EditText) form.findViewById(R.id.input_name)).getText().toString().startsWith("Lake clip"));
		assertEquals(page, ((EditText) form.findViewById(R.id.input_url)).getText().toString());
		assertTrue(((SwitchCompat) form.findViewById(R.id.switch_audio_video)).isChecked());
		// handed over, not stored
		assertEquals(0, Realm.getDefaultInstance().where(MediaStream.class).findAll().size());
	}

	@Test
	public void aRotationKeepsTheExtractionAndARestoreKeepsItsResult() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamDiscoveryActivity.class).putExtra("what", ListItem.MODE_752);
		ActivityController<StreamDiscoveryActivity> screen = Robolectric.buildActivity(StreamDiscoveryActivity.class, intent).setup();
		EventBus.getDefault().post(new ListItem(ListItem.EXTRACT_URL, site + "/clip.html"));
		// Idling lets the request start, so the recreation below happens while the server is
		// working.
		shadowOf(Looper.getMainLooper()).idle();
		// turned while the server is still at work
		screen.recreate();
		// The recreated screen still gets the result of the request made before the turn.
		View view = answer(screen.get(), "fragment_video_dialog");
		assertTrue(((TextView) view.findViewById(R.id.stream_search_title)).getText().toString().startsWith("Lake clip"));
		// the process gone and the screen restored from its saved state
		Bundle state = new Bundle();
		// The state saved here is all the rebuilt activity gets; it must show the result at once,
		// without asking the server again.
		screen.pause().saveInstanceState(state).stop();
		StreamDiscoveryActivity restored = Robolectric.buildActivity(StreamDiscoveryActivity.class, intent).setup(state).get();
		view = ((DialogFragment) restored.getSupportFragmentManager().findFragmentByTag("fragment_video_dialog")).getView();
		assertEquals(View.VISIBLE, view.findViewById(R.id.stream_search_result).getVisibility());
		assertTrue(((TextView) view.findViewById(R.id.stream_search_title)).getText().toString().startsWith("Lake clip"));
	}

	@Test
	public void aDialogClosedBeforeTheWriteReturnsKeepsTheStream() throws Exception {
		final StreamDiscoveryActivity activity = discovery();
		String page = site + "/clip.html";
		EventBus.getDefault().post(new ListItem(ListItem.EXTRACT_URL, page));
		View view = answer(activity, "fragment_video_dialog");
		// Save is tapped and the dialog is dismissed before the looper runs the write, and the
		// stream must still be stored once.
		view.findViewById(R.id.stream_search_save).performClick();
		((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_video_dialog")).dismissAllowingStateLoss();
		activity.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Realm.getDefaultInstance().where(MediaStream.class).equalTo("url", page).findAll().size());
	}

	@Test
	public void pagesWithoutMediaGiveTheFailureMessages() throws Exception {
		final StreamDiscoveryActivity activity = discovery();
		// Three cases: a page with no media, a missing page, and a good page asked of a server
		// that does not answer.
		String[][] cases = {{site + "/plain.html", activity.getString(R.string.info_not_supported_site)},
				{site + "/gone.html", activity.getString(R.string.info_no_stream_found)},
				{site + "/clip.html", activity.getString(R.string.info_no_stream_found)}};
		for (String[] c : cases) {
			// the last page is asked of an extraction server that does not answer
			if (c == cases[2]) new Settings().putInt(Settings.ytdlPortKey, 9);
			EventBus.getDefault().post(new ListItem(ListItem.EXTRACT_URL, c[0]));
			View view = answer(activity, "fragment_video_dialog");
			// The page address is the assertion message, so a failure names the case.
			assertEquals(c[0], c[1], ((TextView) view.findViewById(R.id.stream_search_title_error)).getText().toString());
			TextView done = view.findViewById(R.id.stream_search_save);
			// After a failure, the save button reads Done and only closes the dialog.
			assertEquals(activity.getString(R.string.search_stream_btn_done_title), done.getText().toString());
			done.performClick();
			Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_video_dialog") == null, 5000);
		}
		// None of the failed extractions stores a stream.
		assertEquals(0, Realm.getDefaultInstance().where(MediaStream.class).findAll().size());
	}
}
