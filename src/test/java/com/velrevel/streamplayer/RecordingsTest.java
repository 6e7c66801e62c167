/*
 * Drives the recordings screen under Robolectric. A stream and two recorded copies are seeded, and
 * the home screen is told over the event bus to open the stream. The intent it starts is then
 * replayed to build Placeholder2Activity, whose rows are laid out, tapped and driven through their
 * popup menus, with each effect checked through the next started intent, the database or the
 * adapter. The second test plays one copy in AudioActivity and steps to the next copy; the routed
 * media session shadows in the @Config carry the player's commands and state between its
 * controller and session.
 */
package com.velrevel.streamplayer;

import static com.velrevel.streamplayer.AudioPlayerTest.media;
import static com.velrevel.streamplayer.AudioPlayerTest.seed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.velrevel.streamplayer.activities.AudioActivity;
import com.velrevel.streamplayer.activities.FormActivity;
import com.velrevel.streamplayer.activities.NewMainActivity;
import com.velrevel.streamplayer.activities.Placeholder1Activity;
import com.velrevel.streamplayer.activities.Placeholder2Activity;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.model.MediaStream;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Job 13: a stream with recordings opens Placeholder2Activity, which lists its recorded copies;
 * a tap plays one, its menu acts on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.RoutedSession.class, SessionRouting.RoutedController.class,
		SessionRouting.RoutedControls.class})
public class RecordingsTest {

	// The application whose shadow queues the activities started by the screens, read back one by
	// one in started().
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void recordingsListedPlayedAndActedOn() throws Exception {
		Host.bindOwnServices();
		Host.pointAt("http://127.0.0.1:9");
		seed("radio", "Radio", "http://127.0.0.1:9/radio.mp3", MediaStream.STATE_ACTIVE, 1);
		// The copy's url serves as its id: the player intent, the form, the pickers and findStream
		// are all checked against it below.
		String morning = StreamDatabase.createStreamCopy("radio", "Morning").getUrl();
		String evening = StreamDatabase.createStreamCopy("radio", "Evening").getUrl();

		ActivityController<NewMainActivity> home = Robolectric.buildActivity(NewMainActivity.class).setup();
		// Opening a stream that has recordings must start Placeholder2Activity with the parent's
		// id, not the player.
		EventBus.getDefault().post(new ListItem(ListItem.ACTION_OPEN, StreamDatabase.findStream("radio", true)));
		home.pause().stop();
		Intent intent = started(Placeholder2Activity.class);
		assertEquals("radio", intent.getStringExtra(IntentKeys.recordParentIdKey));
		// The screen is built from the very intent the home screen started, so it reads the parent
		// id the way it would in the app.
		Placeholder2Activity screen = Robolectric.buildActivity(Placeholder2Activity.class, intent).setup().get();
		RecyclerView list = screen.findViewById(R.id.recycler_view);
		// Rows follow the order the copies were made: Morning first, Evening second.
		assertEquals("Morning", name(list, 0));
		assertEquals("Evening", name(list, 1));

		// a tap plays the recording, the play button the stream itself
		row(list, 1).performClick();
		// A row tap hands the player the copy's url as the stream id, while the play button below
		// hands it the parent id "radio".
		assertEquals(evening, started(AudioActivity.class).getStringExtra(IntentKeys.streamIdKey));
		screen.findViewById(R.id.fab_play).performClick();
		assertEquals("radio", started(AudioActivity.class).getStringExtra(IntentKeys.streamIdKey));

		// the row's menu: no cache clearing; edit, add to a playlist or a category, favourite
		PopupMenu menu = menu(list, 0);
		// Clearing the cache is hidden for a recording, though the item exists in the row menu.
		assertFalse(menu.getMenu().findItem(R.id.action_cache_clear).isVisible());
		choose(menu, R.id.action_edit);
		assertEquals(morning, started(FormActivity.class).getStringExtra("id"));
		// A fresh popup is opened for each item, so every choice goes through the row's current
		// menu.
		choose(menu(list, 0), R.id.action_playlist);
		Intent picker = started(Placeholder1Activity.class);
		assertTrue(picker.getBooleanExtra("placeholder_playlist", false));
		assertEquals(morning, picker.getStringExtra(IntentKeys.streamIdKey));
		choose(menu(list, 0), R.id.action_category);
		picker = started(Placeholder1Activity.class);
		assertTrue(picker.getBooleanExtra("placeholder_category", false));
		assertEquals(morning, picker.getStringExtra(IntentKeys.streamIdKey));
		choose(menu(list, 0), R.id.action_fav);
		// Favouriting sets the needParsing flag on the copy itself.
		assertTrue(StreamDatabase.findStream(morning, true).isNeedParsing());

		// delete asks first
		choose(menu(list, 0), R.id.action_delete);
		// Delete only shows a confirmation; nothing is removed until its positive button is
		// clicked.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the deletion and the list refresh finish before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(StreamDatabase.findStream(morning, true));
		// Only Evening remains, now at position 0.
		assertEquals(1, list.getAdapter().getItemCount());
		assertEquals("Evening", name(list, 0));
	}

	@Test
	public void aRecordingPlaysAmongTheStreamsRecordings() throws Exception {
		Host.bindOwnServices();
		media("http://127.0.0.1:9/radio.mp3", 60000);
		seed("radio", "Radio", "http://127.0.0.1:9/radio.mp3", MediaStream.STATE_ACTIVE, 2);
		seed("other", "Other", "http://127.0.0.1:9/radio.mp3", MediaStream.STATE_ACTIVE, 1);
		String morning = StreamDatabase.createStreamCopy("radio", "Morning").getUrl();
		StreamDatabase.createStreamCopy("radio", "Evening");
		// The player opens on the Morning copy, addressed by its url.
		AudioActivity player = Robolectric.buildActivity(AudioActivity.class,
				new Intent(app, AudioActivity.class).putExtra(IntentKeys.streamIdKey, morning)).setup().get();
		TextView title = player.findViewById(R.id.app_media_title);
		View prev = player.findViewById(R.id.app_media_prev);
		View next = player.findViewById(R.id.app_media_next);
		// Next turning fully opaque shows a following item exists; prev stays at half alpha
		// because Morning is the first of the two copies.
		Host.waitFor(() -> next.getAlpha() == 1f, 5000);
		assertEquals(0.5f, prev.getAlpha(), 0);
		next.performClick();
		// The title reaches Evening, so next steps among the parent's copies and not to the other
		// seeded stream; at the last copy next dims back to 0.5.
		Host.waitFor(() -> "Evening".equals(title.getText().toString()), 5000);
		assertEquals(0.5f, next.getAlpha(), 0);
	}

	// Takes the next queued started intent and checks its target class. If no activity was
	// started, the intent is null and the call fails before the class check.
	private Intent started(Class<?> activity) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return intent;
	}

	// Measures and lays the list out at a fixed 480 by 800 first, because a RecyclerView creates
	// no view holders without a layout pass, and the lookup would then return null.
	private static View row(RecyclerView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String name(RecyclerView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.row_media_name)).getText().toString();
	}

	// Clicks the row's menu button and returns the popup the shadow recorded as the latest one
	// shown.
	private static PopupMenu menu(RecyclerView list, int position) {
		row(list, position).findViewById(R.id.row_media_menu).performClick();
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	// Fires the popup's click listener directly with the chosen item, as a tap on that item would,
	// without needing the popup to be displayed.
	private static void choose(PopupMenu menu, int item) {
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
	}
}
