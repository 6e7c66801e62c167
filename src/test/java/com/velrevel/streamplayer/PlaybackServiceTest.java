/*
 * Drives a bound PlaybackService only through a MediaControllerCompat on its session token, in the
 * same way the player screens do, and then checks what the session, the notification manager and
 * the service's Robolectric shadow report. Before each test, setUp makes every data source open as
 * ten minutes of media, binds the service, connects the controller and saves three streams. Each
 * test sends transport commands, media-button intents or broadcasts. Because the commands take
 * effect asynchronously, each test then waits in awaitState until the controller shows the
 * expected state. The static helpers at the end are shared with the other player tests.
 */
package com.velrevel.streamplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.extras.json.StreamInfo;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.player.services.PlaybackService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 23: the playback service as its clients drive it. A MediaControllerCompat on the service's
 * session (as the player screens use it) plays, pauses, seeks, skips and stops through
 * PlaybackManager; the notification (id 1) is up while playing and gone after a stop; media
 * buttons reach the session through MediaButtonReceiver and the service; the service stops itself
 * half a minute after playback ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.RoutedSession.class, SessionRouting.RoutedController.class,
		SessionRouting.RoutedControls.class})
public class PlaybackServiceTest {

	private Application app;
	private PlaybackService service;
	private MediaControllerCompat controller;
	private MediaControllerCompat.TransportControls controls;
	// Each of these holds a stream's generated UUID id, which is its media id, and not its
	// address; the address is kept in the description.
	private String a, b, c;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Set before the service is bound, so every stream opened during the test gets this media
		// info unless a test replaces the provider.
		playerPlays(600_000);
		service = Host.bindOwnServices();
		// The controller's commands reach the service through the routed session shadows that
		// @Config installs.
		controller = new MediaControllerCompat(app, service.getMediaSession().getSessionToken());
		controls = controller.getTransportControls();
		// One queue of audio streams, newest first: C, B, A
		a = stream("http://127.0.0.1:9/a.mp3", "A", 1).getUrl();
		b = stream("http://127.0.0.1:9/b.mp3", "B", 2).getUrl();
		c = stream("http://127.0.0.1:9/c.mp3", "C", 3).getUrl();
	}

	@Test
	public void sessionCommandsDrivePlaybackAndTheNotification() throws Exception {
		// Starting on B, the middle stream, gives both next and previous somewhere to go.
		controls.playFromMediaId(b, null);
		awaitState(controller, PlaybackStateCompat.STATE_PLAYING);
		assertEquals("B", title());
		// Id 1 is also the id that notification() reads back from the notification manager.
		assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
		assertNotNull(notification());

		controls.seekTo(30_000);
		// The seek has to be handled before the pause, so that the paused position reads exactly
		// 30000.
		idle();
		controls.pause();
		awaitState(controller, PlaybackStateCompat.STATE_PAUSED);
		assertEquals(30_000, controller.getPlaybackState().getPosition());
		assertNotNull("a pause keeps the notification", notification());
		controls.play();
		awaitState(controller, PlaybackStateCompat.STATE_PLAYING);

		// Next goes to the older stream and stays on the last one; previous stops at the first
		controls.skipToNext();
		// The first next goes from B to A, and the second stays on A because A is the oldest.
		controls.skipToNext();
		idle();
		assertEquals("A", title());
		controls.skipToPrevious();
		controls.skipToPrevious();
		// From A, these go to B and then C, and the third stays on C.
		controls.skipToPrevious();
		awaitState(controller, PlaybackStateCompat.STATE_PLAYING);
		assertEquals("C", title());

		controls.stop();
		awaitState(controller, PlaybackStateCompat.STATE_STOPPED);
		assertNull(notification());
		// A stop must both cancel the notification and leave the foreground; a pause does neither.
		assertTrue(shadowOf(service).isForegroundStopped());
		// From stopped, play starts the stream again
		controls.play();
		awaitState(controller, PlaybackStateCompat.STATE_PLAYING);
		assertEquals("C", title());
	}

	@Test
	public void mediaButtonsReachTheSession() throws Exception {
		controls.playFromMediaId(b, null);
		awaitState(controller, PlaybackStateCompat.STATE_PLAYING);
		// The notification's buttons: previous, pause, next
		Notification shown = notification();
		assertEquals("Pause", shown.actions[1].title.toString());
		// Action 1 is the middle button. Its pending intent's saved intent is passed straight to
		// onStartCommand, as the system would deliver it.
		service.onStartCommand(shadowOf(shown.actions[1].actionIntent).getSavedIntent(), 0, 1);
		awaitState(controller, PlaybackStateCompat.STATE_PAUSED);

		// A headset's buttons arrive as MEDIA_BUTTON broadcasts
		press(KeyEvent.KEYCODE_MEDIA_PLAY);
		awaitState(controller, PlaybackStateCompat.STATE_PLAYING);
		// From B, next leads to A, as it does with the session command.
		press(KeyEvent.KEYCODE_MEDIA_NEXT);
		idle();
		assertEquals("A", title());
		press(KeyEvent.KEYCODE_MEDIA_PAUSE);
		awaitState(controller, PlaybackStateCompat.STATE_PAUSED);
	}

	@Test
	public void stopsItselfHalfAMinuteAfterPlaybackEnds() throws Exception {
		controls.playFromMediaId(b, null);
		awaitState(controller, PlaybackStateCompat.STATE_PLAYING);
		// Hands any queued startService intents to the service before the clock is advanced.
		deliverStartedServices(app, service);
		// Thirty-one seconds of playing are more than the half minute, so the delay must count
		// only after playback ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertFalse("playing keeps the service", shadowOf(service).isStoppedBySelf());

		controls.stop();
		awaitState(controller, PlaybackStateCompat.STATE_STOPPED);
		// After 29 s the service is still running; after 2 s more (31 in all) it has stopped
		// itself, so the limit lies between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertFalse(shadowOf(service).isStoppedBySelf());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void aStreamThatCannotBeOpenedEndsInErrorWithoutNotification() throws Exception {
		// The exception is keyed by A's address, which is its description, because the player
		// opens that address and not the media id.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:9/a.mp3"), new IOException("gone"));
		controls.playFromMediaId(b, null);
		awaitState(controller, PlaybackStateCompat.STATE_PLAYING);
		// B plays first, so this checks that a failing switch also removes the notification that
		// playing B put up.
		controls.playFromMediaId(a, null);
		awaitState(controller, PlaybackStateCompat.STATE_ERROR);
		assertNull(notification());
	}

	@Test
	public void eachStreamMayFallBackToTheOtherPlayerOnce() throws Exception {
		// A opens on neither player; C fails on the first and opens on the other
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:9/a.mp3"), new IOException("gone"));
		int[] tries = {0};
		// Replaces the provider from setUp. The first lookup of C's address returns null, so that
		// open fails; each later lookup succeeds. tries ends at 2 only if C is tried exactly once
		// more, on the other player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			if (source.equals(DataSource.toDataSource("http://127.0.0.1:9/c.mp3")) && tries[0]++ == 0) return null;
			return new ShadowMediaPlayer.MediaInfo(600_000, 0);
		});
		controls.playFromMediaId(a, null);
		awaitState(controller, PlaybackStateCompat.STATE_ERROR);
		controls.playFromMediaId(c, null);
		awaitState(controller, PlaybackStateCompat.STATE_PLAYING);
		assertEquals(2, tries[0]);
	}

	@Test
	public void unpluggingHeadphonesPausesAlsoAfterAResume() throws Exception {
		controls.playFromMediaId(b, null);
		awaitState(controller, PlaybackStateCompat.STATE_PLAYING);
		controls.pause();
		awaitState(controller, PlaybackStateCompat.STATE_PAUSED);
		controls.play();
		awaitState(controller, PlaybackStateCompat.STATE_PLAYING);
		// Sent only after a pause and a resume, so the receiver must be listening again once
		// playback resumes.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		awaitState(controller, PlaybackStateCompat.STATE_PAUSED);
	}

	@Test
	public void streamInfoBeforeAnyMetadataIsShown() {
		// Sent before anything has played, so the display description must appear without any
		// earlier metadata.
		service.onIcyMetadataChanged(new StreamInfo("Artist - Song", null, "http://127.0.0.1:9/b.mp3", false));
		idle();
		assertEquals("Artist - Song", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION));
	}

	@Test
	public void aDestroyedServiceNoLongerPollsTheStreamTitle() throws Exception {
		AtomicInteger polls = new AtomicInteger();
		// Port 0 takes a free port. Sending -1 as the length answers with headers and no body, and
		// each request adds one to polls.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			polls.incrementAndGet();
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			// A duration of -1 makes the stream live.
			playerPlays(-1);
			// An age of 4 puts this stream ahead of A, B and C.
			String live = stream("http://127.0.0.1:" + server.getAddress().getPort() + "/live.mp3", "Live", 4).getUrl();
			controls.playFromMediaId(live, null);
			awaitState(controller, PlaybackStateCompat.STATE_PLAYING);
			// the title is polled every 5 seconds while the stream plays
			Host.waitFor(() -> polls.get() > 0, 10000);
			service.onDestroy();
			// Taken after onDestroy returns, so it includes any poll that was already under way.
			int seen = polls.get();
			// Real time, because the polls go to a real server on another thread. 7 s is longer
			// than one 5-second interval, so a poll still scheduled would be counted.
			Thread.sleep(7000);
			assertEquals(seen, polls.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void playingAnExtractedStreamCountsTheMinutesSinceItsExtraction() throws Exception {
		MediaStream page = stream("http://127.0.0.1:9/page.html", "Page", 4);
		page.setExternal(true);
		page.setFormatId("http://127.0.0.1:9/page.mp4");
		// Extracted 10.5 minutes ago, so whole minutes give 10: 630000 ms divided by 60000 is 10,
		// remainder 30000.
		page.setExtractedAt(new Date(System.currentTimeMillis() - 10 * 60_000 - 30_000));
		// Saved again so that the external flag, the format id and the extraction time are stored.
		StreamDatabase.saveStream(page);
		controls.playFromMediaId(page.getUrl(), null);
		awaitState(controller, PlaybackStateCompat.STATE_PLAYING);
		assertEquals(10, StreamDatabase.findStream(page.getUrl(), true).getPlayCounter());
	}

	private void press(int keyCode) {
		new MediaButtonReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
		// MediaButtonReceiver turns the key into a startService intent, and the service only gets
		// it here.
		deliverStartedServices(app, service);
	}

	private String title() {
		return controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
	}

	private Notification notification() {
		return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Helpers the other player tests share

	/** Android hands each startService intent to the running service's onStartCommand. */
	static void deliverStartedServices(Application app, PlaybackService service) {
		// getNextStartedService removes each intent it returns, so each intent is delivered once
		// and the loop ends when the queue is empty.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			service.onStartCommand(started, 0, 1);
		}
	}

	/** Media of this many ms (-1: live) that opens at once and plays until the test ends. */
	static void playerPlays(int duration) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// The second argument is the preparation delay; 0 lets prepare finish at once.
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 0);
			// A no-op event scheduled a day (86,400,000 ms) into the media.
			info.scheduleEventAtOffset(86_400_000, (player, shadow) -> { });
			return info;
		});
	}

	static void awaitState(MediaControllerCompat controller, int state) throws Exception {
		// The state is null until the session has published one, hence the check for null before
		// reading it. The wait gives up after 10 s.
		Host.waitFor(() -> controller.getPlaybackState() != null && controller.getPlaybackState().getState() == state, 10000);
	}

	/** An audio stream of the library at this address, as the form saves one (its id a UUID). */
	static MediaStream stream(String url, String name, int age) {
		MediaStream stream = new MediaStream();
		// The random UUID is the id that other tests pass to playFromMediaId.
		stream.setUrl(UUID.randomUUID().toString());
		stream.setExternalId(name);
		// The address goes into the description, which is where the exceptions and media info are
		// keyed.
		stream.setDescription(url);
		stream.setState(MediaStream.STATE_ACTIVE);
		// The age becomes updatedAt, counted in seconds after the epoch, so a higher age means a
		// newer stream.
		stream.setUpdatedAt(new Date(age * 1000L));
		StreamDatabase.saveStream(stream);
		return stream;
	}
}
