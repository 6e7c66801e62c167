/*
 * Keeps a MediaSessionCompat and a PlaybackManager and turns the manager's playback callbacks into
 * session state, metadata and the tray notification. In-app clients use PlaybackServiceConnection,
 * which starts and binds the service and gets the instance through the local binder. Media browser
 * clients get the MediaBrowserServiceCompat binder, and only this package is given a root. A
 * delayed stop handler is re-armed on each start command and on stop, and ends the service after
 * 30 seconds unless playback or a download is active. onDestroy releases the session and nulls it,
 * and most callbacks check for that null.
 */
package com.velrevel.streamplayer.player.services;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.extras.json.StreamInfo;
import com.velrevel.streamplayer.player.NotificationManager;
import com.velrevel.streamplayer.player.PlaybackManager;

import java.lang.ref.WeakReference;
import java.util.List;

public class PlaybackService extends MediaBrowserServiceCompat implements
		PlaybackManager.PlaybackCallback {

    /**
     * Idle time, 30 seconds, between a stop trigger and the check that may stop the service.
     */
    private static final long STOP_DELAY_MS = 30000L;

    /**
     * Returned by onBind for any intent that is not a media browser bind; fromBinder casts back to
     * LocalBinder.
     */
    private final IBinder localBinder = new LocalBinder();
    
    /**
     * Holds the service only through a weak reference, so a pending delayed message does not keep
     * the service reachable.
     */
    private final DelayedStopHandler delayedStopHandler = new DelayedStopHandler(this);
    private MediaSessionCompat mediaSession;
    private PlaybackManager playbackManager;
    private NotificationManager notificationManager; //The system tray notifications

	private class LocalBinder extends Binder {
		public PlaybackService getService() {
			return PlaybackService.this;
		}
	}

	/**
	 * A null layout makes the manager switch to audio-only; otherwise video is attached to the
	 * given layout. It needs onCreate to have run, since playbackManager is set there.
	 */
	public void setBannerLayout(FrameLayout newBanner) {
		if (newBanner == null) {
			playbackManager.switchToAudio();
		} else {
			playbackManager.attachVideoView(newBanner);
		}
	}

	/*
    * Handle player events
    * Also update notifications and MediaSession accordingly
    * */
	@Override
	public void onPlaybackPrepared() {
		if (mediaSession != null) mediaSession.setActive(true);
		// Cancels any pending delayed stop and then starts the service on itself, so it stays
		// started when every bound client unbinds.
		delayedStopHandler.removeCallbacksAndMessages(null);
		Intent intent = new Intent(getApplicationContext(), PlaybackService.class);
		startService(intent);
	}

	@Override
	public void onPlaybackStarted() {
		// Has no null check, so it relies on onCreate having built notificationManager.
		notificationManager.startNotification();
	}
	//Take the service out of the foreground and schedule the delayed stop
	@Override
	public void onPlaybackStopped() {
		stopForeground(true);
		if (notificationManager != null)
			notificationManager.stopNotification();
		// Replaces any pending stop with a fresh 30-second one instead of stacking a second
		// message.
		delayedStopHandler.removeCallbacksAndMessages(null);
		delayedStopHandler.sendEmptyMessageDelayed(0, STOP_DELAY_MS);
	}
	//Update MediaSession when the playback engine generates a new state
	@Override
	public void onPlaybackStateChanged(PlaybackStateCompat newState) {
		if (mediaSession != null) {
			mediaSession.setPlaybackState(newState);
			// Marks the session active on every state change, not just on prepare.
			mediaSession.setActive(true);
		}
	}
	//Update MediaSession on new metadata/track
	@Override
	public void onMetadataChanged(MediaMetadataCompat mediaMetadata) {
		if (mediaSession != null) {
			mediaSession.setMetadata(mediaMetadata);
		}
	}
	//Update MediaSession on new duration
	@Override
	public void onDurationChanged(long durationInMs) {
		if (mediaSession != null) {
			// The duration is merged into the current metadata; if none has been set yet, the new
			// duration is dropped.
			MediaMetadataCompat metadata = mediaSession.getController().getMetadata();
			if (metadata == null) {
				return;
			}
			MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(metadata);
			builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationInMs);
			mediaSession.setMetadata(builder.build());
		}
	}
    //Handles the description and artwork metadata
    @Override
    public void onIcyMetadataChanged(StreamInfo newInfo) {
		if (mediaSession != null) {
			MediaMetadataCompat metadata = mediaSession.getController().getMetadata();
			// With no metadata yet, the stream info starts a new set.
			MediaMetadataCompat.Builder builder = metadata == null ? new MediaMetadataCompat.Builder() : new MediaMetadataCompat.Builder(metadata);
			// A null title writes an empty description, clearing the old one. A null cover leaves
			// any earlier artwork in place, so a stream that sends only a title keeps the previous
			// cover.
			if (newInfo.title != null)
				builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, newInfo.title);
			else builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, ""); //Clear
			if (newInfo.cover != null) {
				builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, newInfo.cover);
				builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, newInfo.cover);
			}
			mediaSession.setMetadata(builder.build());
		}
    }

	public void setExtras(Bundle newBundle) {
		if (mediaSession != null)
			mediaSession.setExtras(newBundle);
	}
	//Clear the extras and put the session into the connecting state
	public void resetPlaybackState() {
		if (mediaSession != null) {
			mediaSession.setExtras(null);
			PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
			// Position 0 and speed 0f, reported while a new stream connects.
			builder.setState(PlaybackStateCompat.STATE_CONNECTING, 0, 0f);
			mediaSession.setPlaybackState(builder.build());
		}
	}

	//Starts, binds and unbinds the service for a client
	public static class PlaybackServiceConnection {
		public interface ConnectionCallback {
			void onPlaybackServiceConnected(PlaybackService service);

			void onPlaybackServiceDisconnected();
		}

		private final ConnectionCallback callback;
		private final Context context;
		/**
		 * Set from the bindService result and cleared by disconnect or a system disconnect. It
		 * also makes onServiceConnected ignore a binding that arrives after disconnect.
		 */
		private boolean connected = false;
		private PlaybackService connectedService;
		private final ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (connected) {
					connectedService = PlaybackService.fromBinder(service);
					if (connectedService != null)
						callback.onPlaybackServiceConnected(connectedService);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Clearing the flag lets connect() be called again without throwing.
				connected = false;
				callback.onPlaybackServiceDisconnected();
			}
		};

		public PlaybackServiceConnection(Context c, ConnectionCallback cb) {
			if (c == null || cb == null)
				throw new IllegalArgumentException("Context and callback can't be null");
			this.context = c;
			this.callback = cb;
		}

		private static Intent createIntent(Context context) {
			return new Intent(context, PlaybackService.class);
		}

		private static void startPlaybackService(Context context) {
			context.startService(createIntent(context));
		}

		/**
		 * Starts the service before binding so it outlives the binding. If bindService returns
		 * false, connected stays false and connect can be retried. A second call while connected
		 * throws.
		 */
		public void connect() {
			if (connected)
				throw new IllegalStateException("already connected");
			startPlaybackService(context);
			connected = context.bindService(createIntent(context), connection,
					Context.BIND_AUTO_CREATE);
		}

		/**
		 * Unbinds only while bound, so repeated calls do nothing.
		 */
		public void disconnect() {
			if (connected && connection != null) {
				connected = false;
				context.unbindService(connection);
			}
		}
	}

	public static PlaybackService fromBinder(IBinder service) {
		// Throws ClassCastException for any binder other than LocalBinder, such as the one
		// returned for media browser clients.
		LocalBinder lb = (LocalBinder) service;
		return lb.getService();
	}

    @Override
    public IBinder onBind(Intent intent) {
		// Binds carrying the media browser action get the superclass binder. Every other bind gets
		// the local binder.
		if ("android.media.browse.MediaBrowserService".equals(intent.getAction())) { //Media browser clients
			return super.onBind(intent);
		}
        return localBinder; //App internal requesting
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }
    
    @Override
    public void onCreate() {
		super.onCreate();
		MyApp.logWithSource(this, "PLAYBACKSERVICE ONCREATE");
		// The session is built before the manager and notification manager are created.
		initMediaSession();
        playbackManager = new PlaybackManager(this, getResources());
        try {
			// A RemoteException here becomes an IllegalStateException, so creation fails outright.
			notificationManager = new NotificationManager(this);
        } catch (RemoteException e) {
	        throw new IllegalStateException("Could not create a NotificationManager", e);
        }
    }
    //Handle cleanup when the service destroys
    @Override
    public void onDestroy() {
		MyApp.logWithSource(this, "PLAYBACKSERVICE ONDESTROY");
        playbackManager.cleanup();
        playbackManager = null;
        // The session is released and nulled after the manager is cleaned up, so null-checking
        // callbacks ignore it from then on.
        mediaSession.release();
        mediaSession = null;
		NotificationManagerCompat.from(this).cancel(1);
		notificationManager.stopNotification();
		// Drops any pending delayed stop so the handler does not act after destruction.
		delayedStopHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Stop playback and the service when the task is removed
		if (playbackManager != null) {
			// Resets the player and runs the normal stop path, then stops at once instead of
			// waiting for the delayed stop.
			playbackManager.playback.reset();
			onPlaybackStopped();
			MyApp.logWithSource(this, "TASK REMOVED");
			stopSelf();
		}
    }

    private void initMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        // Media buttons and transport controls are routed to this session.
        mediaSession = new MediaSessionCompat(getApplicationContext(), "MINI", mediaButtonReceiver, null);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
        mediaSession.setMediaButtonReceiver(mediaPendingIntent);
		setSessionToken(mediaSession.getSessionToken());
    }
    

	@Override
	public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
		// Returning null refuses the connection to any other package.
		if (TextUtils.equals(clientPackageName, getPackageName())) //Only our own package may browse
			return new MediaBrowserServiceCompat.BrowserRoot(getString(R.string.app_name), null);
		return null; //Not allowed
	}

	//No browsable children
	@Override
	public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
		// A null result: there are no browsable children.
		result.sendResult(null);
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            String command = intent.getStringExtra("CMD_NAME");
            // Command intents are checked only for CMD_STOP_CASTING, which ends the current cast
            // session with stopCasting true. Other commands are ignored.
            if ("com.jogapp.streamplayer.ACTION_CMD".equals(action)) {
				if ("CMD_STOP_CASTING".equals(command))
					com.google.android.gms.cast.framework.CastContext.getSharedInstance(this).getSessionManager().endCurrentSession(true);
            } else {
                // Try to handle the intent as a media button event
                MediaButtonReceiver.handleIntent(mediaSession, intent);
            }
        }
		//Start the delayed stopper
	    delayedStopHandler.removeCallbacksAndMessages(null);
	    // Every start command re-arms the 30-second check. With START_STICKY a restart may deliver
	    // a null intent, which skips straight to here.
	    delayedStopHandler.sendEmptyMessageDelayed(0, STOP_DELAY_MS);
        return START_STICKY;
    }

    /**
     * Stops the service after a delay unless playback or a download is still in progress.
     */
     private static class DelayedStopHandler extends Handler {
	     private final WeakReference<PlaybackService> serviceRef;
	     private DelayedStopHandler(PlaybackService service) {
		     serviceRef = new WeakReference<>(service);
	     }
	     @Override
	     public void handleMessage(Message msg) {
		     PlaybackService service = serviceRef.get();
		     // If any of these parts is missing, the message does nothing and the service keeps
		     // running.
		     if (service != null && service.playbackManager != null && service.playbackManager.playback != null && service.playbackManager.downloader != null) {
			     // While busy the stop is skipped and not rescheduled, so only a later trigger
			     // arms another check.
			     if (service.playbackManager.playback.isPlaying() || service.playbackManager.downloader.hasActiveTasks()) {
				     MyApp.logWithSource(this, "Ignoring delayed stop since the this service is in use.");
				     return;
			     }
			     MyApp.logWithSource(this, "Stopping service with delay handler.");
			     // Leaves the foreground and removes the notification before stopping.
			     service.stopForeground(true);
			     service.stopSelf();
		     }
	     }
     }
}
