/*
 * Exercises category and playlist membership for one seeded stream "a" and the ways categories are
 * added, renamed and deleted. setUp binds the services and seeds the stream with two categories,
 * News and Music. The tests then open Placeholder1Activity in picker, edit and delete modes, or
 * the SettingsActivity category dialog, and check the results straight in Realm with
 * categoryNamed. Row lookup, idling, layout and dialog answers come from the SelectedStreamsTest
 * helpers. The last test relies on running one main-looper task at a time to reach a moment
 * between a data change and the list's next layout.
 */
package com.velrevel.streamplayer;

import static com.velrevel.streamplayer.SelectedStreamsTest.answer;
import static com.velrevel.streamplayer.SelectedStreamsTest.find;
import static com.velrevel.streamplayer.SelectedStreamsTest.idle;
import static com.velrevel.streamplayer.SelectedStreamsTest.layout;
import static com.velrevel.streamplayer.SelectedStreamsTest.row;
import static com.velrevel.streamplayer.SelectedStreamsTest.seed;
import static com.velrevel.streamplayer.SelectedStreamsTest.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrevel.streamplayer.activities.Placeholder1Activity;
import com.velrevel.streamplayer.activities.SettingsActivity;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.model.Category;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 14: the category and playlist pickers (Placeholder1Activity), adding, renaming and deleting
 * categories there, and the category manager reached from the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		// Runs first, so every subscriber that registers during binding and seeding lands on the
		// fresh bus.
		Host.freshEventBus();
		Host.bindOwnServices();
		app = RuntimeEnvironment.getApplication();
		seed("a", "Alpha", 2);
		// The ids here are what the assertions compare against, for example "news" as the one
		// category left on stream "a".
		category("news", "News");
		category("music", "Music");
	}

	@Test
	public void pickersAssignTheStream() throws Exception {
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		// Stream "a" starts out in Music only, which the checkboxes below must show.
		stream("a").getCategories().add(realm.where(Category.class).equalTo("id", "music").findFirst());
		realm.commitTransaction();
		PlaylistStreamsTest.playlist("mix", "Mix");

		// as a recording's popup asks: the picker for one stream
		ActivityController<Placeholder1Activity> picker = picker("placeholder_category");
		assertTrue(stream("a").isSelected());
		ListView list = (ListView) picker.get().findViewById(R.id.category_select_listview);
		assertTrue(((CheckBox) row(list, "Music").findViewById(R.id.category_listview_checkbox)).isChecked());
		assertFalse(((CheckBox) row(list, "News").findViewById(R.id.category_listview_checkbox)).isChecked());
		// Each tap toggles membership: the News tap adds it and the Music tap removes it, leaving
		// exactly one category, "news".
		tapRow(list, "News");
		tapRow(list, "Music");
		assertEquals(1, stream("a").getCategories().size());
		assertEquals("news", stream("a").getCategories().get(0).getId());
		picker.pause().stop().destroy();
		assertFalse(stream("a").isSelected());

		ActivityController<Placeholder1Activity> playlists = picker("placeholder_playlist");
		// Tapping a playlist row adds that playlist to the stream's source streams.
		tapRow((ListView) playlists.get().findViewById(R.id.playlist_select_listview), "Mix");
		assertEquals("mix", stream("a").getSourceStreams().get(0).getId());
	}

	@Test
	public void addRenameAndDeleteCategories() throws Exception {
		// An "Uncategorized" category is needed so that delete mode can be shown to leave it
		// alone.
		category("uncategorized", "Uncategorized");
		// as the long-press "add to category" opens it
		AppCompatActivity screen = Robolectric.buildActivity(Placeholder1Activity.class, new Intent(app, Placeholder1Activity.class)
				.putExtra("activity_title", "Add to Category").putExtra("placeholder_category", true)).setup().get();
		idle();
		ListView list = (ListView) screen.findViewById(R.id.category_select_listview);

		// add
		EditText input = (EditText) screen.findViewById(R.id.placeholderInputText);
		TextView action = (TextView) screen.findViewById(R.id.placeholderActionText);
		// Typing a name shows that name on the action text; tapping it adds the category, clears
		// the field and hides the action.
		input.setText("Jazz");
		assertEquals("Jazz", action.getText().toString());
		action.performClick();
		idle();
		assertEquals("Jazz", categoryNamed("Jazz").getName());
		assertEquals("", input.getText().toString());
		assertEquals(View.GONE, action.getVisibility());

		// rename: edit mode, tap the name, an empty name is refused
		shadowOf(screen).clickMenuItem(R.id.action_category_edit);
		idle();
		row(list, "Jazz").findViewById(R.id.category_name).performClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText name = (EditText) dialog.findViewById(R.id.input_dialog_entry);
		assertEquals("Jazz", name.getText().toString());
		name.setText("");
		// An empty name puts the name error on the input wrapper and keeps the dialog open; the
		// rename below then goes through.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(screen.getString(R.string.form_err_msg_name),
				((TextInputLayout) dialog.findViewById(R.id.input_dialog_entry_wrap)).getError().toString());
		name.setText("Blues");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(categoryNamed("Jazz"));
		assertNotNull(categoryNamed("Blues"));

		// delete, confirmed
		row(list, "Blues").findViewById(R.id.category_row_delete_icon).performClick();
		idle();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(categoryNamed("Blues"));
		assertTrue(find(screen.getWindow().getDecorView(), "Blues deleted") != null);

		// delete mode: at once, without asking; "uncategorized" is never removed
		shadowOf(screen).clickMenuItem(R.id.action_category_delete);
		assertEquals("Deleting Mode enabled", ShadowToast.getTextOfLatestToast());
		// The latest dialog is remembered here, so that the check below can prove that the taps in
		// delete mode open no new one.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		row(list, "News").findViewById(R.id.category_row_delete_icon).performClick();
		// Both taps act at once, but only News goes; the Uncategorized category is kept.
		row(list, "Uncategorized").findViewById(R.id.category_row_delete_icon).performClick();
		idle();
		assertEquals(confirm, ShadowDialog.getLatestDialog());
		assertNull(categoryNamed("News"));
		assertNotNull(categoryNamed("Uncategorized"));
	}

	@Test
	public void changesForAnIdNotInTheLibraryChangeNothing() throws Exception {
		// None of these calls creates, renames or selects anything when given an id the library
		// lacks.
		StreamDatabase.setStreamEnabled("gone", true);
		StreamDatabase.setStreamMuted("gone", true);
		StreamDatabase.setCategoryName("gone", "Jazz");
		assertNull(categoryNamed("Jazz"));
		assertFalse(stream("a").isSelected());
	}

	@Test
	public void categoryManagerFromTheSettings() throws Exception {
		// the picker's Done on an empty field adds a nameless category; the manager still draws it
		StreamDatabase.addCategory("");
		// Settings tab, first row ("General"), as the home screen opens it
		Activity general = Robolectric.buildActivity(Placeholder1Activity.class, new Intent(app, Placeholder1Activity.class)
				.putExtra("what", ListItem.MODE_202).putExtra("sub", 0)).setup().get();
		idle();
		click(general, "Manage categories");
		Intent next = shadowOf(app).getNextStartedActivity();
		// The manager row only starts SettingsActivity; the same intent is built into a real
		// activity below.
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

		AppCompatActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
		idle();
		// The manager is a DialogFragment found by the tag fragment_category.
		DialogFragment manager = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("fragment_category");
		View dialog = manager.getDialog().getWindow().getDecorView();
		// The dialog's recycler only creates rows once it is measured and laid out.
		layout(dialog);
		assertNotNull(find(dialog, "News"));
		assertEquals(3, ((ViewGroup) dialog.findViewById(R.id.recycler_view)).getChildCount());
		((EditText) dialog.findViewById(R.id.input_category)).setText("Rock");
		// The add button stores the text of input_category as a new category; a second layout then
		// draws its row.
		dialog.findViewById(R.id.button_add_category).performClick();
		idle();
		assertNotNull(categoryNamed("Rock"));
		layout(dialog);
		assertNotNull(find(dialog, "Rock"));

		// a row's delete icon deletes the category
		row((ViewGroup) dialog.findViewById(R.id.recycler_view), "News").findViewById(R.id.row_category_delete).performClick();
		idle();
		assertNull(categoryNamed("News"));
		assertNotNull(categoryNamed("Rock"));
	}

	@Test
	public void aTapWhileTheManagerRedrawsIsDropped() throws Exception {
		AppCompatActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(app, SettingsActivity.class).putExtra("what", ListItem.MODE_200)).setup().get();
		idle();
		DialogFragment manager = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("fragment_category");
		View dialog = manager.getDialog().getWindow().getDecorView();
		// This row view is captured before the list changes, so the later tap lands on a row that
		// is out of date.
		View news = row((ViewGroup) dialog.findViewById(R.id.recycler_view), "News");
		// a category is added, and News's delete icon is tapped after the list hears of it, before it is laid out again
		((EditText) dialog.findViewById(R.id.input_category)).setText("Rock");
		// Idling after the text is set leaves only the add button's work queued below.
		idle();
		dialog.findViewById(R.id.button_add_category).performClick();
		// Runs a single queued main-thread task: the list has heard of the new category, but no
		// layout has run yet.
		shadowOf(Looper.getMainLooper()).runOneTask();
		news.findViewById(R.id.row_category_delete).performClick();
		idle();
		// The stale tap is dropped, so News survives next to the added Rock.
		assertNotNull(categoryNamed("News"));
		assertNotNull(categoryNamed("Rock"));
	}

	/**
	 * Opens the picker for stream "a", with the mode chosen by the boolean extra named which, and
	 * idles so its list is filled.
	 */
	private ActivityController<Placeholder1Activity> picker(String which) {
		ActivityController<Placeholder1Activity> controller = Robolectric.buildActivity(Placeholder1Activity.class,
				new Intent(app, Placeholder1Activity.class).putExtra(which, true)
						.putExtra(IntentKeys.streamIdKey, "a")).setup();
		idle();
		return controller;
	}

	private static void category(String id, String name) {
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		// Realm creates the object with id as its primary key; the name is set inside the same
		// transaction.
		realm.createObject(Category.class, id).setName(name);
		realm.commitTransaction();
	}

	/**
	 * Returns the first category with exactly this name, or null when none has it.
	 */
	private static Category categoryNamed(String name) {
		return Realm.getDefaultInstance().where(Category.class).equalTo("name", name).findFirst();
	}

	private static void tapRow(ListView list, String name) {
		View row = row(list, name);
		int position = list.getPositionForView(row);
		// Passes the row's own position and adapter id, as a real tap on the list would.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Taps the list row (a preference) that shows the text. */
	private static void click(Activity activity, String text) {
		View decor = activity.getWindow().getDecorView();
		layout(decor);
		View hit = find(decor, text);
		while (!(hit.getParent() instanceof android.support.v7.widget.RecyclerView)) hit = (View) hit.getParent();
		hit.performClick();
		idle();
	}
}
