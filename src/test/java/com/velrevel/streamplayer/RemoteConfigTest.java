/*
 * Checks that starting NewMainActivity fetches the remote config and the script from the address
 * given to Host.pointAt, and writes what is served into Settings. The first test serves from
 * Host.Replacements, polls Settings until the demo url and the script are both non-empty, then
 * compares each stored value. The second test runs a local HttpServer that answers only the config
 * path, with partial JSON, and gives 404 to anything else. It then checks that keys missing from
 * the reply, and the script that failed to load, keep the values stored before start. Settings
 * getters are polled because the fetches finish after setup returns.
 */
package com.velrevel.streamplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velrevel.streamplayer.activities.NewMainActivity;
import com.velrevel.streamplayer.extras.Settings;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 24: at start the home screen asks for the remote config and mini.js (MyApp.fetchRemoteConfig
 * and fetchMiniJs) and stores what is served in the Settings the rest of the app reads.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

	@Test
	public void servedConfigAndScriptAreStored() throws Exception {
		// Try-with-resources shuts the replacement server down even when an assertion fails.
		try (Host.Replacements server = new Host.Replacements()) {
			Host.bindOwnServices();
			Host.pointAt(server.url);
			Robolectric.buildActivity(NewMainActivity.class).setup();
			Settings settings = new Settings();
			// Waits up to ten seconds; both the config and the script must be stored before
			// anything is compared.
			Host.waitFor(() -> !settings.getDemoUrl().isEmpty() && !settings.getMiniJs().isEmpty(), 10000);
			assertEquals("bing", settings.getSearchEngine());
			assertEquals("https://www.bing.com/", settings.getHomeUrl());
			assertEquals("https://www.google.com/search?q=", settings.getGoogleSearchUrl());
			assertEquals("https://www.bing.com/search?q=", settings.getBingSearchUrl());
			assertEquals(" -site:youtube.com", settings.getSearchSitesExclude());
			assertTrue(settings.isStreamQueryEnabled());
			assertEquals("127.0.0.1", settings.getYtdlHost());
			// The served config stores the server's own port as the ytdl port.
			assertEquals(URI.create(server.url).getPort(), settings.getInt(Settings.ytdlPortKey));
			assertEquals(60, settings.getInt(Settings.ytdlTimeoutKey));
			assertEquals(server.url + "/playlists.json", settings.getDemoUrl());
			// The stored script must equal the stub file decoded as UTF-8, byte for byte.
			assertEquals(new String(Files.readAllBytes(Paths.get("stubs/data/mini.js")), StandardCharsets.UTF_8),
					settings.getMiniJs());
		}
	}

	@Test
	public void whatIsNotServedKeepsItsStoredValue() throws Exception {
		// Counts requests: the config and the script make two.
		AtomicInteger asked = new AtomicInteger();
		// Port 0 lets the system pick a free port, read back below for pointAt.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			asked.incrementAndGet();
			// Only /mini.php gets the JSON with status 200; any other path gets "gone" with 404.
			boolean config = exchange.getRequestURI().getPath().equals("/mini.php");
			byte[] body = (config ? "{\"ytdl_search_engine\":\"google\",\"ads\":true}" : "gone").getBytes("UTF-8");
			exchange.sendResponseHeaders(config ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			Host.bindOwnServices();
			Host.pointAt("http://127.0.0.1:" + server.getAddress().getPort());
			Settings settings = new Settings();
			// Values stored before start; the reply names neither the home url nor the script, so
			// both must survive.
			settings.setStringSetting(Settings.ytdlHomeKey, "https://home.test/");
			settings.setStringSetting(Settings.ytdlSearchEngineKey, "bing");
			settings.setStringSetting("mini_js", "kept();");
			Robolectric.buildActivity(NewMainActivity.class).setup();
			// Both requests must have arrived and the served search engine must have replaced
			// "bing".
			Host.waitFor(() -> asked.get() == 2 && "google".equals(settings.getSearchEngine()), 10000);
			Thread.sleep(300); // the failed script's answer reaches the main thread
			Host.waitFor(() -> true, 0);
			// Ads come from the reply's "ads" key.
			assertTrue(settings.isAdsEnabled());
			assertEquals("https://home.test/", settings.getHomeUrl());
			// a script that could not be fetched leaves the stored one
			assertEquals("kept();", settings.getMiniJs());
		} finally {
			// Stops the server at once, with no delay for exchanges still open.
			server.stop(0);
		}
	}
}
