package com.velrevel.streamplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;
import com.velrevel.library.IMediaToolBoxTask;
import com.velrevel.library.json.FFmpegProbeResult;
import com.velrevel.library.json.FFmpegStream;
import com.velrevel.mediatoolbox.job.DownloaderService;
import com.velrevel.streamplayer.activities.AudioActivity;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.extras.playback.RecordingController;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.player.StreamDownloader;
import com.velrevel.streamplayer.player.services.PlaybackService;

import io.reactivex.Observable;
import io.realm.Realm;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 25: recording and copying through the MediaToolBox plug-in (the DownloaderService stand-in,
 * installed and bound as the host would). On the player of a live stream, "Recording, 5 Minutes"
 * probes the stream and records it into a new copy among the stream's recordings, and "Stop" ends
 * it early; on a stream of known length the save button copies it into storage as its cache; a
 * stream the probe cannot read leaves no copy behind (and a copy of the stream itself keeps the
 * stream). StreamDownloader also ends a recording whose output is missing, or that has no callback
 * or no screenshot, as it should.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.RoutedSession.class, SessionRouting.RoutedController.class,
		SessionRouting.RoutedControls.class})
public class MediaToolBoxTest {

	private Application app;
	private MediaControllerCompat session;
	private DownloaderService plugin;
	private ActivityController<AudioActivity> screen;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		PlaybackService service = Host.bindOwnServices();
		session = new MediaControllerCompat(app, service.getMediaSession().getSessionToken());
		// The plug-in app installed, its service bound for this one intent (as RecordingController
		// names it), and the "extended recorder" switch on
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.velrevel.mediatoolbox";
		shadowOf(app.getPackageManager()).installPackage(installed);
		plugin = Robolectric.setupService(DownloaderService.class);
		ComponentName job = new ComponentName("com.velrevel.mediatoolbox", "com.velrevel.mediatoolbox.job.DownloaderService");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(job), job,
				plugin.onBind(new Intent()));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref.downloader", true).commit();
	}

	@After
	public void tearDown() {
		if (screen != null) screen.pause().stop().destroy();
		plugin.onDestroy();
	}

	@Test
	public void recordsFiveMinutesOfALiveStreamUntilStopped() throws Exception {
		try (Host.Replacements replacements = new Host.Replacements()) {
			PlaybackServiceTest.playerPlays(-1);
			MediaStream radio = PlaybackServiceTest.stream(replacements.url + "/live/radio.mp3", "Radio", 1);
			ImageView record = open(radio);
			// a live stream cannot be seeked; its save button records
			assertFalse(((SeekBar) screen.get().findViewById(R.id.app_media_seekBar)).isEnabled());
			assertEquals(R.drawable.ic_record_white_24dp, shadowOf(record.getDrawable()).getCreatedFromResId());
			record.performClick();
			choose("5 Minutes");
			// under way for 5 minutes, the ring spinning; the copy is named by its date
			Host.waitFor(() -> downloadState() == ListItem.MODE_102
					&& session.getExtras().getInt("mini_recording_duration") == 5, 20000);
			assertEquals(View.VISIBLE, screen.get().findViewById(R.id.app_media_circle_progress).getVisibility());
			assertFalse(recordings(radio).get(0).getExternalId().isEmpty());
			record.performClick();
			choose("Stop");
			assertEquals("Recording STOP", ShadowToast.getTextOfLatestToast());

			Host.waitFor(() -> recordings(radio).size() == 1 && recordings(radio).get(0).getKind() == MediaStream.SYNC_DONE, 20000);
			MediaStream copy = recordings(radio).get(0);
			File file = new File(copy.getDescription());
			assertEquals(Environment.DIRECTORY_MUSIC, file.getParentFile().getName());
			assertTrue(file.length() > 0);
			assertTrue(copy.isLocalMedia());
			assertEquals(MediaStream.STATE_CACHED, copy.getState());
			assertNotNull("the probe's result is kept", copy.getProbeResult());

			// The recorder lets go: the job's ticket is cleared
			Host.waitFor(() -> recordings(radio).get(0).getTicket() == null, 5000);
		}
	}

	@Test
	public void theSaveButtonCopiesAStreamOfKnownLengthIntoStorage() throws Exception {
		File tone = new File(app.getCacheDir(), "tone.mp3");
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=2",
				"-c:a", "libmp3lame", tone.getPath()).inheritIO().start();
		assertEquals(0, ffmpeg.waitFor());
		byte[] bytes = Files.readAllBytes(tone.toPath());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.mp3", exchange -> {
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		try {
			PlaybackServiceTest.playerPlays(2000);
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3";
			MediaStream song = PlaybackServiceTest.stream(url, "Tone", 1);
			ImageView save = open(song);
			save.performClick();

			Host.waitFor(() -> StreamDatabase.findStream(song.getUrl(), true).isCached(), 20000);
			MediaStream cached = StreamDatabase.findStream(song.getUrl(), true);
			File file = new File(cached.getCachedName());
			assertEquals(Environment.DIRECTORY_MUSIC, file.getParentFile().getName());
			assertTrue(file.length() > 0);
			assertEquals("the probe's size", bytes.length, cached.getSize());
			assertTrue(recordings(song).isEmpty());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aStreamTheProbeCannotReadLeavesNoRecording() throws Exception {
		PlaybackServiceTest.playerPlays(-1);
		MediaStream gone = PlaybackServiceTest.stream("http://127.0.0.1:9/gone.mp3", "Gone", 1);
		ImageView record = open(gone);
		record.performClick();
		choose("5 Minutes");
		// The probe fails, the copy made for the recording goes again, and the player is told
		Host.waitFor(() -> downloadState() != 0, 20000);
		assertTrue(recordings(gone).isEmpty());
		assertEquals(1, Realm.getDefaultInstance().where(MediaStream.class).findAll().size());
	}

	@Test
	public void aCopyTheProbeCannotReadKeepsTheStreamAndFails() throws Exception {
		PlaybackServiceTest.playerPlays(2000);
		MediaStream song = PlaybackServiceTest.stream("http://127.0.0.1:9/gone.mp3", "Gone", 1);
		open(song).performClick();
		Host.waitFor(() -> downloadState() != 0, 20000);
		assertEquals(ListItem.MODE_106, downloadState());
		assertEquals(song.getUrl(), session.getExtras().getString(IntentKeys.streamIdKey));
		assertNotNull("the library keeps the stream", StreamDatabase.findStream(song.getUrl(), true));
	}

	@Test
	public void aFinishedRecordingIsSavedAlsoWithoutACallback() throws Exception {
		MediaStream copy = copyOf(PlaybackServiceTest.stream("http://127.0.0.1:9/radio.mp3", "Radio", 1));
		recordUntilIdle(copy, recorder(FFmpegStream.CodecType.AUDIO, output()), null);
		assertEquals(MediaStream.SYNC_DONE, StreamDatabase.findStream(copy.getUrl(), true).getKind());
	}

	@Test
	public void aRecordingWhoseOutputIsMissingFails() throws Exception {
		MediaStream copy = copyOf(PlaybackServiceTest.stream("http://127.0.0.1:9/radio.mp3", "Radio", 1));
		List<Integer> states = new ArrayList<>();
		recordUntilIdle(copy, recorder(FFmpegStream.CodecType.AUDIO, new File(app.getCacheDir(), "none.mkv")),
				data -> states.add(data.getInt("mini_download_state")));
		assertEquals(ListItem.MODE_106, (int) states.get(states.size() - 1));
	}

	@Test
	public void aVideoRecordingWithoutAScreenshotIsKept() throws Exception {
		MediaStream copy = copyOf(PlaybackServiceTest.stream("http://127.0.0.1:9/tv.ts", "TV", 1));
		recordUntilIdle(copy, recorder(FFmpegStream.CodecType.VIDEO, output()), data -> { });
		MediaStream saved = StreamDatabase.findStream(copy.getUrl(), true);
		assertNotNull(saved);
		assertEquals(MediaStream.SYNC_DONE, saved.getKind());
	}

	/** Records the copy as PlaybackManager does and waits until the downloader is idle again. */
	private void recordUntilIdle(MediaStream copy, RecordingController recorder, StreamDownloader.DownloadCallback callback)
			throws Exception {
		StreamDownloader downloader = new StreamDownloader(app);
		downloader.recordStream(recorder, copy, callback);
		Host.waitFor(() -> !downloader.hasActiveTasks(), 10000);
	}

	/** A recorder's output file. */
	private File output() throws Exception {
		File output = new File(app.getCacheDir(), "out.mkv");
		Files.write(output.toPath(), new byte[100]);
		return output;
	}

	/** A new copy among the stream's recordings, as a timed recording makes one. */
	private static MediaStream copyOf(MediaStream stream) {
		return StreamDatabase.createStreamCopy(stream.getUrl(), "Copy");
	}

	/**
	 * The plug-in's recorder as StreamDownloader sees it: the probe finds one stream of this type,
	 * the recording ends at once with this output file, and the screenshot comes without a path.
	 */
	private RecordingController recorder(FFmpegStream.CodecType type, File output) {
		IMediaToolBoxTask task = IMediaToolBoxTask.Stub.asInterface(plugin.onBind(new Intent()));
		FFmpegStream stream = new FFmpegStream();
		stream.codec_type = type;
		stream.codec_name = "h264";
		FFmpegProbeResult probe = new FFmpegProbeResult();
		probe.streams = Collections.singletonList(stream);
		Bundle finished = new Bundle();
		finished.putInt("STATE", IntentKeys.jobStateDone);
		finished.putString("OUTPUT_URI", output.getPath());
		return new RecordingController(app) {
			@Override
			public Observable<IMediaToolBoxTask> loadMediaToolBox() {
				return Observable.just(task);
			}

			@Override
			public Observable<FFmpegProbeResult> probe(String uri) {
				return Observable.just(probe);
			}

			@Override
			public Observable<Bundle> record(String uri, int minutes) {
				return Observable.just(finished);
			}

			@Override
			public Observable<Bundle> takeScreenshot(String uri) {
				return Observable.just(new Bundle());
			}
		};
	}

	/** Opens the stream's player as the lists do and returns its save / record button once set. */
	private ImageView open(MediaStream stream) throws Exception {
		screen = Robolectric.buildActivity(AudioActivity.class,
				new Intent(app, AudioActivity.class).putExtra(IntentKeys.streamIdKey, stream.getUrl())).setup();
		ImageView button = screen.get().findViewById(R.id.app_media_save);
		Host.waitFor(button::hasOnClickListeners, 10000);
		return button;
	}

	/** Taps the row of the open list dialog that shows this text. */
	private static void choose(String item) {
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		RecyclerView rows = dialog.getRecyclerView();
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 480, 800);
		rows.findViewHolderForAdapterPosition(dialog.getItems().indexOf(item)).itemView.performClick();
	}

	private int downloadState() {
		Bundle extras = session.getExtras();
		return extras == null ? 0 : extras.getInt("mini_download_state");
	}

	private static List<MediaStream> recordings(MediaStream stream) {
		return StreamDatabase.findStream(stream.getUrl(), false).getRecordedStreams();
	}
}
