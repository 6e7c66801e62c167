/*
 * Keeps PlaybackService's foreground notification in step with its own media session through a
 * MediaControllerCompat. startNotification registers this object as the controller's callback and
 * puts the service in the foreground, after which each playback-state, metadata or extras change
 * rebuilds the notification. stopNotification unregisters, leaves the foreground and cancels the
 * notification. The started flag is the one piece of state tying callback registration to posting.
 */
package com.velrevel.streamplayer.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.player.services.PlaybackService;

/**
 * The playback notification of PlaybackService (id 1): the session's title and description with
 * previous / play-pause / next controls that reach the media session as media-button events, and
 * "stop casting" while a cast device is connected. It follows the session while it is shown.
 */
public class NotificationManager extends MediaControllerCompat.Callback {

    /**
     * One fixed id, so startForeground and each notify replace the same notification rather than
     * adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    private final PlaybackService service;
    private final MediaControllerCompat controller;
    /**
     * Stops a second startNotification from registering the callback twice, and stops update from
     * posting once stopped.
     */
    private boolean started;

    public NotificationManager(PlaybackService service) throws RemoteException {
        this.service = service;
        // The session must already exist; MediaControllerCompat's constructor can throw
        // RemoteException, which is passed on.
        controller = new MediaControllerCompat(service, service.getMediaSession().getSessionToken());
    }

    // Shows the notification and keeps the service in the foreground
    public void startNotification() {
        if (!started) {
            started = true;
            controller.registerCallback(this);
        }
        // Runs on every start, not only the first, so the notification is rebuilt from the current
        // session state each time.
        service.startForeground(NOTIFICATION_ID, buildNotification());
    }

    public void stopNotification() {
        if (started) {
            started = false;
            controller.unregisterCallback(this);
        }
        // stopForeground(true) drops the foreground notification; the cancel also removes one
        // posted through notify.
        service.stopForeground(true);
        NotificationManagerCompat.from(service).cancel(NOTIFICATION_ID);
    }

    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
        update();
    }

    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {
        update();
    }

    @Override
    public void onExtrasChanged(Bundle extras) {
        update();
    }

    private void update() {
        // Skips posting once stopped, so a late callback cannot bring back a cancelled
        // notification.
        if (started) {
            NotificationManagerCompat.from(service).notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        // Creating a channel that already exists is allowed, so doing it on each build keeps it
        // present before the first startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((android.app.NotificationManager) service.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel(CHANNEL_ID, service.getString(R.string.app_name),
                            android.app.NotificationManager.IMPORTANCE_LOW));
        }
        PlaybackStateCompat state = controller.getPlaybackState();
        // Buffering counts as playing, so while a stream loads the middle button shows Pause and
        // sends KEYCODE_MEDIA_PAUSE.
        boolean playing = state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING
                || state.getState() == PlaybackStateCompat.STATE_BUFFERING);
        MediaMetadataCompat metadata = controller.getMetadata();
        MediaDescriptionCompat description = metadata != null ? metadata.getDescription() : null;
        Bundle extras = controller.getExtras();
        // A device name in the session extras becomes the subtext and adds the stop-casting
        // action.
        String castDevice = extras != null ? extras.getString("mini_cast_connect") : null;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(description != null ? description.getTitle() : service.getString(R.string.app_name))
                .setContentText(description != null ? description.getDescription() : null)
                .setSubText(castDevice)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .addAction(android.R.drawable.ic_media_previous, "Previous", mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play",
                        mediaButton(playing ? KeyEvent.KEYCODE_MEDIA_PAUSE : KeyEvent.KEYCODE_MEDIA_PLAY))
                .addAction(android.R.drawable.ic_media_next, "Next", mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT));
        if (castDevice != null) {
            Intent stopCasting = new Intent(service, PlaybackService.class)
                    .setAction("com.jogapp.streamplayer.ACTION_CMD")
                    .putExtra("CMD_NAME", "CMD_STOP_CASTING");
            // A fourth action, outside the compact view, which shows only the first three.
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop casting",
                    PendingIntent.getService(service, 0, stopCasting, flags()));
        }
        // Tapping the notification opens the app's launcher activity; with no launch intent no
        // content intent is set.
        Intent launch = service.getPackageManager().getLaunchIntentForPackage(service.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(service, 0, launch, flags()));
        }
        // Indices 0, 1 and 2 are previous, play/pause and next, in the order the actions were
        // added.
        builder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(service.getMediaSession().getSessionToken())
                .setShowActionsInCompactView(0, 1, 2));
        return builder.build();
    }

    // A media-button event for the service, which hands it to the media session
    private PendingIntent mediaButton(int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setClass(service, PlaybackService.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // The key code doubles as the request code, so each button gets its own PendingIntent;
        // with one shared code the intents would differ only in extras and FLAG_UPDATE_CURRENT
        // would make every button send the last key.
        return PendingIntent.getService(service, keyCode, intent, flags());
    }

    private static int flags() {
        // FLAG_IMMUTABLE exists from API 23; newer Android versions require a mutability flag on
        // every PendingIntent.
        return PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }
}
