/*
 * Each shadowed session and controller adds itself to a static list when constructed, and
 * controllers are matched to sessions by equal session tokens. Commands travel from a controller,
 * or from its transport controls through their enclosing controller, to the session. They are
 * delivered by reflectively calling same-named methods on the session's mCbStub, with the package
 * name, pid and uid placed before the arguments. State travels back by setting each matching
 * controller shadow's metadata or extras, then posting the MediaController message of that name. A
 * controller built after its session is given the session's last metadata and extras at once, and
 * the resetter empties both lists between tests.
 */
package com.velrevel.streamplayer;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * What Android's media session service does between controllers and their session, which
 * Robolectric leaves out: a MediaController's transport controls and media-button events reach
 * the session of its token (as the system calls the session's callback binder), and the
 * session's metadata and extras reach its controllers (their getters at once, their callbacks
 * through the controller's handlers). Use: @Config(shadows = {SessionRouting.RoutedSession.class,
 * SessionRouting.RoutedController.class, SessionRouting.RoutedControls.class}).
 */
final class SessionRouting {

	private SessionRouting() {
	}

	@Implements(MediaSession.class)
	public static class RoutedSession extends ShadowMediaSession {
		/**
		 * A copy-on-write list, so it can be iterated while entries are added without a
		 * ConcurrentModificationException.
		 */
		private static final List<RoutedSession> sessions = new CopyOnWriteArrayList<>();
		@RealObject private MediaSession session;
		/**
		 * The last values set, handed to controllers constructed later.
		 */
		private MediaMetadata metadata;
		private Bundle extras;

		@Implementation
		protected void __constructor__(Context context, String tag) {
			super.__constructor__(context, tag);
			sessions.add(this);
		}

		@Implementation
		protected void setMetadata(MediaMetadata metadata) {
			this.metadata = metadata;
			// The value is stored before controllers are told, so a controller created meanwhile
			// still gets it.
			RoutedController.tell(session.getSessionToken(), "MSG_UPDATE_METADATA", metadata);
		}

		@Implementation
		protected void setExtras(Bundle extras) {
			this.extras = extras;
			RoutedController.tell(session.getSessionToken(), "MSG_UPDATE_EXTRAS", extras);
		}

		@Resetter
		public static void reset() {
			// Controllers are cleared along with sessions because they are only reached through
			// the tokens of sessions in this list.
			ShadowMediaSession.reset();
			sessions.clear();
			RoutedController.controllers.clear();
		}

		/**
		 * Linear search by token equality; null when no recorded session has the token.
		 */
		static RoutedSession of(MediaSession.Token token) {
			for (RoutedSession s : sessions) {
				if (s.session.getSessionToken().equals(token)) return s;
			}
			return null;
		}

		/**
		 * Does nothing when the controller's token has no recorded session. For seekTo(5000) the
		 * arguments become {package name, pid, uid, 5000L}, four in all, so only an onSeekTo
		 * taking four parameters is called. Every public method that matches both name and count
		 * is invoked, none if nothing matches, and a reflection failure is rethrown as
		 * IllegalStateException.
		 */
		static void send(MediaController controller, String command, Object... args) {
			RoutedSession target = of(controller.getSessionToken());
			if (target == null) return;
			Object[] all = new Object[args.length + 3];
			all[0] = RuntimeEnvironment.getApplication().getPackageName();
			all[1] = Process.myPid();
			all[2] = Process.myUid();
			System.arraycopy(args, 0, all, 3, args.length);
			Object callbackBinder = ReflectionHelpers.getField(target.session, "mCbStub");
			for (Method method : callbackBinder.getClass().getMethods()) {
				if (method.getName().equals(command) && method.getParameterCount() == all.length) {
					try {
						method.invoke(callbackBinder, all);
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
	}

	@Implements(MediaController.class)
	public static class RoutedController extends ShadowMediaController {
		private static final List<RoutedController> controllers = new CopyOnWriteArrayList<>();
		@RealObject private MediaController controller;

		@Implementation
		protected void __constructor__(Context context, MediaSession.Token token) {
			super.__constructor__(context, token);
			controllers.add(this);
			RoutedSession session = RoutedSession.of(token);
			if (session != null) {
				// A controller created after the session starts with the session's current
				// metadata and extras.
				setMetadata(session.metadata);
				setExtras(session.extras);
			}
		}

		@Implementation
		protected boolean dispatchMediaButtonEvent(KeyEvent event) {
			// The key event is sent inside an ACTION_MEDIA_BUTTON intent under EXTRA_KEY_EVENT;
			// true is returned whether or not a session received it.
			RoutedSession.send(controller, "onMediaButtonFromController",
					new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event));
			return true;
		}

		/**
		 * The message is the name of a static int constant on MediaController. A name ending in
		 * METADATA sets metadata and any other name sets extras; postMessage then hands the value
		 * to the controller's registered callbacks through their handlers.
		 */
		static void tell(MediaSession.Token token, String message, Object value) {
			for (RoutedController c : controllers) {
				if (!token.equals(c.controller.getSessionToken())) continue;
				if (message.endsWith("METADATA")) c.setMetadata((MediaMetadata) value);
				else c.setExtras((Bundle) value);
				ReflectionHelpers.callInstanceMethod(MediaController.class, c.controller, "postMessage",
						ClassParameter.from(int.class, ReflectionHelpers.getStaticField(MediaController.class, message)),
						ClassParameter.from(Object.class, value), ClassParameter.from(Bundle.class, null));
			}
		}
	}

	@Implements(MediaController.TransportControls.class)
	public static class RoutedControls {
		@RealObject private MediaController.TransportControls controls;

		private void send(String command, Object... args) {
			// this$0 is the enclosing MediaController of the inner TransportControls instance.
			RoutedSession.send((MediaController) ReflectionHelpers.getField(controls, "this$0"), command, args);
		}

		@Implementation protected void play() { send("onPlay"); }
		@Implementation protected void pause() { send("onPause"); }
		@Implementation protected void stop() { send("onStop"); }
		@Implementation protected void skipToNext() { send("onNext"); }
		@Implementation protected void skipToPrevious() { send("onPrevious"); }
		/**
		 * The position is boxed into a Long, which reflection unboxes for the binder method.
		 */
		@Implementation protected void seekTo(long position) { send("onSeekTo", position); }
		@Implementation protected void playFromMediaId(String mediaId, Bundle extras) { send("onPlayFromMediaId", mediaId, extras); }
		@Implementation protected void sendCustomAction(String action, Bundle args) { send("onCustomAction", action, args); }
	}
}
