/*
 * Drives the list screens and the full players together under Robolectric. Each test saves a
 * stream to StreamDatabase, opens it by posting a ListItem on the EventBus, and plays it in
 * AudioActivity or VideoActivity. It then brings the home screen back and checks the compact card.
 * Playback state is always read from the media session of the PlaybackService bound in setUp.
 * Lifecycles are moved by hand with pause, stop, restart, start and resume, so only one screen is
 * in front at a time. Started intents are taken from the shadow application in the order they were
 * started.
 */
package com.velrevel.streamplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.SwipeDismissBehavior;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrevel.streamplayer.activities.AudioActivity;
import com.velrevel.streamplayer.activities.LibraryPlaceholderActivity;
import com.velrevel.streamplayer.activities.NewMainActivity;
import com.velrevel.streamplayer.activities.VideoActivity;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.player.services.PlaybackService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 12: the mini player (CompactBaseActivity) on the list screens: a stream played in the full
 * player shows on the card with its title, the card's button pauses and plays it, a tap on the
 * card opens the full player again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.RoutedSession.class, SessionRouting.RoutedController.class,
		SessionRouting.RoutedControls.class})
public class MiniPlayerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	// Set in setUp from Host.bindOwnServices; state() reads the playback state from this service's
	// media session.
	private PlaybackService service;

	@Before
	public void setUp() throws Exception {
		// Runs first in setUp, before the services are bound and before Host is pointed at the
		// base address that the test URLs below share.
		Host.freshEventBus();
		service = Host.bindOwnServices();
		Host.pointAt("http://127.0.0.1:9");
	}

	@Test
	public void theCardFollowsThePlayingStream() throws Exception {
		String url = "http://127.0.0.1:9/one.mp3";
		// Prepared through AudioPlayerTest.live before the stream is saved, so the player has
		// media at this URL when AudioActivity starts it.
		AudioPlayerTest.live(url);
		// The stream's id goes in through setUrl and its address through setDescription; "s1" is
		// the id later passed to findStream and expected in the streamIdKey extra.
		MediaStream stream = new MediaStream();
		stream.setUrl("s1");
		stream.setExternalId("Radio One");
		stream.setDescription(url);
		stream.setState(MediaStream.STATE_ACTIVE);
		StreamDatabase.saveStream(stream);

		ActivityController<NewMainActivity> home = Robolectric.buildActivity(NewMainActivity.class).setup();
		View audioCard = home.get().findViewById(R.id.audio_controls_container_layout);
		// Before anything has played, the audio card is expected to stay hidden.
		Host.waitFor(() -> audioCard.getVisibility() == View.GONE, 5000);

		// the stream is tapped and played in the full player, then the user comes back
		EventBus.getDefault().post(new ListItem(ListItem.ACTION_OPEN, StreamDatabase.findStream("s1", true)));
		// Takes the intent that the ACTION_OPEN post made the home screen start, and reuses it to
		// build the player so the player gets the same extras.
		Intent player = shadowOf(app).getNextStartedActivity();
		// Home is paused and stopped before the player is set up, the way Android treats a screen
		// that goes behind; restart, start and resume bring it back afterwards.
		home.pause().stop();
		ActivityController<AudioActivity> audio = Robolectric.buildActivity(AudioActivity.class, player).setup();
		// Playback is confirmed on the service's session before leaving the player, so the card
		// has a playing stream to show.
		Host.waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING, 10000);
		audio.pause().stop();
		home.restart().start().resume();

		TextView title = home.get().findViewById(R.id.title);
		// The card must be visible and show "Radio One", which came from setExternalId, not from
		// the id or the URL.
		Host.waitFor(() -> audioCard.getVisibility() == View.VISIBLE && "Radio One".equals(title.getText().toString()), 10000);
		// An audio stream leaves the video card hidden, so only one card shows.
		assertEquals(View.GONE, home.get().findViewById(R.id.video_controls_container_layout).getVisibility());
		ImageButton button = home.get().findViewById(R.id.play_pause);
		// getCreatedFromResId names the drawable resource the button shows; the pause icon means
		// the card sees the stream as playing.
		assertEquals(R.drawable.ic_pause_circle_filled_white_36dp, shadowOf(button.getDrawable()).getCreatedFromResId());

		// pause and play again from the card
		button.performClick();
		// The session state and the button icon are waited on separately; both must change before
		// the second click.
		Host.waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED, 5000);
		Host.waitFor(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.ic_play_circle_filled_white_36dp, 5000);
		button.performClick();
		// The second click returns to playing, so the one button toggles between pause and play.
		Host.waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING, 5000);

		// a tap on the card opens the full player of the stream
		home.get().findViewById(R.id.audio_controls_container).performClick();
		// The intent must name AudioActivity and carry "s1" in streamIdKey, which is how the full
		// player finds the stream again.
		Intent again = shadowOf(app).getNextStartedActivity();
		assertEquals(AudioActivity.class.getName(), again.getComponent().getClassName());
		assertEquals("s1", again.getStringExtra(IntentKeys.streamIdKey));

		// the other list screens show the same card
		home.pause().stop();
		// A different list screen, opened with the extra "what" set to ListItem.MODE_700, must
		// show the same card and title without having started playback itself.
		ActivityController<LibraryPlaceholderActivity> all = Robolectric.buildActivity(LibraryPlaceholderActivity.class,
				new Intent(app, LibraryPlaceholderActivity.class).putExtra("what", ListItem.MODE_700)).setup();
		TextView listTitle = all.get().findViewById(R.id.title);
		Host.waitFor(() -> all.get().findViewById(R.id.audio_controls_container_layout).getVisibility() == View.VISIBLE
				&& "Radio One".equals(listTitle.getText().toString()), 10000);
	}

	@Test
	public void aVideoShowsOnItsCardAndSwipingTheCardAwayStopsIt() throws Exception {
		String url = "http://127.0.0.1:9/film.mp4";
		// ShadowMediaPlayer is given media info for this URL: 120000 ms long, with a preparation
		// delay of 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(120000, 0));
		MediaStream stream = new MediaStream();
		stream.setUrl("v1");
		stream.setExternalId("Film");
		stream.setDescription(url);
		// Saved as STATE_QUEUED rather than STATE_ACTIVE; opening it still leads to VideoActivity,
		// as the intent checks below confirm.
		stream.setState(MediaStream.STATE_QUEUED);
		StreamDatabase.saveStream(stream);

		ActivityController<NewMainActivity> home = Robolectric.buildActivity(NewMainActivity.class).setup();
		EventBus.getDefault().post(new ListItem(ListItem.ACTION_OPEN, StreamDatabase.findStream("v1", true)));
		Intent player = shadowOf(app).getNextStartedActivity();
		home.pause().stop();
		ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, player).setup();
		// the surface the video is drawn on comes up
		SurfaceView surface = (SurfaceView) ((FrameLayout) video.get().findViewById(R.id.video_view)).getChildAt(0);
		// The first child of the video view is cast to a SurfaceView, and each callback registered
		// on the holder Robolectric gives it is told that the surface was created and then changed
		// to 640 by 360, so the player can draw.
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(surface.getHolder());
			cb.surfaceChanged(surface.getHolder(), 0, 640, 360);
		}
		Host.waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING, 10000);
		video.pause().stop();
		home.restart().start().resume();

		View videoCard = home.get().findViewById(R.id.video_controls_container_layout);
		Host.waitFor(() -> videoCard.getVisibility() == View.VISIBLE, 10000);
		assertEquals(View.GONE, home.get().findViewById(R.id.audio_controls_container_layout).getVisibility());
		// A tap on the video card must open VideoActivity with "v1" in streamIdKey.
		home.get().findViewById(R.id.video_controls_container).performClick();
		Intent again = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), again.getComponent().getClassName());
		assertEquals("v1", again.getStringExtra(IntentKeys.streamIdKey));

		// swiped away: the card goes and the video stops
		View card = home.get().findViewById(R.id.video_controls_container);
		// The swipe behaviour comes from the card's CoordinatorLayout params; its private field
		// "listener" is read through ReflectionHelpers and onDismiss is called directly instead of
		// dragging the card.
		SwipeDismissBehavior<?> swipe = (SwipeDismissBehavior<?>) ((CoordinatorLayout.LayoutParams) card.getLayoutParams()).getBehavior();
		((SwipeDismissBehavior.OnDismissListener) ReflectionHelpers.getField(swipe, "listener")).onDismiss(card);
		// Dismissing must stop playback as well as hide the card: the session reaches
		// STATE_STOPPED and the video card is GONE.
		Host.waitFor(() -> state() == PlaybackStateCompat.STATE_STOPPED, 5000);
		assertEquals(View.GONE, videoCard.getVisibility());
	}

	// Returns -1 when the session has no playback state yet; that value matches no
	// PlaybackStateCompat state, so a wait for a real state keeps waiting.
	private int state() {
		PlaybackStateCompat state = service.getMediaSession().getController().getPlaybackState();
		return state == null ? -1 : state.getState();
	}
}
