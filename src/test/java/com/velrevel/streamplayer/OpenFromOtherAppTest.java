/*
 * Checks how a view intent from outside the app is routed and which player it opens. open()
 * resolves the intent through the package manager and builds the one matching activity. It expects
 * that activity to finish during setup after starting a player, then loads the stored stream by
 * the id in the started intent. stored() counts every MediaStream in the default Realm, which
 * shows that opening the same address twice reuses one row. Files is a content provider that gives
 * content URIs a display name and a MIME type.
 */
package com.velrevel.streamplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.velrevel.streamplayer.activities.AudioActivity;
import com.velrevel.streamplayer.activities.VideoActivity;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.player.services.PlaybackService;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 20: another app's ACTION_VIEW reaches ScreenActivity through the manifest; the stream is
 * stored once (found again by its address) and the video or audio player opens by type or MIME.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.RoutedSession.class, SessionRouting.RoutedController.class,
		SessionRouting.RoutedControls.class})
public class OpenFromOtherAppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** A file manager's provider: one row with the file's display name. */
	public static class Files extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Returns the same single DISPLAY_NAME row for any URI or projection, so "Holiday
		 * film.mp4" is the only name the app can read from it.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
			cursor.addRow(new Object[] {"Holiday film.mp4"});
			return cursor;
		}

		/**
		 * Reports video/mp4 for every URI, the same type the test's intent sets.
		 */
		public String getType(Uri uri) {
			return "video/mp4";
		}

		/**
		 * Writes are not supported: insert returns null, and delete and update report zero rows.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Sends the intent as Android does and returns the player it opened (class, stored stream). */
	private MediaStream open(Intent view, Class<? extends Activity> player) throws Exception {
		// Exactly one activity must accept the intent, which shows the manifest's filter matches
		// it.
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(view, 0);
		assertEquals(1, found.size());
		// Sets an explicit component on the intent, as Android does when it delivers a resolved
		// intent.
		view.setClassName(app, found.get(0).activityInfo.name);
		Activity screen = Robolectric.buildActivity(
				Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), view).setup().get();
		// The receiving screen must be finishing once setup ends, so it does not stay on screen
		// after handing the stream to the player.
		assertTrue(screen.isFinishing());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(player.getName(), started.getComponent().getClassName());
		// Reads the stream back from the store by the id in streamIdKey, so callers check what was
		// saved rather than what the intent carried.
		return StreamDatabase.findStream(started.getStringExtra(IntentKeys.streamIdKey), true);
	}

	// Counts all MediaStream rows in the default Realm; the tests check this count after repeated
	// opens.
	private static int stored() {
		return Realm.getDefaultInstance().where(MediaStream.class).findAll().size();
	}

	@Test
	public void aLinkIsStoredOnceAndPlaysAsVideoUnlessNamedAudio() throws Exception {
		Host.pointAt("http://127.0.0.1:9");
		String url = "http://127.0.0.1:9/live/show.mp4";
		MediaStream first = open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), VideoActivity.class);
		assertEquals(url, first.getDescription());
		// A link opened from outside is stored as a non-external stream whose description holds
		// the address.
		assertFalse(first.isExternal());
		// kept hidden: a draft, dropped at the next start
		assertEquals(MediaStream.DRAFT_ON, first.getKind());
		// Opening the same address again must give the same stored id, and the count of 1 shows no
		// second row was made.
		MediaStream again = open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), VideoActivity.class);
		assertEquals(first.getUrl(), again.getUrl());
		assertEquals(1, stored());

		// A sender that knows the app's extras names the stream and its type
		Intent audio = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/live/radio.mp3"))
				.putExtra(IntentKeys.streamTypeKey, "audio").putExtra(IntentKeys.streamNameKey, "Radio");
		// With streamTypeKey set to "audio" the .mp3 link opens AudioActivity; the name extra
		// becomes the external id and the state is STATE_ACTIVE.
		MediaStream radio = open(audio, AudioActivity.class);
		assertEquals(MediaStream.STATE_ACTIVE, radio.getState());
		assertEquals("Radio", radio.getExternalId());
		// A different address adds a second row.
		assertEquals(2, stored());
	}

	@Test
	public void filesAndContentUrisTakeTheirNames() throws Exception {
		Host.pointAt("http://127.0.0.1:9");
		File path = new File(app.getFilesDir(), "song.mp3");
		// An empty file is enough, because the checks below look only at its name and path.
		new FileOutputStream(path).close();
		Intent file = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(path), "audio/mpeg");
		MediaStream song = open(file, AudioActivity.class);
		// The file name becomes the external id, and the plain file path (not the file URI)
		// becomes the description.
		assertEquals("song.mp3", song.getExternalId());
		assertEquals(path.getPath(), song.getDescription());
		assertFalse(song.isExternal());
		open(file, AudioActivity.class);
		// Opening the same file a second time keeps a single stored row.
		assertEquals(1, stored());
		// the player plays the file itself (nothing is sent to extraction)
		PlaybackService service = Host.bindOwnServices();
		AudioPlayerTest.media("MediaDataSource", 60000); // Robolectric's name for any file read by the app
		Robolectric.buildActivity(AudioActivity.class, new Intent(app, AudioActivity.class)
				.putExtra(IntentKeys.streamIdKey, song.getUrl())).setup();
		// Playback must reach STATE_PLAYING, read through a new MediaControllerCompat on the
		// service's session token.
		PlaybackServiceTest.awaitState(new MediaControllerCompat(app, service.getMediaSession().getSessionToken()),
				PlaybackStateCompat.STATE_PLAYING);

		// Registers Files under the authority files.example, so the content URI below resolves to
		// it.
		Robolectric.setupContentProvider(Files.class, "files.example");
		Uri content = Uri.parse("content://files.example/document/42");
		MediaStream film = open(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "video/mp4"), VideoActivity.class);
		// The DISPLAY_NAME row from Files becomes the external id, and the whole content URI
		// string becomes the description.
		assertEquals("Holiday film.mp4", film.getExternalId());
		assertEquals(content.toString(), film.getDescription());
		assertFalse(film.isExternal());
		open(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "video/mp4"), VideoActivity.class);
		// Two distinct sources opened four times leave two rows.
		assertEquals(2, stored());
	}
}
