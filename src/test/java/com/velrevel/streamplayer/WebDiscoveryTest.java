package com.velrevel.streamplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.velrevel.streamplayer.activities.StreamDiscoveryActivity;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.Settings;
import com.velrevel.streamplayer.extras.custom.MediaJsBridge;
import com.velrevel.streamplayer.extras.custom.MiniWebView;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Jobs 17 and 18 (with the ad-host check of 26): the web video search (what=751) and the web page
 * (what=752) of StreamDiscoveryActivity, as NewMainActivity opens them. The WebView loads nothing
 * here; a page's finishing is played through the app's own client.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDiscoveryTest {

	@Before
	public void freshBus() throws Exception {
		Host.freshEventBus();
	}

	private static StreamDiscoveryActivity open(int what) {
		Host.bindOwnServices();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamDiscoveryActivity.class).putExtra("what", what);
		return Robolectric.buildActivity(StreamDiscoveryActivity.class, intent).setup().get();
	}

	private static String extractTarget(StreamDiscoveryActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_video_dialog");
		return dialog == null ? null : dialog.getArguments().getString("target_url");
	}

	@Test
	public void videoSearchBuildsTheEngineUrlAndFindMediaOpensTheExtractDialog() {
		Settings settings = new Settings();
		settings.setStringSetting(Settings.ytdlHomeKey, "https://www.bing.com/");
		settings.setStringSetting(Settings.ytdlSearchEngineKey, "bing");
		settings.setStringSetting(Settings.ytdlSearchBingKey, "https://www.bing.com/search?q=");
		settings.setStringSetting(Settings.ytdlSearchGoogleKey, "https://www.google.com/search?q=");
		settings.setStringSetting(Settings.ytdlSearchSitesExcludeKey, " -site:youtube.com");
		settings.setStringSetting("mini_js", "Ytdl.parseMediaOnPage(location.href);");
		StreamDiscoveryActivity activity = open(ListItem.MODE_751);
		MiniWebView web = activity.findViewById(R.id.webkit);
		ShadowWebView page = shadowOf(web);
		assertEquals("https://www.bing.com/", page.getLastLoadedUrl());

		// From here a load reports the page finished, as a browser does
		page.performSuccessfulPageLoadClientCallbacks();
		web.loadUrl("http://127.0.0.1:9/video.html");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(page.getLastEvaluatedJavascript());

		// The typed query, with the excluded sites, goes to the engine the settings name, and the
		// stored script is injected into the engine's pages
		RadioDirectoryTest.typeQuery(activity, "cats");
		assertEquals("https://www.bing.com/search?q=" + Uri.encode("cats -site:youtube.com"), page.getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idle();
		String script = Base64.encodeToString("Ytdl.parseMediaOnPage(location.href);".getBytes(), Base64.NO_WRAP);
		assertTrue(page.getLastEvaluatedJavascript().contains(script));
		settings.setStringSetting(Settings.ytdlSearchEngineKey, "google");
		RadioDirectoryTest.typeQuery(activity, "dogs");
		assertEquals("https://www.google.com/search?q=" + Uri.encode("dogs -site:youtube.com"), page.getLastLoadedUrl());

		// The script's find-media call opens the extract dialog for the page it names
		((MediaJsBridge) page.getJavascriptInterface("Ytdl")).parseMediaOnPage("http://127.0.0.1:9/video.html");
		assertEquals("http://127.0.0.1:9/video.html", extractTarget(activity));
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();

		// "Find Media" on a link opens the extract dialog for it
		page.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://127.0.0.1:9/clip.html"));
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		web.createContextMenu(menu);
		assertTrue(menu.performIdentifierAction(10001, 0));
		assertEquals("http://127.0.0.1:9/clip.html", extractTarget(activity));
	}

	@Test
	public void webPageLoadsTheTypedUrlAndItsFabExtracts() {
		StreamDiscoveryActivity activity = open(ListItem.MODE_752);
		WebView web = activity.findViewById(R.id.webkit);
		ShadowWebView page = shadowOf(web);
		View fab = activity.findViewById(R.id.fab_parsing);
		EditText query = RadioDirectoryTest.find(activity.findViewById(R.id.material_search_view), EditText.class);

		// An address without a scheme gets http://; the page's finishing puts it in the search
		// field and shows the FAB (hidden till then), which opens the extract dialog for it
		assertTrue(fab.getVisibility() != View.VISIBLE);
		page.performSuccessfulPageLoadClientCallbacks();
		RadioDirectoryTest.typeQuery(activity, "127.0.0.1:9/page.html");
		assertEquals("http://127.0.0.1:9/page.html", page.getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("http://127.0.0.1:9/page.html", query.getText().toString());
		assertEquals(View.VISIBLE, fab.getVisibility());
		fab.performClick();
		assertEquals("http://127.0.0.1:9/page.html", extractTarget(activity));
		ShadowDialog.getLatestDialog().dismiss();

		// A search engine's page fills the field but keeps the FAB hidden
		web.loadUrl("https://www.google.com/search?q=x");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("https://www.google.com/search?q=x", query.getText().toString());
		assertTrue(fab.getVisibility() != View.VISIBLE);

		// Text that is no address is refused: a message, an emptied field, nothing loaded
		RadioDirectoryTest.typeQuery(activity, "not an address");
		assertEquals("https://www.google.com/search?q=x", page.getLastLoadedUrl());
		assertEquals("", query.getText().toString());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// Back goes through the page's history before closing the screen
		page.setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, page.getGoBackInvocations());
		assertFalse(activity.isFinishing());
		page.setCanGoBack(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void adHostsAreBlockedAndOthersPass() {
		StreamDiscoveryActivity activity = open(ListItem.MODE_752);
		WebView web = activity.findViewById(R.id.webkit);
		android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
		// listed hosts and their subdomains answer an empty body
		for (String ad : new String[] {"http://doubleclick.net/a.js", "https://ads.g.doubleclick.net/pagead/x.js"}) {
			WebResourceResponse blocked = client.shouldInterceptRequest(web, request(ad));
			assertNotNull(ad, blocked);
			assertEquals(-1, read(blocked));
		}
		// other hosts, look-alike names and single labels go to the network
		for (String ok : new String[] {"http://127.0.0.1:9/page.html", "http://notdoubleclick.net/a.js",
				"http://doubleclick.net.example.org/a.js", "http://localhost/a.js"}) {
			assertNull(ok, client.shouldInterceptRequest(web, request(ok)));
		}
	}

	private static int read(WebResourceResponse response) {
		try {
			return response.getData().read();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	private static WebResourceRequest request(final String url) {
		return new WebResourceRequest() {
			public Uri getUrl() {
				return Uri.parse(url);
			}

			public boolean isForMainFrame() {
				return false;
			}

			public boolean isRedirect() {
				return false;
			}

			public boolean hasGesture() {
				return false;
			}

			public String getMethod() {
				return "GET";
			}

			public Map<String, String> getRequestHeaders() {
				return Collections.emptyMap();
			}
		};
	}
}
