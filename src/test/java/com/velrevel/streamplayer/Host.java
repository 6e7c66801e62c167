package com.velrevel.streamplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.velrevel.streamplayer.extras.Settings;
import com.velrevel.streamplayer.player.services.PlaybackService;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What Android does for the app and Robolectric leaves to the test (a bindService to the app's own
 * PlaybackService reaches a created service and its binder), and the machine around it: the
 * outside servers' replacements (stubs/servers/replacements.py) on loopback, and waiting for work
 * the app does off the main thread.
 */
public final class Host {

	private Host() {
	}

	public static PlaybackService bindOwnServices() {
		Application app = RuntimeEnvironment.getApplication();
		PlaybackService service = Robolectric.setupService(PlaybackService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
				service.onBind(new Intent(app, PlaybackService.class)));
		return service;
	}

	/** Robolectric keeps statics between tests: a new default EventBus drops earlier tests' subscribers and sticky events. */
	static void freshEventBus() throws Exception {
		java.lang.reflect.Field field = EventBus.class.getDeclaredField("defaultInstance");
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Points the remote config and the radio directory at base (e.g. a Replacements' url). */
	public static void pointAt(String base) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Settings.remoteConfigHostKey, base).putString(Settings.directoryHostKey, base).commit();
	}

	/** Runs the main looper until the condition holds; fails after timeoutMs. */
	public static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** The outside servers' replacements, started on a free loopback port. */
	public static final class Replacements implements AutoCloseable {
		public final String url;
		private final Process process;

		public Replacements() throws Exception {
			int port;
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			process = new ProcessBuilder("python3", "stubs/servers/replacements.py", "--port", String.valueOf(port))
					.redirectErrorStream(true).redirectOutput(new File("target/replacements.log")).start();
			url = "http://127.0.0.1:" + port;
			long end = System.currentTimeMillis() + 10000;
			while (true) {
				try (Socket ignored = new Socket("127.0.0.1", port)) {
					break;
				} catch (java.io.IOException e) {
					if (System.currentTimeMillis() > end) throw e;
					Thread.sleep(50);
				}
			}
		}

		@Override
		public void close() {
			process.destroy();
		}
	}
}
