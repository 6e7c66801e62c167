/*
 * Robolectric tests that drive FormActivity through its views: each test builds the activity from
 * an Intent with form(), types into the EditTexts, clicks save and then reads Realm's default
 * instance to see which row was written. The Intent's extras choose the mode.
 * IntentKeys.playlistIdKey gives a new stream tied to that playlist, "id" edits an existing row,
 * and no extra gives a plain new form. An extraction result reaches an open form as a ListItem
 * posted on the default EventBus. form() and save() both end with idle() before the caller
 * asserts.
 */
package com.velrevel.streamplayer;

import static com.velrevel.streamplayer.SelectedStreamsTest.idle;
import static com.velrevel.streamplayer.SelectedStreamsTest.seed;
import static com.velrevel.streamplayer.SelectedStreamsTest.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.velrevel.streamplayer.activities.FormActivity;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.Settings;
import com.velrevel.streamplayer.model.MediaStream;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 8: adding and editing a stream on the form, and the form's checks. */
@RunWith(RobolectricTestRunner.class)
public class StreamFormTest {

	@Before
	public void setUp() throws Exception {
		Host.freshEventBus();
		Host.bindOwnServices();
	}

	@Test
	public void addThenEditAStream() throws Exception {
		// Creates playlist "mix" first, because the Intent names it and the saved stream is later
		// expected to list it as its first source stream.
		PlaylistStreamsTest.playlist("mix", "Mix");
		// new, from a playlist's "add"
		FormActivity form = form(new Intent().putExtra(IntentKeys.playlistIdKey, "mix"));
		// The title tells which mode the Intent chose: form_title for a new stream here, and
		// form_title_edit for an edit below.
		assertEquals(form.getString(R.string.form_title), form.getSupportActionBar().getTitle());
		type(form, R.id.input_name, "Radio One");
		type(form, R.id.input_url, "http://127.0.0.1:9/one.mp3");
		save(form);
		// A valid save finishes the activity, so this is checked before Realm is read.
		assertTrue(form.isFinishing());
		RealmResults<MediaStream> all = Realm.getDefaultInstance().where(MediaStream.class).findAll();
		// Exactly one row shows that the save inserted a single MediaStream.
		assertEquals(1, all.size());
		MediaStream saved = all.first();
		// As these asserts pin down, the name field lands in externalId and the URL field in
		// description. getUrl() is what the edit step passes as the "id" extra.
		assertEquals("Radio One", saved.getExternalId());
		assertEquals("http://127.0.0.1:9/one.mp3", saved.getDescription());
		// A stream saved from the form starts in STATE_ACTIVE; after the edit below it is expected
		// in STATE_QUEUED.
		assertEquals(MediaStream.STATE_ACTIVE, saved.getState());
		assertEquals("mix", saved.getSourceStreams().get(0).getId());
		assertFalse(saved.isExternal());

		// edit it by id: the fields come filled, the same row changes
		FormActivity edit = form(new Intent().putExtra("id", saved.getUrl()));
		assertEquals(edit.getString(R.string.form_title_edit), edit.getSupportActionBar().getTitle());
		assertEquals("Radio One", text(edit, R.id.input_name));
		assertEquals("http://127.0.0.1:9/one.mp3", text(edit, R.id.input_url));
		type(edit, R.id.input_name, "Radio Two");
		// Toggles the audio/video switch before saving; the last assert expects the edited row in
		// STATE_QUEUED.
		edit.findViewById(R.id.switch_audio_video).performClick();
		save(edit);
		assertTrue(edit.isFinishing());
		// Still one row, so the edit changed the existing row instead of adding another.
		assertEquals(1, Realm.getDefaultInstance().where(MediaStream.class).findAll().size());
		assertEquals("Radio Two", stream(saved.getUrl()).getExternalId());
		assertEquals(MediaStream.STATE_QUEUED, stream(saved.getUrl()).getState());
	}

	@Test
	public void theFormsChecks() throws Exception {
		// Turns on Settings.ytdlEnabledKey before the form is built; with it on, the stream-query
		// check is expected to be visible. commit() writes synchronously, so the activity reads
		// the new value.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(Settings.ytdlEnabledKey, true).commit();
		FormActivity form = form(new Intent());
		CheckedTextView query = (CheckedTextView) form.findViewById(R.id.check_stream_query);
		assertEquals(View.VISIBLE, query.getVisibility());

		// An empty form flags the name first. Only once a name is typed does the URL error appear,
		// and the form stays open throughout.
		save(form);
		assertEquals(form.getString(R.string.form_err_msg_name), error(form, R.id.input_name_wrap));
		type(form, R.id.input_name, "Radio");
		save(form);
		assertEquals(form.getString(R.string.form_err_msg_url), error(form, R.id.input_url_wrap));
		assertFalse(form.isFinishing());

		// "stream query" refuses what cannot be extracted: a non-web scheme, a YouTube link
		for (String url : new String[] {"rtmp://127.0.0.1/live/x", "https://www.youtube.com/watch?v=abc"}) {
			// For each refused URL, the check must stay unticked, the URL field must show
			// form_err_msg_url_extract, and no fragment tagged fragment_media may be added.
			type(form, R.id.input_url, url);
			query.performClick();
			idle();
			assertFalse(url, query.isChecked());
			assertEquals(form.getString(R.string.form_err_msg_url_extract), error(form, R.id.input_url_wrap));
			assertNull(form.getSupportFragmentManager().findFragmentByTag("fragment_media"));
		}
		// None of the refused clicks or failed saves wrote a row.
		assertEquals(0, Realm.getDefaultInstance().where(MediaStream.class).findAll().size());

		// a web page is handed to the extract dialog
		type(form, R.id.input_url, "http://127.0.0.1:9/page.html");
		// An http page address passes: the check ticks and fragment_media is added.
		query.performClick();
		idle();
		assertTrue(query.isChecked());
		assertNotNull(form.getSupportFragmentManager().findFragmentByTag("fragment_media"));
	}

	@Test
	public void extractedResultLocalFilesAndLockedUrls() throws Exception {
		// the extract dialog's result fills the form and is saved as a new external stream
		FormActivity form = form(new Intent());
		// Builds the result an extraction would post: the title in externalId, the page in
		// description, the media link in formatId, marked external and queued.
		MediaStream found = new MediaStream();
		found.setExternalId("Page title");
		found.setDescription("http://127.0.0.1:9/page.html");
		found.setFormatId("http://127.0.0.1:9/media.mp4");
		found.setExternal(true);
		found.setState(MediaStream.STATE_QUEUED);
		// MODE_303 with this stream fills the name and URL fields from its externalId and
		// description.
		EventBus.getDefault().post(new ListItem(ListItem.MODE_303, found));
		idle();
		assertEquals("Page title", text(form, R.id.input_name));
		assertEquals("http://127.0.0.1:9/page.html", text(form, R.id.input_url));
		save(form);
		// The row is looked up by its "url" field equal to the page address. It keeps the external
		// flag and formatId from the posted result.
		MediaStream saved = Realm.getDefaultInstance().where(MediaStream.class).equalTo("url", "http://127.0.0.1:9/page.html").findFirst();
		assertNotNull(saved.getUrl());
		assertTrue(saved.isExternal());
		assertEquals("http://127.0.0.1:9/media.mp4", saved.getFormatId());

		// a path on the device is local media, not a draft
		File file = File.createTempFile("song", ".mp3");
		FormActivity local = form(new Intent());
		type(local, R.id.input_name, "Song");
		type(local, R.id.input_url, file.getPath());
		save(local);
		MediaStream song = Realm.getDefaultInstance().where(MediaStream.class).equalTo("url", file.getPath()).findFirst();
		assertTrue(song.isLocalMedia());
		assertFalse(song.isDraft());

		// a cached stream's URL cannot be changed on the form
		seed("c", "Cached", MediaStream.STATE_CACHED);
		FormActivity cached = form(new Intent().putExtra("id", "c"));
		assertEquals(View.GONE, cached.findViewById(R.id.input_url).getVisibility());
		assertEquals(View.GONE, cached.findViewById(R.id.scan_qrcode).getVisibility());
	}

	@Test
	public void anExtractionResultOnAnEditedStreamIsSaved() throws Exception {
		// The edited row takes formatId, realUrl, draft and external from the posted result. It
		// keeps its own name "Song", its description becomes the page address, and no second row
		// appears.
		seed("s", "Song", MediaStream.STATE_ACTIVE);
		FormActivity edit = form(new Intent().putExtra("id", "s"));
		MediaStream found = new MediaStream();
		found.setExternalId("Page title");
		found.setDescription("http://127.0.0.1:9/page.html");
		found.setFormatId("http://127.0.0.1:9/media.mp4");
		found.setRealUrl("18");
		found.setDraft(true);
		found.setExternal(true);
		found.setState(MediaStream.STATE_QUEUED);
		EventBus.getDefault().post(new ListItem(ListItem.MODE_303, found));
		idle();
		save(edit);
		MediaStream saved = stream("s");
		assertEquals(1, Realm.getDefaultInstance().where(MediaStream.class).findAll().size());
		assertEquals("http://127.0.0.1:9/media.mp4", saved.getFormatId());
		assertEquals("18", saved.getRealUrl());
		assertTrue(saved.isDraft());
		assertTrue(saved.isExternal());
		assertEquals("Song", saved.getExternalId());
		assertEquals("http://127.0.0.1:9/page.html", saved.getDescription());
	}

	private static FormActivity form(Intent intent) {
		// Points the Intent at FormActivity. setup() then takes it through create, start and
		// resume before the activity is returned.
		intent.setClass(RuntimeEnvironment.getApplication(), FormActivity.class);
		FormActivity form = Robolectric.buildActivity(FormActivity.class, intent).setup().get();
		idle();
		return form;
	}

	private static void type(FormActivity form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	private static String text(FormActivity form, int id) {
		return ((EditText) form.findViewById(id)).getText().toString();
	}

	private static String error(FormActivity form, int wrap) {
		// Gives the TextInputLayout's error as a String, or null when none is set, so it compares
		// with getString().
		CharSequence error = ((TextInputLayout) form.findViewById(wrap)).getError();
		return error == null ? null : error.toString();
	}

	private static void save(FormActivity form) {
		// Clicks the save button the way a user does, so the form's own checks run.
		form.findViewById(R.id.save_form).performClick();
		idle();
	}
}
