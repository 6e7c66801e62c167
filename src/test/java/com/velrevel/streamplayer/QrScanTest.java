/*
 * Robolectric tests for the QR scan flow. Each activity is started through start, which records
 * its controller so that stop can tear every one of them down after the test. The scan helper
 * clicks a scan button and checks that the started intent targets BarcodeScanActivity. It then
 * feeds a RESULT_OK intent, carrying the text and the QR_CODE format, back through receiveResult
 * and drains the main looper so that the result handler runs. The field and snackbar helpers read
 * back what the handler wrote. The tests cover form filling, playlist import and the scanner's own
 * camera screen.
 */
package com.velrevel.streamplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.velrevel.streamplayer.activities.BarcodeScanActivity;
import com.velrevel.streamplayer.activities.FormActivity;
import com.velrevel.streamplayer.activities.PlaylistActivity;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.model.SourceStream;

import io.realm.Realm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 21: a QR code scanned by BarcodeScanActivity (started through zxing's IntentIntegrator) and
 * handed back, as the host hands back a result, to the form and to the playlist import.
 */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {

	/**
	 * One M3U entry with a tvg-logo attribute and the title after the comma; the form test uses it
	 * bare, and the playlist test prefixes it with #EXTM3U.
	 */
	private static final String ENTRY = "#EXTINF:-1 tvg-logo=\"http://127.0.0.1:9/logo.png\",Scanned radio\n"
			+ "http://127.0.0.1:9/radio.mp3\n";

	/**
	 * Holds the controller of every activity started through start, in start order, so the After
	 * method can end their lifecycles.
	 */
	private final List<ActivityController<?>> started = new ArrayList<>();

	@After
	public void stop() {
		// setup() left each activity resumed, so the teardown goes pause, stop, destroy, one
		// controller after another in the order they were started.
		for (ActivityController<?> controller : started) controller.pause().stop().destroy();
	}

	@Test
	public void scanFillsTheForm() {
		FormActivity form = start(FormActivity.class, new Intent(RuntimeEnvironment.getApplication(), FormActivity.class));

		// An M3U entry fills name, logo and URL.
		scan(form, R.id.scan_qrcode, ENTRY);
		assertEquals("Scanned radio", field(form, R.id.input_name));
		assertEquals("http://127.0.0.1:9/logo.png", field(form, R.id.input_logo));
		assertEquals("http://127.0.0.1:9/radio.mp3", field(form, R.id.input_url));
		// The snackbar shows the scan_done string with the scanned name appended, for example
		// scan_done followed by "Scanned radio".
		assertEquals(form.getString(R.string.scan_done) + "Scanned radio", snackbar(form));

		// Any other text goes to the URL field as it is.
		scan(form, R.id.scan_qrcode, "http://127.0.0.1:9/other.mp3");
		// Only the URL field is checked here; name and logo still hold what the previous scan
		// wrote.
		assertEquals("http://127.0.0.1:9/other.mp3", field(form, R.id.input_url));

		// Backing out of the scanner says so.
		form.findViewById(R.id.scan_qrcode).performClick();
		Intent scanning = shadowOf(form).getNextStartedActivityForResult().intent;
		// receiveResult needs the exact intent the activity started, so it is taken from the
		// started-for-result queue; RESULT_CANCELED with no data intent stands for backing out of
		// the scanner.
		shadowOf(form).receiveResult(scanning, Activity.RESULT_CANCELED, null);
		assertEquals(form.getString(R.string.scan_cancelled), snackbar(form));
	}

	@Test
	public void scanImportsAPlaylist() throws Exception {
		PlaylistActivity screen = start(PlaylistActivity.class, null);

		// Playlist text is imported as it is.
		scan(screen, R.id.get_from_scan, "#EXTM3U\n" + ENTRY);
		// The import asks for a playlist name in a dialog, which is the latest dialog shown.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.playlist_name)).setText("From QR");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Realm realm = Realm.getDefaultInstance();
		// The import is saved asynchronously, so the test waits up to 10000 ms for exactly one
		// MediaStream.
		Host.waitFor(() -> realm.where(MediaStream.class).findAll().size() == 1, 10000);
		SourceStream source = realm.where(SourceStream.class).findFirst();
		assertEquals("From QR", source.getName());
		MediaStream stream = realm.where(MediaStream.class).findFirst();
		assertEquals("Scanned radio", stream.getExternalId());
		// The stream's first source is the SourceStream just created under the typed name.
		assertEquals(source.getId(), stream.getSourceStreams().get(0).getId());

		// A scanned address is offered as a URL import.
		scan(screen, R.id.get_from_scan, "http://127.0.0.1:9/list.m3u");
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("http://127.0.0.1:9/list.m3u", ((EditText) dialog.findViewById(R.id.playlist_url)).getText().toString());
		// Text that is not playlist text lands in the playlist_url field, and that field's wrapper
		// is made visible.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.input_playlist_url_wrap).getVisibility());
	}

	@Test
	public void scannerOpensItsCameraView() {
		FormActivity form = start(FormActivity.class, new Intent(RuntimeEnvironment.getApplication(), FormActivity.class));
		form.findViewById(R.id.scan_qrcode).performClick();
		Intent scanIntent = shadowOf(form).getNextStartedActivityForResult().intent;
		// The scan intent's FORMATS extra must include QR_CODE.
		assertTrue(scanIntent.getStringExtra(Intents.Scan.FORMATS).contains("QR_CODE"));

		// The scanner is started with the very intent the form built, so it sees the same extras.
		BarcodeScanActivity scanner = start(BarcodeScanActivity.class, scanIntent);
		// Drains queued main-thread work before the view and toolbar are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(scanner.findViewById(R.id.zxing_barcode_scanner) instanceof CompoundBarcodeView);
		assertEquals(scanner.getString(R.string.toolbar_barcodescan_title), scanner.getSupportActionBar().getTitle());
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() runs the activity through create, start, post-create, resume and becoming
		// visible.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		started.add(controller);
		return controller.get();
	}

	/** Clicks the activity's scan button and returns text as the scanner's result. */
	private static void scan(Activity activity, int button, String text) {
		activity.findViewById(button).performClick();
		Intent scanning = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Guards that the button launches BarcodeScanActivity and not some other component.
		assertEquals(BarcodeScanActivity.class.getName(), scanning.getComponent().getClassName());
		Intent result = new Intent(Intents.Scan.ACTION)
				.putExtra(Intents.Scan.RESULT, text)
				.putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
		shadowOf(activity).receiveResult(scanning, Activity.RESULT_OK, result);
		// Draining the looper lets the activity finish handling the result before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String field(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	/** The snackbar's text once an earlier one has made way for it. */
	private static String snackbar(Activity activity) {
		// Advances the main looper's clock by one second before the snackbar text is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString();
	}
}
