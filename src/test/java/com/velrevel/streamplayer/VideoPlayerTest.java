/*
 * Robolectric test that opens a video stream from NewMainActivity, follows the started Intent into
 * VideoActivity, and checks playback and the screen's lock, fullscreen and back handling. The
 * stream and its media are seeded through AudioPlayerTest helpers. Playback is watched from
 * outside the activity through a MediaControllerCompat on PlaybackService's session token.
 * surface() hands the player its surface before the first wait for STATE_PLAYING. Every
 * orientation change is set through qualifiers and followed by configurationChange(), so the
 * activity sees it.
 */
package com.velrevel.streamplayer;

import static com.velrevel.streamplayer.AudioPlayerTest.media;
import static com.velrevel.streamplayer.AudioPlayerTest.seed;
import static com.velrevel.streamplayer.AudioPlayerTest.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrevel.streamplayer.activities.NewMainActivity;
import com.velrevel.streamplayer.activities.VideoActivity;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.player.services.PlaybackService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Job 10: a tap on a video stream opens VideoActivity, which plays it into its video view; its
 * lock and fullscreen buttons, and back leaving fullscreen before the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.RoutedSession.class, SessionRouting.RoutedController.class,
		SessionRouting.RoutedControls.class})
public class VideoPlayerTest {

	@Test
	public void tapPlaysVideoLockAndFullscreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PlaybackService service = Host.bindOwnServices();
		Host.pointAt("http://127.0.0.1:9");
		media("http://127.0.0.1:9/film.mp4", 120000);
		seed("v1", "Film", "http://127.0.0.1:9/film.mp4", MediaStream.STATE_QUEUED, 1);

		Robolectric.buildActivity(NewMainActivity.class).setup();
		// Posting ACTION_OPEN with the stored stream on the default bus is how the main screen is
		// asked to open it.
		EventBus.getDefault().post(new ListItem(ListItem.ACTION_OPEN, StreamDatabase.findStream("v1", true)));
		// Robolectric records the started Intent without launching it, so the test builds
		// VideoActivity itself from that Intent.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
		VideoActivity video = controller.get();
		surface(video);
		MediaControllerCompat session = new MediaControllerCompat(app, service.getMediaSession().getSessionToken());
		// Polls for up to 5000 ms until the session reports STATE_PLAYING.
		Host.waitFor(() -> state(session) == PlaybackStateCompat.STATE_PLAYING, 5000);
		assertEquals("Film", ((TextView) video.findViewById(R.id.app_media_title)).getText().toString());

		// locked: the orientation held, the controls hidden, back ignored
		ImageView lock = video.findViewById(R.id.app_media_lock);
		View bottom = video.findViewById(R.id.app_media_bottom_box);
		View save = video.findViewById(R.id.app_media_save);
		// The first click locks: orientation SCREEN_ORIENTATION_LOCKED, the lock icon shown, the
		// bottom box GONE but save only INVISIBLE, and back ignored. The second click restores
		// visibility and SCREEN_ORIENTATION_UNSPECIFIED.
		lock.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, video.getRequestedOrientation());
		assertEquals(R.drawable.ic_lock_white_24dp, shadowOf(lock.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, bottom.getVisibility());
		assertEquals(View.INVISIBLE, save.getVisibility());
		video.onBackPressed();
		assertFalse(video.isFinishing());
		lock.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, video.getRequestedOrientation());
		assertEquals(View.VISIBLE, bottom.getVisibility());
		assertEquals(View.VISIBLE, save.getVisibility());

		// fullscreen: landscape and immersive
		video.findViewById(R.id.app_media_fullscreen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.getRequestedOrientation());
		assertTrue((video.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Only these three bits are compared, so other system UI flags on the decor view do not
		// affect the check.
		int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
		assertEquals(immersive, video.getWindow().getDecorView().getSystemUiVisibility() & immersive);
		// The activity's landscape request does not rotate anything here. The test switches the
		// qualifiers itself, replays the configuration change, and then checks that playback is
		// still running afterwards.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		Host.waitFor(() -> state(session) == PlaybackStateCompat.STATE_PLAYING, 5000);

		// back in landscape turns to portrait first, leaving fullscreen
		video.onBackPressed();
		assertFalse(video.isFinishing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, video.getRequestedOrientation());
		assertEquals(0, video.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		// Only once portrait is in effect does back finish the activity.
		video.onBackPressed();
		assertTrue(video.isFinishing());
	}

	/** The player draws into a surface in the video view; Android creates it once laid out. */
	static void surface(VideoActivity video) {
		// Takes video_view's first child as the SurfaceView. For every registered callback it
		// replays surfaceCreated and then surfaceChanged at 640x360, because Robolectric's fake
		// holder only stores callbacks and never calls them.
		SurfaceView surface = (SurfaceView) ((FrameLayout) video.findViewById(R.id.video_view)).getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
			callback.surfaceChanged(surface.getHolder(), 0, 640, 360);
		}
	}
}
