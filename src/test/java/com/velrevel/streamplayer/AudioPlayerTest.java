/*
 * Robolectric tests of audio playback. Each test binds the app's PlaybackService through Host. Icy
 * serves one ICY metadata block on a loopback HTTP server, live registers that URL with
 * ShadowMediaPlayer as a stream without end, and seed stores a library entry. AudioActivity is
 * then opened either through the EventBus open action on the home screen or straight from an
 * intent carrying a stream id. Each test polls the subtitle with Host.waitFor until the metadata
 * shows up. The @Config annotation installs the SessionRouting shadows for every test.
 */
package com.velrevel.streamplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;

import com.sun.net.httpserver.HttpServer;
import com.velrevel.streamplayer.activities.AudioActivity;
import com.velrevel.streamplayer.activities.NewMainActivity;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.player.services.PlaybackService;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 9: a tap on an audio stream opens AudioActivity, which plays it through the app's own
 * PlaybackService and shows its title; the stream's ICY title reaches the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.RoutedSession.class, SessionRouting.RoutedController.class,
		SessionRouting.RoutedControls.class})
public class AudioPlayerTest {

	@Test
	public void tapPlaysAudioWithIcyTitle() throws Exception {
		// Try-with-resources stops the server even when an assertion fails.
		try (Icy icy = new Icy("StreamTitle='Artist - Song';")) {
			Application app = RuntimeEnvironment.getApplication();
			Host.bindOwnServices();
			Host.pointAt("http://127.0.0.1:9");
			// This must run before playback, so the shadow player already has info for this URL
			// when it is set as the data source.
			live(icy.url);
			seed("s1", "Radio One", icy.url, MediaStream.STATE_ACTIVE, 1);

			Robolectric.buildActivity(NewMainActivity.class).setup();
			EventBus.getDefault().post(new ListItem(ListItem.ACTION_OPEN, StreamDatabase.findStream("s1", true)));
			// NewMainActivity answers the posted event by starting an activity. Robolectric only
			// records that start, so the test builds AudioActivity from the recorded intent.
			Intent intent = shadowOf(app).getNextStartedActivity();
			assertEquals(AudioActivity.class.getName(), intent.getComponent().getClassName());
			AudioActivity audio = Robolectric.buildActivity(AudioActivity.class, intent).setup().get();
			TextView title = audio.findViewById(R.id.app_media_title);
			TextView subtitle = audio.findViewById(R.id.app_media_metadata_text);
			ImageView cover = audio.findViewById(R.id.stream_audio_cover);
			ImageView back = audio.findViewById(R.id.stream_audio_back_image);
			assertEquals("Radio One", title.getText().toString());
			// no artwork: a letter tile, no blurred background
			assertTrue(cover.getDrawable() instanceof TextDrawable);
			assertNull(back.getDrawable());
			// the stream's ICY title, polled while it plays, becomes the subtitle
			Host.waitFor(() -> "Artist - Song".equals(subtitle.getText().toString()), 15000);
			// Checking again shows the metadata went to the subtitle and left the station name as
			// the title.
			assertEquals("Radio One", title.getText().toString());
		}
	}

	@Test
	public void icyJsonMetadataAndUnknownStream() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The service is kept so its MediaSession can be read later on.
		PlaybackService service = Host.bindOwnServices();
		// an id that is not in the library closes the player at once
		assertTrue(Robolectric.buildActivity(AudioActivity.class, new Intent(app, AudioActivity.class)
				.putExtra(IntentKeys.streamIdKey, "none")).create().get().isFinishing());

		// some stations send their song as JSON (URL-encoded) with a cover
		String json = "{\"current_song\":{\"artist\":\"Band\",\"track\":\"Tune\",\"coverUrl\":\"http://127.0.0.1:9/tune.jpg\"}}";
		// The URL-encoded JSON is quoted and ends with ';', the same shape as a StreamTitle field.
		try (Icy icy = new Icy("StreamUrl='" + URLEncoder.encode(json, "UTF-8") + "';")) {
			live(icy.url);
			seed("s2", "Radio Two", icy.url, MediaStream.STATE_ACTIVE, 1);
			AudioActivity audio = Robolectric.buildActivity(AudioActivity.class, new Intent(app, AudioActivity.class)
					.putExtra(IntentKeys.streamIdKey, "s2")).setup().get();
			TextView subtitle = audio.findViewById(R.id.app_media_metadata_text);
			ImageView cover = audio.findViewById(R.id.stream_audio_cover);
			Host.waitFor(() -> "Band - Tune".equals(subtitle.getText().toString()), 15000);
			// A controller on the service's session token sees the published metadata, where the
			// song's cover URL must appear as the album-art URI.
			MediaControllerCompat session = new MediaControllerCompat(app, service.getMediaSession().getSessionToken());
			assertEquals("http://127.0.0.1:9/tune.jpg",
					session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));
			// the cover replaces the letter tile
			assertFalse(cover.getDrawable() instanceof TextDrawable);
		}
	}

	@Test
	public void aBlankIcyTitleClearsTheSubtitle() throws Exception {
		try (Icy icy = new Icy("StreamTitle='Artist - Song';")) {
			Host.bindOwnServices();
			live(icy.url);
			seed("s3", "Radio Three", icy.url, MediaStream.STATE_ACTIVE, 1);
			AudioActivity audio = Robolectric.buildActivity(AudioActivity.class, new Intent(RuntimeEnvironment.getApplication(),
					AudioActivity.class).putExtra(IntentKeys.streamIdKey, "s3")).setup().get();
			TextView subtitle = audio.findViewById(R.id.app_media_metadata_text);
			Host.waitFor(() -> "Artist - Song".equals(subtitle.getText().toString()), 15000);
			// between songs the station sends an empty title
			icy.set("StreamTitle='';");
			Host.waitFor(() -> subtitle.getText().toString().isEmpty(), 15000);
		}
	}

	/** A station on loopback that answers an ICY request with one metadata block. */
	static final class Icy implements AutoCloseable {
		final HttpServer server;
		final String url;
		/**
		 * Volatile, so the server's handler thread sees the array that set stores from the test
		 * thread.
		 */
		volatile byte[] body;

		Icy(String fields) throws Exception {
			set(fields);
			// Port 0 lets the system choose a free port, which is read back for url. The "/"
			// context also serves "/live".
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				// A local copy keeps the declared length and the written bytes from the same
				// array, even if set runs during a request.
				byte[] body = this.body;
				// icy-metaint 16 means a metadata block follows every 16 audio bytes. The body
				// therefore starts with 16 zero bytes, then the length byte.
				exchange.getResponseHeaders().add("icy-metaint", "16");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			server.start();
			url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
		}

		/** The metadata block the next request gets. */
		void set(String fields) throws Exception {
			byte[] text = fields.getBytes("UTF-8");
			// The ICY length byte counts 16-byte blocks, and adding 1 always leaves zero padding
			// after the text. For example, StreamTitle='Artist - Song'; is 28 bytes, which gives 2
			// blocks and a 49-byte body. StreamTitle=''; is 15 bytes, which gives 1 block and 33
			// bytes.
			int blocks = text.length / 16 + 1;
			byte[] next = new byte[16 + 1 + blocks * 16];
			next[16] = (byte) blocks;
			System.arraycopy(text, 0, next, 17, text.length);
			body = next;
		}

		@Override
		public void close() {
			server.stop(0);
		}
	}

	/** A stream in the library, as the form saves it. */
	static MediaStream seed(String id, String name, String url, int state, long updated) {
		MediaStream stream = new MediaStream();
		stream.setUrl(id);
		stream.setExternalId(name);
		stream.setDescription(url);
		stream.setState(state);
		stream.setUpdatedAt(new Date(updated));
		StreamDatabase.saveStream(stream);
		return stream;
	}

	/** A file of the given length for ShadowMediaPlayer. */
	static void media(String url, int ms) {
		// Registers a media file of ms milliseconds, with a preparation delay of 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	static int state(MediaControllerCompat session) {
		PlaybackStateCompat state = session.getPlaybackState();
		// Returns -1 when the session has no playback state yet. That value is apart from every
		// PlaybackStateCompat state.
		return state == null ? -1 : state.getState();
	}

	/** A live stream for ShadowMediaPlayer: no length, and it does not end within the test. */
	static void live(String url) {
		// A duration of -1 tells the shadow the media has no length.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(-1, 0);
		// A do-nothing event at 86,400,000 ms (24 hours) is far beyond the longest wait in these
		// tests, which is 15 s.
		info.scheduleEventAtOffset(24 * 3600 * 1000, (player, shadow) -> { });
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
	}
}
