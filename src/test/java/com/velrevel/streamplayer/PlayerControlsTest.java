/*
 * Checks the audio player screen's controls by tapping its views and waiting for the service's
 * session or the screen's text to change. open() binds the service, builds AudioActivity for a
 * library stream id, stores a MediaControllerCompat in the session field and waits for the given
 * state. Later reads go through the state helper on that field. Media info and library entries
 * come from AudioPlayerTest's static helpers. The download tests use a local HttpServer, and one
 * of them holds a request open with a latch so that it can look at a download still under way.
 */
package com.velrevel.streamplayer;

import static com.velrevel.streamplayer.AudioPlayerTest.live;
import static com.velrevel.streamplayer.AudioPlayerTest.media;
import static com.velrevel.streamplayer.AudioPlayerTest.seed;
import static com.velrevel.streamplayer.AudioPlayerTest.state;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;
import com.velrevel.streamplayer.activities.AudioActivity;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.extras.playback.PlaybackController;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.player.services.PlaybackService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 11: the player's controls (FullscreenBaseActivity) act on the stream through
 * PlaybackController, the PlaybackService's PlaybackManager, LocalPlayback and StreamQueue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.RoutedSession.class, SessionRouting.RoutedController.class,
		SessionRouting.RoutedControls.class})
public class PlayerControlsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	// Set by open(), or directly in the last test, before any state(session) call reads it.
	private MediaControllerCompat session;

	@Test
	public void playStopSeekPreviousNext() throws Exception {
		// the queue of an audio stream: all audio streams, newest first
		for (int i = 0; i < 3; i++) {
			media("http://127.0.0.1:9/" + i + ".mp3", 60000);
			// Seeded with 3, 2 and 1 as the last argument, which puts Song 0 first and Song 2
			// last. Next from Song 1 then reaches Song 2.
			seed("s" + i, "Song " + i, "http://127.0.0.1:9/" + i + ".mp3", MediaStream.STATE_ACTIVE, 3 - i);
		}
		// Opening on the middle stream leaves both arrows fully opaque.
		AudioActivity player = open("s1", PlaybackStateCompat.STATE_PLAYING);
		TextView title = player.findViewById(R.id.app_media_title);
		View prev = player.findViewById(R.id.app_media_prev);
		View next = player.findViewById(R.id.app_media_next);
		ImageView playStop = player.findViewById(R.id.app_media_play_stop);
		assertEquals(1f, prev.getAlpha(), 0);
		assertEquals(1f, next.getAlpha(), 0);

		// dragging the seek bar of a stream with a length seeks and plays on from there; pausing and playing too
		SeekBar seek = player.findViewById(R.id.app_media_seekBar);
		assertTrue(seek.isEnabled());
		// The bar's maximum is the media length given to media().
		assertEquals(60000, seek.getMax());
		seek.setProgress(30000);
		// setProgress alone does not seek, so the listener is told that a drag has ended, as a
		// finger lift would.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		// The position is checked with >= because it keeps moving while the stream plays.
		Host.waitFor(() -> state(session) == PlaybackStateCompat.STATE_PLAYING
				&& session.getPlaybackState().getPosition() >= 30000, 5000);
		playStop.performClick();
		Host.waitFor(() -> state(session) == PlaybackStateCompat.STATE_PAUSED
				&& session.getPlaybackState().getPosition() >= 30000, 5000);
		assertEquals(R.drawable.ic_play_circle_filled_white_48dp, shadowOf(playStop.getDrawable()).getCreatedFromResId());
		playStop.performClick();
		Host.waitFor(() -> state(session) == PlaybackStateCompat.STATE_PLAYING
				&& session.getPlaybackState().getPosition() >= 30000, 5000);
		assertEquals(R.drawable.ic_pause_circle_filled_white_48dp, shadowOf(playStop.getDrawable()).getCreatedFromResId());

		next.performClick();
		Host.waitFor(() -> "Song 2".equals(title.getText().toString()), 5000);
		// On the last stream the next arrow is dimmed to half alpha.
		assertEquals(0.5f, next.getAlpha(), 0);
		next.performClick(); // the last stream: nothing after it
		prev.performClick();
		prev.performClick();
		// The first next did nothing, so the two previous steps lead to Song 1 and then Song 0.
		Host.waitFor(() -> "Song 0".equals(title.getText().toString()), 5000);
		assertEquals(0.5f, prev.getAlpha(), 0);
		assertEquals(1f, next.getAlpha(), 0);
		Host.waitFor(() -> state(session) == PlaybackStateCompat.STATE_PLAYING, 5000);
	}

	@Test
	public void errorThenRetry() throws Exception {
		String url = "http://127.0.0.1:9/gone.mp3";
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("gone"));
		seed("e", "Gone", url, MediaStream.STATE_ACTIVE, 1);
		// Opening fails because of the registered IOException, so the screen is waited on until it
		// reaches the error state.
		AudioActivity player = open("e", PlaybackStateCompat.STATE_ERROR);
		assertEquals(View.VISIBLE, player.findViewById(R.id.app_media_status_text).getVisibility());
		assertEquals(View.VISIBLE, player.findViewById(R.id.app_media_replay).getVisibility());

		// the stream is back: retry plays it
		ShadowMediaPlayer.resetStaticState();
		media(url, 60000);
		player.findViewById(R.id.app_media_replay_icon).performClick();
		Host.waitFor(() -> state(session) == PlaybackStateCompat.STATE_PLAYING, 5000);
		assertEquals(View.GONE, player.findViewById(R.id.app_media_status_text).getVisibility());
		assertEquals(View.INVISIBLE, player.findViewById(R.id.app_media_replay).getVisibility());
	}

	@Test
	public void downloadSavesTheStream() throws Exception {
		byte[] song = new byte[40000];
		Arrays.fill(song, (byte) 7);
		// Pages ending in .html get HTML with text/html and everything else gets the song bytes as
		// audio/mpeg. A HEAD request gets the same headers with no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean page = exchange.getRequestURI().getPath().endsWith(".html");
			byte[] body = page ? "<html></html>".getBytes("UTF-8") : song;
			exchange.getResponseHeaders().add("Content-Type", page ? "text/html" : "audio/mpeg");
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			exchange.sendResponseHeaders(200, head ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (!head) out.write(body);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			media(base + "/page.html", 60000);
			media(base + "/song.mp3", 60000);
			seed("page", "Page", base + "/page.html", MediaStream.STATE_ACTIVE, 2);
			// Page has the higher value and is listed first, so next from page reaches song.
			seed("song", "Song", base + "/song.mp3", MediaStream.STATE_ACTIVE, 1);
			AudioActivity player = open("page", PlaybackStateCompat.STATE_PLAYING);
			ImageView save = player.findViewById(R.id.app_media_save);
			TextView title = player.findViewById(R.id.app_media_title);

			// a web page is no media file: nothing is saved
			Host.waitFor(save::hasOnClickListeners, 5000);
			save.performClick();
			// The download state is read from the session's extras.
			Host.waitFor(() -> session.getExtras() != null
					&& session.getExtras().getInt("mini_download_state") == ListItem.MODE_106, 10000);
			assertFalse(StreamDatabase.findStream("page", true).isCached());

			player.findViewById(R.id.app_media_next).performClick();
			Host.waitFor(() -> "Song".equals(title.getText().toString()) && save.hasOnClickListeners(), 5000);
			save.performClick();
			Host.waitFor(() -> StreamDatabase.findStream("song", true).isCached(), 10000);
			// The cached name is the saved file's path, so its bytes can be compared with what was
			// served.
			File saved = new File(StreamDatabase.findStream("song", true).getCachedName());
			assertArrayEquals(song, Files.readAllBytes(saved.toPath()));
			// done: the ring gone, the button lit (not greyed as for another stream's download)
			Host.waitFor(() -> session.getExtras().getInt("mini_download_state") == ListItem.MODE_105
					&& "song".equals(session.getExtras().getString(IntentKeys.streamIdKey)), 5000);
			assertEquals(View.INVISIBLE, player.findViewById(R.id.app_media_circle_progress).getVisibility());
			assertEquals(1f, save.getAlpha(), 0);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aDownloadUnderWayIsNotDoneYetNorStartedTwice() throws Exception {
		byte[] song = new byte[40000];
		AtomicInteger heads = new AtomicInteger();
		AtomicInteger gets = new AtomicInteger();
		CountDownLatch served = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The default executor runs handlers one at a time, so a GET blocked on the latch would
		// also hold up later requests. A pool lets them through.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			(head ? heads : gets).incrementAndGet();
			try {
				// Each GET blocks for up to 10 s until the test counts the latch down, keeping the
				// first download unfinished.
				if (!head) served.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// HttpHandler.handle may throw only IOException, so the interrupt is wrapped in
				// one.
				throw new IOException(e);
			}
			exchange.sendResponseHeaders(200, head ? -1 : song.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (!head) out.write(song);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
			media(url, 60000);
			seed("song", "Song", url, MediaStream.STATE_ACTIVE, 1);
			AudioActivity player = open("song", PlaybackStateCompat.STATE_PLAYING);
			ImageView save = player.findViewById(R.id.app_media_save);
			Host.waitFor(save::hasOnClickListeners, 5000);
			save.performClick();
			// while the file is still on its way, the download is not done, and a second tap starts no other
			Host.waitFor(() -> gets.get() == 1, 10000);
			assertNotEquals(ListItem.MODE_105, session.getExtras().getInt("mini_download_state"));
			save.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Real time for any second request to reach the server; a second download would have
			// raised the HEAD count.
			Thread.sleep(1000);
			assertEquals(1, heads.get());
			// Releasing the GET lets the first download finish and be stored.
			served.countDown();
			Host.waitFor(() -> StreamDatabase.findStream("song", true).isCached(), 10000);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void sleepTimer() throws Exception {
		live("http://127.0.0.1:9/night.mp3");
		seed("night", "Night", "http://127.0.0.1:9/night.mp3", MediaStream.STATE_ACTIVE, 1);
		AudioActivity player = open("night", PlaybackStateCompat.STATE_PLAYING);
		ImageView sleep = player.findViewById(R.id.app_media_sleep);

		sleep.performClick();
		// With no timer set, item 3 only reports that none is running; item 0 then starts five
		// minutes.
		pick("Sleep in", 3);
		Host.waitFor(() -> ShadowToast.showedToast("Sleep Timer Not Running"), 5000);

		sleep.performClick();
		pick("Sleep in", 0);
		Host.waitFor(() -> ShadowToast.showedToast("5 minutes until sleep"), 5000);
		assertEquals(R.drawable.ic_timer_white_24dp, shadowOf(sleep.getDrawable()).getCreatedFromResId());
		// The timer runs on the main looper's clock, so idling five minutes fires it without
		// waiting.
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.MINUTES);
		Host.waitFor(() -> state(session) == PlaybackStateCompat.STATE_PAUSED, 5000);
		// When the timer fires, playback pauses and the icon returns to timer off.
		assertEquals(R.drawable.ic_timer_off_white_24dp, shadowOf(sleep.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aControllerBeforeAnyStateAndOnAStreamNotInTheLibrary() throws Exception {
		PlaybackService service = Host.bindOwnServices();
		// No screen is opened here, so the session field is set by hand.
		session = new MediaControllerCompat(app, service.getMediaSession().getSessionToken());
		// connected before the session has any state: play/pause asks to play
		PlaybackController early = new PlaybackController(app);
		// Passing null to attach here is the case under test.
		early.attach(null);
		List<Object> connected = new ArrayList<>();
		early.connect().subscribe(connected::add);
		Host.waitFor(() -> !connected.isEmpty(), 5000);
		// Still -1 after connecting, because the session has no playback state yet.
		assertEquals(-1, state(session));
		// Called while there is no state; the test goes on only if this play request does not
		// throw.
		early.togglePlayPause();

		// a screen on a stream that is not in the library, while another one plays
		media("http://127.0.0.1:9/1.mp3", 60000);
		seed("s1", "Song 1", "http://127.0.0.1:9/1.mp3", MediaStream.STATE_ACTIVE, 1);
		session.getTransportControls().playFromMediaId("s1", null);
		Host.waitFor(() -> state(session) == PlaybackStateCompat.STATE_PLAYING, 5000);
		List<Object> got = new ArrayList<>();
		// Errors are collected into the same list, so a failure would fail the instanceof check
		// that follows.
		new PlaybackController(app).observeStream("none").subscribe(got::add, got::add);
		Host.waitFor(() -> !got.isEmpty(), 5000);
		assertTrue(got.get(0) instanceof Bundle);
		// For a stream id that is not in the library, the emitted bundle carries no state, even
		// though another stream is playing.
		assertFalse(((Bundle) got.get(0)).containsKey(PlaybackController.stateKey));
	}

	/** The player on a library stream, as a tap in the library opens it, once in the given state. */
	private AudioActivity open(String id, int state) throws Exception {
		PlaybackService service = Host.bindOwnServices();
		AudioActivity player = Robolectric.buildActivity(AudioActivity.class,
				new Intent(app, AudioActivity.class).putExtra(IntentKeys.streamIdKey, id)).setup().get();
		session = new MediaControllerCompat(app, service.getMediaSession().getSessionToken());
		// Waits for this screen's stream to reach the requested state, which may be an error,
		// before returning.
		Host.waitFor(() -> state(session) == state, 5000);
		return player;
	}

	/** Taps an item of the list dialog on top. */
	private static void pick(String title, int index) {
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals(title, dialog.getTitleView().getText().toString());
		RecyclerView list = dialog.getRecyclerView();
		// Laid out at 480×800, so that the list creates view holders;
		// findViewHolderForAdapterPosition returns null before layout.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(index).itemView.performClick();
	}
}
