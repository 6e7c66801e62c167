/*
 * Checks the screen that lists one playlist's streams: rows open the right player, and the action
 * mode sets the kind, edits, deletes and selects all. Each test seeds streams with
 * SelectedStreamsTest's helpers and links them to a playlist with playlist(). It then opens
 * ImportActivity with the playlist's id and drives rows, the action mode and the options menu.
 * Results are read back from Realm, from the started-activity queue and from the screen's
 * messages.
 */
package com.velrevel.streamplayer;

import static com.velrevel.streamplayer.SelectedStreamsTest.answer;
import static com.velrevel.streamplayer.SelectedStreamsTest.click;
import static com.velrevel.streamplayer.SelectedStreamsTest.idle;
import static com.velrevel.streamplayer.SelectedStreamsTest.mode;
import static com.velrevel.streamplayer.SelectedStreamsTest.row;
import static com.velrevel.streamplayer.SelectedStreamsTest.seed;
import static com.velrevel.streamplayer.SelectedStreamsTest.select;
import static com.velrevel.streamplayer.SelectedStreamsTest.shows;
import static com.velrevel.streamplayer.SelectedStreamsTest.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import com.velrevel.streamplayer.activities.AudioActivity;
import com.velrevel.streamplayer.activities.FormActivity;
import com.velrevel.streamplayer.activities.ImportActivity;
import com.velrevel.streamplayer.activities.VideoActivity;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.model.SourceStream;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 7: a playlist's streams (ImportActivity, opened from the playlist list with its id): open,
 * edit, set video or audio, delete, select all, add.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistStreamsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		Host.freshEventBus();
		// Services are bound before any screen opens.
		Host.bindOwnServices();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void aPlaylistsStreams() throws Exception {
		seed("a", "Alpha", MediaStream.STATE_ACTIVE);
		// STATE_ACTIVE streams open in the audio player and STATE_QUEUED ones in the video player,
		// which is what the row taps below check.
		seed("v", "Vid", MediaStream.STATE_QUEUED);
		playlist("mix", "Mix", "a", "v");
		AppCompatActivity screen = open("mix");
		assertEquals("Mix", screen.getSupportActionBar().getTitle());

		// open: audio to the audio player, video to the video player
		row(screen, "Alpha").performClick();
		idle();
		assertOpened(AudioActivity.class, IntentKeys.streamIdKey, "a");
		row(screen, "Vid").performClick();
		idle();
		assertOpened(VideoActivity.class, IntentKeys.streamIdKey, "v");

		// set video / set audio on the selected one only
		select(screen, "Alpha");
		// The action mode's title is the number of selected streams.
		assertEquals("1", mode(screen).getTitle());
		click(screen, R.id.action_import_set_video);
		assertEquals(MediaStream.STATE_QUEUED, stream("a").getState());
		click(screen, R.id.action_import_set_audio);
		assertEquals(MediaStream.STATE_ACTIVE, stream("a").getState());
		assertEquals(MediaStream.STATE_QUEUED, stream("v").getState());

		// edit: the form for the selected stream; the mode ends
		click(screen, R.id.action_edit);
		// The form gets the stream's id under the key "id"; ending the mode clears the selection.
		assertOpened(FormActivity.class, "id", "a");
		assertNull(mode(screen));
		assertFalse(stream("a").isSelected());

		// select all, then delete them
		shadowOf(screen).clickMenuItem(R.id.action_select_all);
		// The mode starts asynchronously after select all, so the test waits for it.
		Host.waitFor(() -> mode(screen) != null, 5000);
		assertTrue(stream("a").isSelected() && stream("v").isSelected());
		click(screen, R.id.action_import_delete);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(stream("a"));
		assertNull(stream("v"));
		// Two deletions are reported as a count; a single one is reported by its name, as the
		// second test shows.
		assertTrue(shows(screen, "2 items deleted"));
		assertNull(mode(screen));

		// add: the form, linked to this playlist
		shadowOf(screen).clickMenuItem(R.id.action_add_stream);
		assertOpened(FormActivity.class, IntentKeys.playlistIdKey, "mix");
	}

	@Test
	public void onlyThisPlaylistsOwnStreams() throws Exception {
		seed("a", "Alpha", MediaStream.STATE_ACTIVE);
		seed("b", "Beta", MediaStream.STATE_ACTIVE);
		seed("o", "Other", MediaStream.STATE_ACTIVE);
		seed("x", "Extracted", MediaStream.STATE_ACTIVE);
		playlist("mix", "Mix", "a", "b", "x");
		playlist("else", "Else", "o");
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		// Marked external after linking and in its own transaction. The count below shows the row
		// is still listed.
		stream("x").setExternal(true);
		realm.commitTransaction();
		AppCompatActivity screen = open("mix");
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
		// a, b and x belong to this playlist; o is linked only to the other playlist and is not
		// listed.
		assertEquals(3, list.getAdapter().getItemCount());

		// select all takes this playlist's listed streams only; a second time clears them
		shadowOf(screen).clickMenuItem(R.id.action_select_all);
		Host.waitFor(() -> mode(screen) != null, 5000);
		assertTrue(stream("a").isSelected() && stream("b").isSelected() && stream("x").isSelected());
		assertFalse(stream("o").isSelected());
		shadowOf(screen).clickMenuItem(R.id.action_select_all);
		Host.waitFor(() -> mode(screen) == null, 5000);
		assertFalse(stream("a").isSelected());

		// with two selected the edit item hides; a tap on a row then selects rather than opens
		select(screen, "Alpha");
		// With Alpha already selected, this tap adds Beta instead of opening it, so no activity
		// starts.
		row(screen, "Beta").performClick();
		idle();
		assertTrue(stream("b").isSelected());
		assertFalse(mode(screen).getMenu().findItem(R.id.action_edit).isVisible());
		assertNull(shadowOf(app).getNextStartedActivity());

		// back clears the selection and stays
		screen.onBackPressed();
		idle();
		assertFalse(stream("a").isSelected() || stream("b").isSelected());
		// Back with a selection only clears it; the screen does not finish.
		assertFalse(screen.isFinishing());

		// deleting one names it
		select(screen, "Beta");
		click(screen, R.id.action_import_delete);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(stream("b"));
		assertNotNull(stream("a"));
		assertTrue(shows(screen, "Beta deleted"));
	}

	/** A playlist (SourceStream) holding the given streams. */
	static void playlist(String id, String name, String... streams) {
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		// Finding first lets the same id be set up twice; the second call renames the playlist and
		// adds more links.
		SourceStream list = realm.where(SourceStream.class).equalTo("id", id).findFirst();
		if (list == null) list = realm.createObject(SourceStream.class, id);
		list.setName(name);
		for (String s : streams) {
			MediaStream stream = stream(s);
			// Ids with no saved stream are skipped instead of failing; everything runs in one
			// transaction.
			if (stream != null) stream.getSourceStreams().add(list);
		}
		realm.commitTransaction();
	}

	private AppCompatActivity open(String playlistId) {
		Intent intent = new Intent(app, ImportActivity.class).putExtra(IntentKeys.playlistIdKey, playlistId);
		AppCompatActivity activity = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
		// Lets the list load its rows before the test reads them.
		idle();
		return activity;
	}

	private void assertOpened(Class<?> screen, String key, String value) {
		// Each call takes the next started intent off the queue, so checks must follow the order
		// in which activities were started.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		assertEquals(value, started.getStringExtra(key));
	}
}
