/*
 * Robolectric tests for StreamDiscoveryActivity opened with "what" set to ListItem.MODE_750, run
 * against a directory served either by Host.Replacements or by a local HttpServer. Before each
 * test the event bus is reset. Each test then binds services and passes the server's URL to
 * Host.pointAt. Because loading is asynchronous, it polls the list adapter's item count with
 * Host.waitFor. The row helpers reach rows by adapter position, the dialog helper finds the
 * station dialog fragment by its tag, and stored stations are checked in the default Realm by
 * their external_id. The Config shadows route media controller commands to the session.
 */
package com.velrevel.streamplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velrevel.streamplayer.activities.StreamDiscoveryActivity;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.fragments.DialogRadiotimeDescribeFragment;
import com.velrevel.streamplayer.model.MediaStream;

import io.realm.Realm;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 16: the radio directory (what=750, as NewMainActivity sends it) against the replacements'
 * directory: the local stations, a typed search, a tapped station stored by its directory id and
 * shown in the station dialog, its preview through the media controller, and Save.
 */
@RunWith(RobolectricTestRunner.class)
// A controller's commands reach the session as Android routes them (SessionRouting's shadows)
@Config(shadows = {SessionRouting.RoutedSession.class, SessionRouting.RoutedController.class,
		SessionRouting.RoutedControls.class})
public class RadioDirectoryTest {

	@Before
	public void freshBus() throws Exception {
		// Every test starts on a fresh bus, so sticky events posted by one test, such as the
		// MODE_1 ListItem below, cannot reach the next.
		Host.freshEventBus();
	}

	// Depth-first search that checks the root before its children and returns the first view of
	// the type, or null when there is none; for the search view this yields its first EditText.
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	static void typeQuery(StreamDiscoveryActivity activity, String text) {
		// The search view's text field is reached by type rather than by id.
		EditText field = find(activity.findViewById(R.id.material_search_view), EditText.class);
		field.setText(text);
		// Sending IME_ACTION_SEARCH stands for pressing the keyboard's search key after typing.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private static String rowName(RecyclerView list, int position) {
		// findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
		// pass only positions already on screen.
		View row = list.findViewHolderForAdapterPosition(position).itemView;
		return ((TextView) row.findViewById(R.id.row_discover_name)).getText().toString();
	}

	private static void tapRow(RecyclerView list, int position) {
		// The click goes to the row's cv child, not the row's root view.
		list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cv).performClick();
	}

	@Test
	public void searchTapPreviewAndSaveAStation() throws Exception {
		Host.bindOwnServices();
		try (Host.Replacements server = new Host.Replacements()) {
			Host.pointAt(server.url);
			// the station is live: it plays until stopped
			ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
			// A no-op event scheduled 86,400,000 ms (one day) into playback.
			live.scheduleEventAtOffset(86_400_000, (mp, smp) -> { });
			// The media info is registered under the exact address the station carries, so the
			// shadow player accepts that data source.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url + "/live/harbour-jazz.mp3"), live);
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamDiscoveryActivity.class)
					.putExtra("what", ListItem.MODE_750);
			final StreamDiscoveryActivity activity = Robolectric.buildActivity(StreamDiscoveryActivity.class, intent).setup().get();
			final RecyclerView list = activity.findViewById(R.id.recycler_view);

			// The local stations are listed on opening
			Host.waitFor(() -> list.getAdapter().getItemCount() == 8, 10000);
			assertEquals("Lake FM", rowName(list, 0));

			// A typed query lists the matching stations
			typeQuery(activity, "jazz");
			Host.waitFor(() -> list.getAdapter().getItemCount() == 1, 10000);
			assertEquals("Harbour Jazz", rowName(list, 0));

			// A tap stores the station by its directory id and opens its dialog; a second tap
			// finds it again
			tapRow(list, 0);
			Host.waitFor(() -> dialog(activity) != null, 5000);
			dialog(activity).dismiss();
			tapRow(list, 0);
			// The second tap must reuse the stored station; the count of exactly 1 for its
			// external_id proves no duplicate was made.
			Host.waitFor(() -> dialog(activity) != null, 5000);
			Realm realm = Realm.getDefaultInstance();
			assertEquals(1, realm.where(MediaStream.class).equalTo("external_id", "tunein:station_s1002").findAll().size());
			MediaStream station = realm.where(MediaStream.class).equalTo("external_id", "tunein:station_s1002").findFirst();
			// The station's stream address is kept in its description.
			assertEquals(server.url + "/live/harbour-jazz.mp3", station.getDescription());
			// a draft (dropped at the next start) until Save keeps it
			assertEquals(MediaStream.DRAFT_ON, station.getKind());
			View view = dialog(activity).getView();
			assertEquals("Harbour Jazz", ((TextView) view.findViewById(R.id.radio_search_title)).getText().toString());
			// The dialog shows the bitrate text as "128kbps".
			assertEquals("128kbps", ((TextView) view.findViewById(R.id.radio_search_bitrate)).getText().toString());

			// Preview plays the station through the activity's media controller (the player
			// knows only the station's address)
			final MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
			// The activity must have a media controller registered, or the preview has nothing to
			// drive.
			assertNotNull(controller);
			view.findViewById(R.id.radio_search_play).performClick();
			Host.waitFor(() -> controller.getPlaybackState() != null
					&& controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING, 10000);
			// The title reaches the controller's metadata from the stored station, since the
			// player gets only the address.
			assertEquals("Harbour Jazz", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));

			// Save keeps the station and closes the dialog, which stops the preview
			view.findViewById(R.id.radio_search_save).performClick();
			// The dialog must be gone and playback stopped, both within 5000 ms.
			Host.waitFor(() -> dialog(activity) == null
					&& controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_STOPPED, 5000);
			station = realm.where(MediaStream.class).equalTo("external_id", "tunein:station_s1002").findFirst();
			assertEquals(MediaStream.DRAFT_OFF, station.getKind());
			assertNotNull(station.getCreatedAt());
			// Closes the Realm instance this test opened.
			realm.close();
		}
	}

	@Test
	public void aTuneLinkIsKeptAsTheStationsPage() throws Exception {
		// The directory's own entries point at its Tune.ashx; the dialog stores the station's
		// page instead, to be extracted when played
		HttpServer directory = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path answers with the same OPML: one station whose URL is a Tune.ashx link and
		// whose preset_id is s555.
		directory.createContext("/", exchange -> {
			byte[] opml = ("<opml version=\"1\"><body><outline type=\"audio\" item=\"station\" text=\"Tuned FM\""
					+ " URL=\"http://127.0.0.1:9/Tune.ashx?id=s555\" preset_id=\"s555\"/></body></opml>").getBytes("UTF-8");
			// The body length is sent up front, so the response has a fixed length.
			exchange.sendResponseHeaders(200, opml.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(opml);
			}
		});
		directory.start();
		try {
			Host.bindOwnServices();
			Host.pointAt("http://127.0.0.1:" + directory.getAddress().getPort());
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamDiscoveryActivity.class)
					.putExtra("what", ListItem.MODE_750);
			final StreamDiscoveryActivity activity = Robolectric.buildActivity(StreamDiscoveryActivity.class, intent).setup().get();
			final RecyclerView list = activity.findViewById(R.id.recycler_view);
			Host.waitFor(() -> list.getAdapter().getItemCount() == 1, 10000);
			tapRow(list, 0);
			Host.waitFor(() -> dialog(activity) != null, 5000);
			MediaStream station = Realm.getDefaultInstance().where(MediaStream.class).equalTo("external_id", "tunein:station_s555").findFirst();
			// The page address is built from the preset id without its leading s: s555 gives
			// StationId=555, and the station is marked external.
			assertEquals("http://tunein.com/station/?StationId=555", station.getDescription());
			assertTrue(station.isExternal());
		} finally {
			// Runs in finally, so the server stops with no delay even when an assertion fails.
			directory.stop(0);
		}
	}

	@Test
	public void anotherScreensStickyCommandLeavesTheLocalStationsListed() throws Exception {
		Host.bindOwnServices();
		try (Host.Replacements server = new Host.Replacements()) {
			Host.pointAt(server.url);
			// as a settings page leaves it
			EventBus.getDefault().postSticky(new ListItem(ListItem.MODE_1));
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamDiscoveryActivity.class)
					.putExtra("what", ListItem.MODE_750);
			final RecyclerView list = Robolectric.buildActivity(StreamDiscoveryActivity.class, intent).setup().get()
					.findViewById(R.id.recycler_view);
			Host.waitFor(() -> list.getAdapter().getItemCount() == 8, 10000);
		}
	}

	@Test
	public void theDialogClosesForAMissingStreamAndShowsOneWithoutAddress() throws Exception {
		Host.bindOwnServices();
		// No directory is needed here; the dialogs are fed stored streams directly.
		Host.pointAt("http://127.0.0.1:9");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamDiscoveryActivity.class)
				.putExtra("what", ListItem.MODE_750);
		StreamDiscoveryActivity activity = Robolectric.buildActivity(StreamDiscoveryActivity.class, intent).setup().get();
		MediaStream bare = new MediaStream();
		bare.setUrl("bare");
		bare.setExternalId("Bare FM");
		// The stream is stored with "bare" as its URL, the same value the second dialog is given
		// as its stream id.
		StreamDatabase.saveStream(bare);
		// "gone" matches no stored stream and "bare" matches the stream saved above; both dialogs
		// use the same tag.
		for (String id : new String[] {"gone", "bare"}) {
			DialogRadiotimeDescribeFragment shown = new DialogRadiotimeDescribeFragment();
			Bundle args = new Bundle();
			args.putString(IntentKeys.streamIdKey, id);
			shown.setArguments(args);
			shown.show(activity.getSupportFragmentManager(), "fragment_radiotime_dialog");
			// Between the two shows, Host.waitFor is called with a condition that already holds
			// and a 0 ms limit.
			Host.waitFor(() -> true, 0);
		}
		// The dialog left under the tag must show the stream's external id as its title, even
		// though the stream has no address.
		assertEquals("Bare FM", ((TextView) dialog(activity).getView().findViewById(R.id.radio_search_title)).getText().toString());
	}

	private static DialogFragment dialog(StreamDiscoveryActivity activity) {
		// Returns null while no fragment holds the tag, which is what the waits poll for.
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_radiotime_dialog");
	}
}
