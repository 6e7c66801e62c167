/*
 * Exercises the multi-selection mode of the library lists. Streams are seeded straight into Realm,
 * and LibraryPlaceholderActivity or a category list in Placeholder1Activity is built from an
 * intent naming the list. A long press on a row found by its text then opens the mode. Its items
 * are fired through the mode's own menu, and the results are read from Realm, started intents,
 * dialogs and the views on screen. Helpers reach the screen's private actionMode field by
 * reflection, lay lists out at a fixed size before searching rows, and run the main looper after
 * each action so queued work completes before any check.
 */
package com.velrevel.streamplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrevel.streamplayer.activities.FormActivity;
import com.velrevel.streamplayer.activities.LibraryPlaceholderActivity;
import com.velrevel.streamplayer.activities.Placeholder1Activity;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.playlist.ActionModeHelper;
import com.velrevel.streamplayer.extras.playlist.PlaylistFactory;
import com.velrevel.streamplayer.model.Category;
import com.velrevel.streamplayer.model.MediaStream;

import io.realm.Realm;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 5: a long press on a library row opens the long_click action mode (ActionModeHelper) and
 * its items act on the selected streams.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectedStreamsTest {

	@Before
	public void setUp() throws Exception {
		// A fresh event bus and bound services for every test, so nothing from a previous screen
		// receives events.
		Host.freshEventBus();
		Host.bindOwnServices();
	}

	@Test
	public void actionsOnSelectedStreams() throws Exception {
		seed("a", "Alpha", MediaStream.STATE_ACTIVE);
		seed("b", "Beta", MediaStream.STATE_ACTIVE);
		// A real temporary file, so the test can check that clearing the cache deletes it.
		File cache = File.createTempFile("cached", ".mp3");
		Realm realm = Realm.getDefaultInstance();
		// Realm writes need an open transaction; the cache marks are set on the managed object
		// inside it.
		realm.beginTransaction();
		stream("a").setCached(true);
		stream("a").setCachedName(cache.getPath());
		realm.commitTransaction();
		Activity library = library(ListItem.MODE_700);

		// favourite
		select(library, "Alpha");
		// Favourite sets the flag, clears the selection and ends the mode.
		click(library, R.id.action_fav);
		assertTrue(stream("a").isNeedParsing());
		assertFalse(stream("a").isSelected());
		assertNull(mode(library));

		// edit: the form for the long-pressed stream
		select(library, "Alpha");
		click(library, R.id.action_edit);
		Intent form = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
		// The form is started with the long-pressed stream's id under "id".
		assertEquals("a", form.getStringExtra("id"));

		// add to category / playlist: the pickers, which act on the still selected stream
		select(library, "Alpha");
		click(library, R.id.action_category);
		Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Placeholder1Activity.class.getName(), picker.getComponent().getClassName());
		assertTrue(picker.getBooleanExtra("placeholder_category", false));
		// The playlist item is fired without selecting again: the pickers leave the mode open and
		// the stream still selected, as the next line checks.
		click(library, R.id.action_playlist);
		picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(picker.getBooleanExtra("placeholder_playlist", false));
		assertTrue(stream("a").isSelected());

		// clear cache, confirmed: the file and the cache marks go, the stream stays
		click(library, R.id.action_cache_clear);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(stream("a").isCached());
		assertNull(stream("a").getCachedName());
		assertFalse(cache.exists());
		// Success is reported by a view on screen that shows the string, looked up through the
		// window's views.
		assertTrue(shows(library, library.getString(R.string.delete_cache_success)));

		// delete, confirmed
		select(library, "Beta");
		click(library, R.id.action_delete);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(stream("b"));
		// Only Beta is removed, so Alpha no longer counts as selected by this point.
		assertNotNull(stream("a"));
		assertTrue(shows(library, library.getString(R.string.delete_success)));
		assertNull(mode(library));
	}

	@Test
	public void editOnlyForOneSelectedAndModeEndsWithTheLastOne() throws Exception {
		seed("a", "Alpha", MediaStream.STATE_ACTIVE);
		seed("b", "Beta", MediaStream.STATE_QUEUED);
		Activity library = library(ListItem.MODE_700);
		select(library, "Alpha");
		// Edit is offered for exactly one selected stream: hidden once Beta is added by a tap,
		// shown again once Beta is tapped off.
		assertTrue(mode(library).getMenu().findItem(R.id.action_edit).isVisible());
		tap(library, "Beta");
		assertFalse(mode(library).getMenu().findItem(R.id.action_edit).isVisible());
		tap(library, "Beta");
		assertTrue(mode(library).getMenu().findItem(R.id.action_edit).isVisible());

		// delete answered "no": nothing goes and the mode stays
		click(library, R.id.action_delete);
		// Answering no keeps every stream and keeps the mode open.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(stream("a"));
		assertNotNull(mode(library));

		// Tapping the last selected row deselects it, which ends the mode and clears the stream's
		// selected flag.
		tap(library, "Alpha");
		assertNull(mode(library));
		assertFalse(stream("a").isSelected());
	}

	@Test
	public void favouriteOnTheFavouritesListTakesItOff() throws Exception {
		seed("a", "Alpha", MediaStream.STATE_ACTIVE);
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		stream("a").setNeedParsing(true);
		realm.commitTransaction();
		// On the favourites list the same item turns the flag off instead of on.
		Activity favourites = library(ListItem.MODE_701);
		select(favourites, "Alpha");
		click(favourites, R.id.action_fav);
		assertFalse(stream("a").isNeedParsing());
	}

	@Test
	public void editFromACategoryListOpensTheFormDirectly() throws Exception {
		seed("a", "Alpha", MediaStream.STATE_ACTIVE);
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		// A category keyed "news" linked to the stream, so the category list opened below holds
		// it.
		Category news = realm.createObject(Category.class, "news");
		news.setName("News");
		stream("a").getCategories().add(news);
		realm.commitTransaction();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Placeholder1Activity.class)
				.putExtra(IntentKeys.categoryIdKey, "news").putExtra("activity_title", "News");
		Activity category = Robolectric.buildActivity(Placeholder1Activity.class, intent).setup().get();
		idle();
		select(category, "Alpha");
		click(category, R.id.action_edit);
		Intent form = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
		assertEquals("a", form.getStringExtra("id"));
		// Edit ends the mode here as well.
		assertNull(mode(category));
	}

	@Test
	public void aHelperItsOwnerReleasedEndsItsModeQuietly() throws Exception {
		AppCompatActivity screen = (AppCompatActivity) library(ListItem.MODE_700);
		ActionModeHelper helper = PlaylistFactory.getPlayerHelper(screen);
		ActionMode mode = screen.startSupportActionMode(helper.getActionModeCallback());
		helper.release();
		// ending the mode releases the helper once more
		mode.finish();
		idle();
	}

	/**
	 * Creates a stream keyed by id, with the name as its external id, a local url as its
	 * description, and both timestamps set to now.
	 */
	static void seed(String id, String name, int state) {
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		MediaStream s = realm.createObject(MediaStream.class, id);
		s.setExternalId(name);
		s.setDescription("http://127.0.0.1:9/" + id);
		s.setState(state);
		s.setUpdatedAt(new Date());
		s.setCreatedAt(new Date());
		realm.commitTransaction();
	}

	/**
	 * Reads through the default Realm; returns null once the stream is deleted, which the delete
	 * checks rely on.
	 */
	static MediaStream stream(String id) {
		return Realm.getDefaultInstance().where(MediaStream.class).equalTo("id", id).findFirst();
	}

	/**
	 * Runs the main looper after setup so the list is filled before rows are searched.
	 */
	private static Activity library(int what) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LibraryPlaceholderActivity.class)
				.putExtra("what", what);
		Activity activity = Robolectric.buildActivity(LibraryPlaceholderActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * Long-presses the row, then waits up to five seconds for the screen to store its action mode.
	 */
	static void select(Activity activity, String name) throws Exception {
		row(activity, name).performLongClick();
		Host.waitFor(() -> mode(activity) != null, 5000);
	}

	/**
	 * Inside the mode a short tap toggles the row's selection.
	 */
	private static void tap(Activity activity, String name) throws Exception {
		row(activity, name).performClick();
		idle();
	}

	/** The row of a list (the screen's recycler_view unless given) that shows the text. */
	static View row(Activity activity, String name) {
		return row((ViewGroup) activity.findViewById(R.id.recycler_view), name);
	}

	/**
	 * Searches only the list's direct children, that is the rows present after layout, and throws
	 * if no row contains a view with exactly this text.
	 */
	static View row(ViewGroup list, String name) {
		layout(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (find(list.getChildAt(i), name) != null) return list.getChildAt(i);
		}
		throw new AssertionError("no row " + name);
	}

	/**
	 * A fixed 480 by 800 measure and layout makes the list create its child rows.
	 */
	static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}

	/** The action mode the screen opened (its own field), or null. */
	static ActionMode mode(Activity activity) throws Exception {
		// getDeclaredField looks only at the activity's own class, so the screen must declare the
		// field itself; a field inherited from a superclass raises NoSuchFieldException.
		Field field = activity.getClass().getDeclaredField("actionMode");
		field.setAccessible(true);
		return (ActionMode) field.get(activity);
	}

	/** Picks an action mode item as a tap on it does: through the mode's menu to its callback. */
	static void click(Activity activity, int item) throws Exception {
		// performIdentifierAction routes the item through the mode's callback, which a real tap on
		// the item would reach.
		mode(activity).getMenu().performIdentifierAction(item, 0);
		idle();
	}

	static void answer(int button) {
		// The latest dialog shown, cast to the support AlertDialog the screens use.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		idle();
	}

	/** Whether a view on screen (a snackbar, a row) shows the text. */
	static boolean shows(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text) != null;
	}

	/**
	 * Depth-first search that returns the first view whose whole text equals the given text.
	 */
	static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
