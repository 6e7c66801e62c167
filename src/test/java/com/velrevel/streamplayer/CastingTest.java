/*
 * Checks that a stream playing in the playback service moves to a cast device when a MediaRouter
 * route is picked, and comes back when the default route is picked again. setUp prepares the
 * player and the router, and each test calls play() to bind the service and start a stream through
 * a media controller. The test then picks a route and uses awaitDevicePlaying to reach the
 * device's RemoteMediaClient, and asserts on that client, on the controller's extras and, through
 * get(), on the fixed-port HTTP server that serves cast files. endCasting returns to the default
 * route after every test, so the next test can open that port again.
 */
package com.velrevel.streamplayer;

import static com.velrevel.streamplayer.PlaybackServiceTest.awaitState;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.velrevel.streamplayer.activities.ScreenActivity;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.player.services.PlaybackService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 22: casting. While a stream plays through the PlaybackService, a route picked in the
 * MediaRouter starts a cast session (the Cast stand-in) and PlaybackManager hands the stream to the
 * CastPlayer, which loads it on the device's RemoteMediaClient; a local file goes there as a URL of
 * the app's LocalServer, which serves the file. Picking the phone again brings playback home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.RoutedSession.class, SessionRouting.RoutedController.class,
		SessionRouting.RoutedControls.class})
public class CastingTest {

	// Looked up once per test in setUp; endCasting also uses it to drop any cast route left
	// selected.
	private Application app;
	private MediaRouter router;
	// Set by play(); the test that reads the notification feeds a start command straight into it.
	private PlaybackService service;
	// Built by play() on the bound service's session token; it is null until a test calls play().
	private MediaControllerCompat controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		router = MediaRouter.getInstance(app);
		// The player's behaviour is set here, before play() binds the service and the service's
		// player first runs.
		PlaybackServiceTest.playerPlays(-1);
	}

	@After
	public void endCasting() {
		// Ends any session, which also stops the LocalServer on its fixed port
		router.selectRoute(router.getDefaultRoute());
		// Runs the queued main-thread work so the session really ends and the port is released
		// before the next test starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aPickedRouteCastsTheStreamAndThePhoneRouteBringsItBack() throws Exception {
		File song = new File(app.getFilesDir(), "song.mp3");
		try (FileOutputStream out = new FileOutputStream(song)) {
			// Ten known bytes let the whole-file read and the ranged read below be compared byte
			// for byte.
			out.write("0123456789".getBytes(StandardCharsets.UTF_8));
		}
		// The stream's URL goes in as the media id given to playFromMediaId.
		play(PlaybackServiceTest.stream(song.getPath(), "Song", 1).getUrl());

		// A new route named "TV" starts the cast session; the assertion below shows that route
		// name reaching the controller's extras under mini_cast_connect.
		router.selectRoute(new MediaRouter.RouteInfo("TV"));
		RemoteMediaClient device = awaitDevicePlaying();
		assertEquals("TV", controller.getExtras().getString("mini_cast_connect"));
		awaitState(controller, PlaybackStateCompat.STATE_PLAYING);
		// The device gets the file from the LocalServer (on its fixed port), whole or in ranges
		String url = "http://127.0.0.1:19015/song.mp3";
		// Without a Range header the server answers 200 with all ten bytes.
		assertArrayEquals("0123456789".getBytes(StandardCharsets.UTF_8), get(url, null, 200));
		// The range is inclusive: bytes=2-5 covers offsets 2, 3, 4 and 5 of "0123456789", so the
		// 206 body is the four bytes "2345".
		assertArrayEquals("2345".getBytes(StandardCharsets.UTF_8), get(url, "bytes=2-5", 206));

		router.selectRoute(router.getDefaultRoute());
		// The route change and the session teardown are queued on the main looper, so the state
		// checks below only hold after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MediaStatus.PLAYER_STATE_IDLE, device.getPlayerState());
		assertNull(controller.getExtras().getString("mini_cast_connect"));
		// With the server stopped, the connection in get() fails with an IOException, so reaching
		// fail() means something still listens on the port.
		try {
			get(url, null, 200);
			fail("the LocalServer still serves after casting ended");
		} catch (IOException expected) {
			// stopped with the cast player
		}
		// After the phone route is picked again, play resumes locally: the controller reaches
		// PLAYING while the device stays idle.
		controller.getTransportControls().play();
		awaitState(controller, PlaybackStateCompat.STATE_PLAYING);
		assertEquals(MediaStatus.PLAYER_STATE_IDLE, device.getPlayerState());
	}

	@Test
	public void theLocalServerServesOnlyTheCastFile() throws Exception {
		File song = new File(app.getFilesDir(), "song.mp3");
		try (FileOutputStream out = new FileOutputStream(song)) {
			out.write("0123456789".getBytes(StandardCharsets.UTF_8));
		}
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "notes.txt"))) {
			out.write("mine".getBytes(StandardCharsets.UTF_8));
		}
		play(PlaybackServiceTest.stream(song.getPath(), "Song", 1).getUrl());
		router.selectRoute(new MediaRouter.RouteInfo("TV"));
		awaitDevicePlaying();
		// The cast file itself is served whole.
		assertArrayEquals("0123456789".getBytes(StandardCharsets.UTF_8), get("http://127.0.0.1:19015/song.mp3", null, 200));
		// neither its folder nor another file in it
		assertEquals(404, ((HttpURLConnection) new URL("http://127.0.0.1:19015/").openConnection()).getResponseCode());
		// notes.txt sits in the same folder as the cast file, yet it is refused like the folder
		// itself.
		assertEquals(404, ((HttpURLConnection) new URL("http://127.0.0.1:19015/notes.txt").openConnection()).getResponseCode());
	}

	@Test
	public void aFileOpenedFromAnotherAppCastsThroughTheLocalServer() throws Exception {
		File film = new File(app.getFilesDir(), "sunset.mp4");
		try (FileOutputStream out = new FileOutputStream(film)) {
			out.write("sunset".getBytes(StandardCharsets.UTF_8));
		}
		// An ACTION_VIEW intent with a file Uri makes ScreenActivity start another screen, and the
		// stream id it hands over is read from that started intent.
		Robolectric.buildActivity(ScreenActivity.class,
				new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(film), "video/mp4")).setup();
		play(shadowOf(app).getNextStartedActivity().getStringExtra(IntentKeys.streamIdKey));

		router.selectRoute(new MediaRouter.RouteInfo("TV"));
		awaitDevicePlaying();
		assertArrayEquals("sunset".getBytes(StandardCharsets.UTF_8), get("http://127.0.0.1:19015/sunset.mp4", null, 200));
	}

	@Test
	public void theDeviceFollowsTheSessionUntilTheNotificationStopsCasting() throws Exception {
		// A remote video whose URL carries HTTP headers
		MediaStream movie = PlaybackServiceTest.stream("http://127.0.0.1:9/movie.mp4 http-referer=\"page\"", "Movie", 1);
		movie.setState(MediaStream.STATE_QUEUED);
		// A duration of 600000 ms puts the seek to 60000 ms inside the stream.
		movie.setDuration(600_000);
		// Saved to the library so that play() finds this stream, with its state and duration, by
		// its URL.
		StreamDatabase.saveStream(movie);
		play(movie.getUrl());
		router.selectRoute(new MediaRouter.RouteInfo("TV"));
		RemoteMediaClient device = awaitDevicePlaying();

		MediaControllerCompat.TransportControls controls = controller.getTransportControls();
		// The seek and the pause go through the session while casting, so both must reach the
		// device: paused there at 60000 ms.
		controls.seekTo(60_000);
		controls.pause();
		awaitState(controller, PlaybackStateCompat.STATE_PAUSED);
		assertEquals(MediaStatus.PLAYER_STATE_PAUSED, device.getPlayerState());
		assertEquals(60_000, device.getApproximateStreamPosition());

		// The notification offers "Stop casting" while a device is connected
		Notification shown = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1);
		// "Stop casting" is expected as the last action of the notification with id 1.
		Notification.Action stop = shown.actions[shown.actions.length - 1];
		assertEquals("Stop casting", stop.title.toString());
		// Delivers the action's saved intent to onStartCommand directly, as the system would when
		// the action is tapped.
		service.onStartCommand(shadowOf(stop.actionIntent).getSavedIntent(), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// After the stop, there is no cast session, no route name in the extras, and the device no
		// longer holds a media session.
		assertNull(CastContext.getSharedInstance(app).getSessionManager().getCurrentCastSession());
		assertNull(controller.getExtras().getString("mini_cast_connect"));
		assertFalse(device.hasMediaSession());
	}

	@Test
	public void aServiceStartedWhileCastingPlaysOnTheDevice() throws Exception {
		// A screen's cast button (CastContext) picks the route before the service exists
		CastContext.getSharedInstance(app);
		router.selectRoute(new MediaRouter.RouteInfo("TV"));
		play(PlaybackServiceTest.stream("http://127.0.0.1:9/radio.mp3", "Radio", 1).getUrl());
		awaitDevicePlaying();
	}

	// Replaces both fields on each call and returns only once the controller reports PLAYING.
	private void play(String id) throws Exception {
		service = Host.bindOwnServices();
		controller = new MediaControllerCompat(app, service.getMediaSession().getSessionToken());
		controller.getTransportControls().playFromMediaId(id, null);
		awaitState(controller, PlaybackStateCompat.STATE_PLAYING);
	}

	// Polls Host.waitFor with a limit of 10000 until a current cast session exists and its
	// RemoteMediaClient is playing, then returns that client.
	private RemoteMediaClient awaitDevicePlaying() throws Exception {
		Host.waitFor(() -> {
			CastSession session = CastContext.getSharedInstance(app).getSessionManager().getCurrentCastSession();
			// The session is checked for null first, because a route can be picked before its
			// session is up.
			return session != null && session.getRemoteMediaClient().isPlaying();
		}, 10000);
		return CastContext.getSharedInstance(app).getSessionManager().getCurrentCastSession().getRemoteMediaClient();
	}

	// Fails the test when the response code differs from status, before any body is read.
	private static byte[] get(String url, String range, int status) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Adds a Range header only when range is given, so a null range asks for the whole file.
		if (range != null) connection.setRequestProperty("Range", range);
		assertEquals(status, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads in 4096-byte chunks and stops once read returns 0 or -1; the bytes collected
			// are the whole body.
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			return out.toByteArray();
		}
	}
}
