// Stand-in for the Cast framework's com.google.android.gms.cast.framework.media.RemoteMediaClient
// (not served by Maven Central; a cast device is not rebuilt here): the remote player of a
// CastSession. It keeps the MediaInfo it was asked to load, moves through the player states that
// load, play, pause, seek and stop lead to, and tells its listeners on the main looper, as the
// device's status messages would arrive.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private long position;
    private long positionTime;

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Unlike the Cast SDK, where load sends a request to the receiver and returns a PendingResult,
     * this stub returns nothing and sets the state here at once. Listeners hear of it later, from
     * the main looper.
     */
    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        this.mediaInfo = mediaInfo;
        idleReason = MediaStatus.IDLE_REASON_NONE;
        moveTo(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, playPosition, true);
    }

    /**
     * play, pause, seek and stop likewise return nothing here, where the SDK returns a
     * PendingResult. They also do nothing while hasMediaSession is false.
     */
    public void play() {
        if (hasMediaSession()) {
            moveTo(MediaStatus.PLAYER_STATE_PLAYING, getApproximateStreamPosition(), false);
        }
    }

    public void pause() {
        if (hasMediaSession()) {
            moveTo(MediaStatus.PLAYER_STATE_PAUSED, getApproximateStreamPosition(), false);
        }
    }

    public void seek(long position) {
        if (hasMediaSession()) {
            moveTo(playerState, position, false);
        }
    }

    public void stop() {
        if (hasMediaSession()) {
            idleReason = MediaStatus.IDLE_REASON_CANCELED;
            moveTo(MediaStatus.PLAYER_STATE_IDLE, getApproximateStreamPosition(), false);
        }
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public int getPlayerState() {
        return playerState;
    }

    public int getIdleReason() {
        return idleReason;
    }

    public boolean hasMediaSession() {
        return mediaInfo != null && playerState != MediaStatus.PLAYER_STATE_IDLE;
    }

    public boolean isPlaying() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public long getApproximateStreamPosition() {
        if (playerState != MediaStatus.PLAYER_STATE_PLAYING) {
            return position;
        }
        return position + SystemClock.elapsedRealtime() - positionTime;
    }

    public long getStreamDuration() {
        return mediaInfo == null ? 0 : mediaInfo.getStreamDuration();
    }

    private void moveTo(int state, long newPosition, final boolean newMedia) {
        playerState = state;
        position = newPosition;
        positionTime = SystemClock.elapsedRealtime();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : new ArrayList<>(listeners)) {
                    if (newMedia) {
                        listener.onMetadataUpdated();
                    }
                    listener.onStatusUpdated();
                }
            }
        });
    }

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }
}
