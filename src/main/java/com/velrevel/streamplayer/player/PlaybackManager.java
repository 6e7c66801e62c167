/*
 * Coordinates media playback for a service: it receives media-session commands, drives a
 * PlaybackController that is either a local player or a cast player, and turns the controller's
 * state changes back into session playback state and callbacks. The service passed in as the
 * PlaybackCallback receives every outward notification, and session extras bundles carry cast,
 * sleep-timer and download status to clients. currentStream, lastState and position are shared by
 * the session callback, the state listener and switchPlayback. switchPlayback copies them into a
 * new controller when a cast session starts or ends. Icy metadata polling runs only for some
 * remote streams while they play, and cleanup releases listeners, timers, downloads and the
 * poller.
 */
package com.velrevel.streamplayer.player;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.VolumeProviderCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.extras.Constants;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.extras.metadata.IcyMetadataPoller;
import com.velrevel.streamplayer.extras.json.StreamInfo;
import com.velrevel.streamplayer.extras.playback.RecordingController;
import com.velrevel.streamplayer.extras.playlist.PlaylistFactory;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.player.services.PlaybackService;

import io.reactivex.disposables.CompositeDisposable;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

@SuppressWarnings("Convert2Diamond")
public class PlaybackManager implements PlaybackController.StateListener, StreamQueue.MetadataCallback
{
    /**
     * Loads streams by media id and steps to the next or previous one; it is built with this
     * manager as its metadata callback.
     */
    private StreamQueue queue;
    private IcyMetadataPoller icyReader;
    private PlaybackService service;
    /**
     * Last state published by updatePlaybackState, or CONNECTING once a new stream is requested;
     * onPlay, onPlayFromMediaId and switchPlayback read it to decide whether to replay, resume or
     * pause.
     */
    private int lastState;
    /**
     * Saved position in milliseconds, judging by the 10 * 1000 seek steps. It is refreshed on
     * PAUSED and PLAYING, set to 0 on STOPPED, on a new stream and on a skip, and reported in
     * every published playback state.
     */
    private int position;
    private int icyUpdates;
    private WifiManager.WifiLock wifiLock;
    private SessionManager sessionManager;
    private com.google.android.gms.cast.framework.CastSession castSession;
    /**
     * Static, so a holder set by attachVideoView is shared by every manager instance and is passed
     * to each new LocalPlayback; cleanup and switchToAudio set it back to null.
     */
    private static FrameLayout videoView = null;
    private MediaRouter mediaRouter;
    private MediaSessionCallback sessionCallback;

    /**
     * The active controller; after construction it is replaced only through switchPlayback.
     */
    public PlaybackController playback;
    public StreamDownloader downloader;
    /**
     * Latest metadata reported by the queue, kept before being forwarded.
     */
    public MediaMetadataCompat metadata;

    /**
     * Used by the extended download path to record for a set duration; released in cleanup.
     */
    private RecordingController recorder;
    /**
     * At most one countdown is kept; starting a new one cancels the previous timer first.
     */
    private CountDownTimer sleepTimer;
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final SessionManagerListener<com.google.android.gms.cast.framework.CastSession> castListener = new CastSessionListener();
    /**
     * Holds the download and recording subscriptions so cleanup can dispose them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private PlaybackCallback callback;
    /**
     * Non-null while a download or recording is in progress; a new download is refused until a
     * result callback clears it.
     */
    private MediaStream currentDownload;
    /**
     * Stream being played; null until the first play or skip. While it is null, onStateChanged
     * ignores every state and switchPlayback only swaps controllers.
     */
    private MediaStream currentStream;

    /**
     * The callback must be the PlaybackService itself, since it is cast to that type; any other
     * implementation throws ClassCastException here.
     */
    public PlaybackManager(PlaybackCallback callback, Resources resources)
    {
        this.callback = callback;
        this.service = (PlaybackService) callback;
        this.recorder = new RecordingController(service);

        // The Wi-Fi lock is created from the application context's Wi-Fi service in full mode.
        WifiManager wifiMgr = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "mini_lock");

        // The session callback is installed before a controller exists, so session commands route
        // to MediaSessionCallback from here on.
        mediaRouter = MediaRouter.getInstance(service);
        sessionCallback = new MediaSessionCallback();
        service.getMediaSession().setCallback(sessionCallback);

        // castSession is cleared first; initCastContext fills it only if a cast session was
        // already running.
        castSession = null;
        initCastContext();
        // Playback starts on the remote controller when a cast session already exists at
        // construction and castSession.isConnected() is true. Otherwise it starts locally.
        if (castSession != null && castSession.isConnected())
        {
            playback = createRemotePlayback();
        } else
        {
            playback = createLocalPlayback();
        }

        queue = new StreamQueue(service, this);

        // The poller reports stream info through the service callback; onStateChanged decides when
        // it starts and stops.
        icyReader = new IcyMetadataPoller();
        icyReader.setListener(new IcyMetadataPoller.MetadataListener()
        {
            @Override
            public void onMetadata(StreamInfo stream)
            {
                MyApp.logWithSource(this, "Icy metadata changed");
                PlaybackManager.this.callback.onIcyMetadataChanged(stream);
            }
        });
        downloader = new StreamDownloader(service);
    }

    /**
     * Nothing happens unless the session and the value read through session.getCastDevice() are both non-null.
     */
    private void resumeCast(com.google.android.gms.cast.framework.CastSession session)
    {
        Bundle extra = new Bundle();
        if ((session != null) && (session.getCastDevice() != null))
        {
            // The receiver's friendly name is published under mini_cast_connect, then playback
            // moves to a new CastPlayer with resume true, so a stream that was playing keeps
            // playing on the receiver.
            extra.putString("mini_cast_connect", session.getCastDevice().getFriendlyName());
            service.setExtras(extra);
            switchPlayback(createRemotePlayback(), true);
            MyApp.logWithSource(this, "casting resumed");
        }
    }

    /**
     * Publishes a null device name, detaches the session from the router and selects the default
     * route. It then switches to a new local controller with resume false, so a stream that was
     * playing ends up paused locally.
     */
    private void clearCastState()
    {
        Bundle bundle = new Bundle();
        bundle.putString("mini_cast_connect", null);
        service.setExtras(bundle);
        mediaRouter.setMediaSessionCompat(null);
        mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
        switchPlayback(createLocalPlayback(), false);
    }


    /**
     * True only when the status code is ConnectionResult.SUCCESS; every other code counts as
     * unavailable.
     */
    protected boolean isPlayServicesAvailable()
    {
        boolean val = false;
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(service);
        if (code == ConnectionResult.SUCCESS)
        {
            val = true;
        }
        return val;
    }

    /**
     * The cast setup runs only when Play Services reports SUCCESS. Otherwise sessionManager stays
     * null and the constructor chooses local playback.
     */
    protected void initCastContext()
    {
        if (isPlayServicesAvailable())
        {
            // castListener is registered for CastSession events, and castSession picks up a
            // session that is already running.
            sessionManager = CastContext.getSharedInstance(service).getSessionManager();
            sessionManager.addSessionManagerListener(castListener, com.google.android.gms.cast.framework.CastSession.class);
            castSession = sessionManager.getCurrentCastSession();
        }
    }

    /**
     * Clears the shared video holder, closes the queue's Realm, cancels downloads, unregisters the
     * cast listener and releases the recorder. It then disposes download subscriptions, cancels
     * any sleep timer and stops the poller.
     */
    public void cleanup()
    {
        MyApp.logWithSource(this, "playbackmanager CLEANUP ===>");
        videoView = null;
        if (queue != null)
        {
            queue.closeRealm();
        }
        if (downloader != null)
        {
            downloader.cancelAll();
        }

        if (sessionManager != null)
        {
            sessionManager.removeSessionManagerListener(castListener, com.google.android.gms.cast.framework.CastSession.class);
        }
        if (recorder != null)
        {
            recorder.release();
        }
        disposables.dispose();
        if (sleepTimer != null)
        {
            sleepTimer.cancel();
        }
        stopIcy();
    }

    /**
     * Moves playback to a new controller. If a stream is current, its state, position and media
     * are carried over before the old controller is released and reset, and the new one then plays
     * or pauses to match lastState.
     */
    public void switchPlayback(PlaybackController playback, boolean resume)
    {
        if (playback == null)
        {
            throw new IllegalArgumentException("Playback cannot be null");
        }
        // Local playback hands the session back to local (music stream) playback.
        if (playback instanceof LocalPlayback)
        {
            // STREAM_MUSIC is the audio stream the session uses for local volume.
            service.getMediaSession().setPlaybackToLocal(android.media.AudioManager.STREAM_MUSIC);
        }
        if (playback instanceof CastPlayer)
        {
            // A cast player puts the session into remote mode, so volume changes from the session
            // go to RemoteVolumeProvider.
            service.getMediaSession().setPlaybackToRemote(new RemoteVolumeProvider());
        }

        if (currentStream == null)
        {
            this.playback = playback;
        } else
        {
            // get current state
            int lastState = this.lastState;
            // get current position
            int currentPosition = this.playback.getCurrentPosition();
            // A negative position from the old controller is saved as 0.
            if (currentPosition < 0)
            {
                currentPosition = 0;
            }
            // set data on new playback
            playback.setState(lastState);
            // The old controller's position is read before it is released and reset, and the new
            // controller gets state, position and stream before it replaces the field.
            playback.setSavedPosition(currentPosition);
            playback.setMedia(currentStream);

            // release old resources
            this.playback.release();
            this.playback.reset();

            // apply playback
            this.playback = playback;
            MyApp.logWithSource(this, "SWITCH PLAYBACK DESTINATION HERE state = " + lastState);

            // play/pause
            switch (lastState)
            {
                case PlaybackStateCompat.STATE_PAUSED:
                case PlaybackStateCompat.STATE_BUFFERING:
                case PlaybackStateCompat.STATE_CONNECTING:
                    this.playback.pause();
                    break;
                case PlaybackStateCompat.STATE_PLAYING:
                    if (resume && !this.playback.isPlaying())
                    {
                        MyApp.logWithSource(this, "lets play resume");
                        this.playback.play(currentStream);
                    } else if (!resume)
                    {
                        this.playback.pause();
                    } else
                    {
                        // Reached only when resume is true and the new controller already reports
                        // playing.
                        this.playback.reset();
                    }
                    break;
            }
        }
    }

    /**
     * Each call builds a new LocalPlayback bound to the current static video holder, with this
     * manager as its state listener.
     */
    private PlaybackController createLocalPlayback()
    {
        MyApp.logWithSource(this, "casting stoped using local");
        return new LocalPlayback(service, this, videoView);
    }

    /**
     * The cast player gets no video layout.
     */
    private PlaybackController createRemotePlayback()
    {
        MyApp.logWithSource(this, "casting started using remote");
        return new CastPlayer(service, this, null);
    }

    /**
     * Stores the holder statically so later local controllers also render into it, runs the cast
     * setup again and hands the holder to the current controller.
     */
    public void attachVideoView(FrameLayout videoHolder)
    {
        MyApp.logWithSource(this, "Work as video player");
        videoView = videoHolder;
        initCastContext();
        playback.setLayout(videoView);
    }

    /**
     * Detaches video output from the current controller and clears the shared holder, so later
     * local controllers are built without one.
     */
    public void switchToAudio()
    {
        MyApp.logWithSource(this, "Work as audio player");
        videoView = null;
        playback.setLayout(null);
    }

    /**
     * Builds the session playback state from the given state and the saved position, sends it to
     * the callback and records the state as lastState. NONE and STOPPED both publish STOPPED.
     * PAUSED, PLAYING, BUFFERING and ERROR keep the position at speed 1.0. Any other state, such
     * as CONNECTING or REWINDING, publishes position -1 and speed 0.
     */
    public void updatePlaybackState(final int state)
    {
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        if (state == PlaybackStateCompat.STATE_PLAYING)
        {
            stateBuilder.setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE);
        } else
        {
            stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE);
        }

        long pos = this.position;
        stateBuilder.setActions(getPlaybackActions());
        switch (state)
        {
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
                stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, pos, 1.0f);
                break;
            case PlaybackStateCompat.STATE_PAUSED:
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_BUFFERING:
                stateBuilder.setState(state, pos, 1.0f);
                break;
            case PlaybackStateCompat.STATE_ERROR:
                stateBuilder.setState(state, pos, 1.0f);
                break;
            default:
                stateBuilder.setState(state, -1, 0);
                break;
        }

        PlaybackStateCompat playbackState = stateBuilder.build();
        callback.onPlaybackStateChanged(playbackState);
        this.lastState = state;
        MyApp.logWithSource(this, String.format("last state = %s , position %s", state, position));
    }

    /**
     * Offers PAUSE while the controller plays and PLAY otherwise, plus play/pause, skip both ways,
     * play from media id and play from search every time. While playing, the mask is PAUSE |
     * PLAY_PAUSE | SKIP_TO_PREVIOUS | SKIP_TO_NEXT | PLAY_FROM_MEDIA_ID | PLAY_FROM_SEARCH.
     */
    private long getPlaybackActions()
    {
        long actions = 0;
        if (playback.isPlaying())
        {
            actions |= PlaybackStateCompat.ACTION_PAUSE;
        } else
        {
            actions |= PlaybackStateCompat.ACTION_PLAY;
        }
        actions |= PlaybackStateCompat.ACTION_PLAY_PAUSE;
        actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        actions |= PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
        actions |= PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
        return actions;
    }

    /**
     * Stops any running poll first, so only one source is polled, and it resets the update count.
     * External streams are polled at getFormatId and others at getDescription. currentStream must
     * be non-null; the only caller runs inside onStateChanged's null check.
     */
    private void startIcy()
    {
        stopIcy();
        if (currentStream.isExternal())
        {
            icyReader.setSource(currentStream.getFormatId());
        } else
        {
            icyReader.setSource(currentStream.getDescription());
        }
        icyReader.start();
    }

    /**
     * Safe to call repeatedly; most state branches call it, and cleanup does too.
     */
    private void stopIcy()
    {
        icyReader.stop();
        icyUpdates = 0;
        MyApp.logWithSource(this, "IcyAudioMetada STOPED loh");
    }

    /**
     * Entry point for controller state reports and for the session callback's own stop and seek
     * events. Each state gets its side effects, then updatePlaybackState publishes it and stores
     * it as lastState.
     */
    @Override
    public void onStateChanged(int state)
    {
        if (currentStream != null)
        {
            switch (state)
            {
                case PlaybackStateCompat.STATE_NONE:
                    // NONE removes the foreground notification and stops polling, but leaves the
                    // position as it was.
                    service.stopForeground(true);
                    stopIcy();
                    break;
                // The value 20 is turned into STOPPED and, with no break, falls into the STOPPED
                // branch, so it is handled and published exactly like STOPPED.
                case 20:
                    state = PlaybackStateCompat.STATE_STOPPED;

                case PlaybackStateCompat.STATE_STOPPED:
                    // Resetting position makes the next replay from onPlay start at 0.
                    this.position = 0;
                    callback.onPlaybackStopped();
                    service.stopForeground(true);
                    stopIcy();
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                    // Paused leaves foreground mode but keeps the notification, and captures the
                    // position and duration for the published state.
                    callback.onPlaybackPrepared();
                    service.stopForeground(false);
                    stopIcy();
                    this.position = playback.getCurrentPosition();
                    onDurationChanged(playback.getDuration());
                    break;
                case PlaybackStateCompat.STATE_PLAYING:
                    callback.onPlaybackStarted();
                    callback.onPlaybackPrepared();
                    // Polling starts only for a stream with isActive true, zero duration, and
                    // neither local nor cached; any other stream stops it.
                    if (currentStream.isActive() && currentStream.getDuration() == 0 && !currentStream.isLocalMedia() && !currentStream.isCached())
                    {
                        startIcy();
                    } else
                    {
                        stopIcy();
                    }
                    this.position = playback.getCurrentPosition();
                    onDurationChanged(playback.getDuration());
                    break;
                case PlaybackStateCompat.STATE_BUFFERING:
                case PlaybackStateCompat.STATE_CONNECTING:
                    // Polling pauses until the controller reports PLAYING again.
                    stopIcy();
                    break;
                case PlaybackStateCompat.STATE_ERROR:
                    // The controller is reset and the notification removed, but ERROR is still
                    // published and kept as lastState, so a later onPlay replays the stream.
                    playback.reset();
                    callback.onPlaybackStopped();
                    service.stopForeground(true);
                    stopIcy();
                    break;
            }
            updatePlaybackState(state);
        }
    }

    /**
     * Forwarded unchanged to the service callback.
     */
    @Override
    public void onDurationChanged(long duration)
    {
        callback.onDurationChanged(duration);
    }

    /**
     * Kept in the public field before being forwarded to the service callback.
     */
    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata)
    {
        this.metadata = metadata;
        callback.onMetadataChanged(metadata);
    }

    /**
     * Notifications the manager sends to its owner; the constructor also needs the implementation
     * to be a PlaybackService.
     */
    public interface PlaybackCallback
    {
        void onPlaybackStarted();

        void onPlaybackStopped();

        void onPlaybackPrepared();

        void onDurationChanged(long duration);

        void onIcyMetadataChanged(StreamInfo stream);

        void onMetadataChanged(MediaMetadataCompat mediaMetadata);

        void onPlaybackStateChanged(PlaybackStateCompat stateCompat);
    }

    /**
     * Absolute volume with a maximum of 100, starting at 25; onSetVolumeTo stores the requested
     * level in the volume field.
     */
    @SuppressWarnings("deprecation")
    private class RemoteVolumeProvider extends VolumeProviderCompat
    {
        private final String TAG = RemoteVolumeProvider.class.getSimpleName();

        public int volume = 25;

        public RemoteVolumeProvider()
        {
            super(VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, 100, 25);
        }

        @Override
        public void onAdjustVolume(int direction)
        {
            //pengaturan volume dari cast device
        }

        @Override
        public void onSetVolumeTo(int volume)
        {
            this.volume = volume;
        }
    }

    /**
     * Turns media session commands into controller calls and shared-state updates. Several
     * handlers report back through onStateChanged, so they have an effect only once a stream is
     * current.
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback
    {
        @Override
        public void onStop()
        {
            super.onStop();
            MyApp.logWithSource(this, "ONSTOP Called here");
            // The controller is reset first, then STOPPED goes through onStateChanged, which
            // zeroes the position and removes the notification.
            playback.reset();
            onStateChanged(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onPlay()
        {
            super.onPlay();
            MyApp.logWithSource(this, "ONPLAY Called here");
            // After CONNECTING, STOPPED, NONE or ERROR the current stream is replayed from the
            // saved position. Otherwise, for example after PAUSED, start resumes the prepared
            // controller, and nothing happens if it already plays.
            if (lastState == PlaybackStateCompat.STATE_CONNECTING
                    || lastState == PlaybackStateCompat.STATE_STOPPED
                    || lastState == PlaybackStateCompat.STATE_NONE
                    || lastState == PlaybackStateCompat.STATE_ERROR)
            {
                MyApp.logWithSource(this, "replay current stream media");
                playback.setSavedPosition(position);
                playback.play(currentStream);
            } else
            {
                if (!playback.isPlaying())
                {
                    playback.start();
                }
            }
        }

        @Override
        public void onPause()
        {
            super.onPause();
            // Has no effect unless the controller is playing.
            if (playback.isPlaying())
            {
                playback.pause();
            }
        }

        @Override
        public void onRewind()
        {
            // Only while playing: jumps back 10 seconds, so 25000 ms seeks to 15000. It then
            // publishes REWINDING, which updatePlaybackState sends with position -1.
            if (playback.isPlaying())
            {
                int pos = playback.getCurrentPosition();
                pos -= 10 * 1000;
                playback.seekTo(pos);
                onStateChanged(PlaybackStateCompat.STATE_REWINDING);
            }
        }

        @Override
        public void onFastForward()
        {
            if (playback.isPlaying())
            {
                int pos = playback.getCurrentPosition();
                // Jumps forward 10 seconds. It reports FAST_FORWARDING and, like the backward jump, acts
                // only while playing.
                pos += 10 * 1000;
                playback.seekTo(pos);
                onStateChanged(PlaybackStateCompat.STATE_FAST_FORWARDING);
            }
        }

        @Override
        @SuppressWarnings("ObjectEqualsNull")
        public void onPlayFromMediaId(String mediaId, Bundle extras)
        {
            super.onPlayFromMediaId(mediaId, extras);
            // A null stream from the queue changes nothing. If it matches the current stream by
            // URL, state and description and playback has not stopped, failed or reset, only
            // lastState is republished and playback keeps going. Otherwise the new stream starts
            // from 0.
            MediaStream stream = queue.loadStream(mediaId);
            MyApp.logWithSource(this, "STREAM PLAY = " + (stream != null ? stream.getExternalId() : null));
            if (currentStream != null && stream != null && stream.getUrl().equals(currentStream.getUrl())
                    && stream.getState() == currentStream.getState()
                    && stream.getDescription().equals(currentStream.getDescription())
                    && lastState != PlaybackStateCompat.STATE_ERROR
                    && lastState != PlaybackStateCompat.STATE_STOPPED
                    && lastState != PlaybackStateCompat.STATE_NONE)
            {
                onStateChanged(lastState);
            } else if (stream != null)
            {
                // resources cleanup
                service.resetPlaybackState();
                // prepare media
                // apply stream
                position = 0;
                playback.setSavedPosition(position);
                // Marking CONNECTING here means onPlay replays the stream and switchPlayback
                // pauses it if either runs before the controller reports a state.
                lastState = PlaybackStateCompat.STATE_CONNECTING;
                currentStream = stream;

                MyApp.logWithSource(this, "media stream url = " + currentStream.getDescription());

                playback.play(currentStream);
            }
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras)
        {
            super.onPlayFromUri(uri, extras);
        }

        @Override
        public void onCustomAction(String sessionCommand, Bundle args)
        {
            super.onCustomAction(sessionCommand, args);

            // adjust playback aspect ratio
            if (sessionCommand.equalsIgnoreCase("toggle_ascpect")
                    && playback != null && playback.isPlaying())
            {
                playback.toggleAspectRatio();
            }

            // handle other commands
            if (sessionCommand.equalsIgnoreCase("error_retry"))
            {
                onPlayFromMediaId(currentStream.getUrl(), null);
            }

            if (sessionCommand.equalsIgnoreCase("mini_sleep_timer_state"))
            {
                // Every sleep-timer command, the cancel state included, is ignored while the
                // controller is not playing.
                if (playback != null && !playback.isPlaying())
                {
                    return;
                }

                // Both values default to 0 when missing, which makes neither branch below run.
                int state = args.getInt("mini_sleep_timer_state", 0);
                final int duration = args.getInt("mini_sleep_timer_duration", 0);

                // State 1 with a positive duration in minutes starts a timer; clients first see
                // state 1 with that minute count.
                if (state == 1 && duration > 0)
                {
                    if (sleepTimer != null)
                    {
                        sleepTimer.cancel();
                    }

                    MyApp.logWithSource(this, "auto sleep for " + duration);

                    Bundle bundle = new Bundle();
                    bundle.putInt("mini_sleep_timer_state", 1);
                    bundle.putLong("mini_sleep_timer_duration", duration);
                    service.setExtras(bundle);

                    // Minutes become milliseconds: 15 minutes gives 15 * 1000 * 60 = 900000.
                    int millis = duration * 1000 * 60;
                    Answers.getInstance().logCustom(new CustomEvent("Sleep")
                            .putCustomAttribute("minutes", millis)
                            .putCustomAttribute("Media Type", currentStream.isActive()? "Audio" : "Video")
                            .putCustomAttribute("Media Location", (currentStream.isCached()
                                    || currentStream.isLocalMedia())? "Local" : "Remote"));
                    // Ticks once a second and publishes state 2 with the whole seconds left;
                    // 899500 ms left is sent as 899.
                    sleepTimer = new CountDownTimer(millis, 1000L)
                    {
                        @Override
                        public void onTick(long millisUntilFinished)
                        {
                            Bundle bundle = new Bundle();
                            bundle.putInt("mini_sleep_timer_state", 2);
                            bundle.putLong("mini_sleep_timer_duration",
                                    millisUntilFinished / 1000);
                            service.setExtras(bundle);
                        }

                        @Override
                        public void onFinish()
                        {
                            // When time runs out, playback pauses and state 3 with duration 0 is
                            // published only if the controller is still playing.
                            if (playback.isPlaying())
                            {
                                playback.pause();
                                Bundle bundle = new Bundle();
                                bundle.putInt("mini_sleep_timer_state", 3);
                                bundle.putLong("mini_sleep_timer_duration", 0);
                                service.setExtras(bundle);
                                sleepTimer = null;
                            }
                        }
                    };
                    sleepTimer.start();
                }

                // State 4 cancels: clients get 4 if a timer was running and 5 if none was.
                if (state == 4)
                {
                    Bundle bundle = new Bundle();
                    if (sleepTimer != null)
                    {
                        MyApp.logWithSource(this, "auto sleep cancelled ");

                        sleepTimer.cancel();
                        bundle.putInt("mini_sleep_timer_state", 4);
                        service.setExtras(bundle);
                        sleepTimer = null;
                    } else
                    {
                        MyApp.logWithSource(this, "timer not running");
                        bundle.putInt("mini_sleep_timer_state", 5);
                        service.setExtras(bundle);
                    }
                }
            }

            // A download starts only when the downloader exists and no other download or recording
            // is in progress.
            if (sessionCommand.equalsIgnoreCase("mini_download_start")
                    && downloader != null && currentDownload == null)
            {
                // The extended path records through the recorder. A positive duration records into
                // a new database copy of the current stream titled with the current date and time.
                // A duration of 0 copies the current stream.
                if (PlaylistFactory.getAppConfig().isExtendedDownload())
                {
                    int duration = args.getInt("mini_recording_duration", 0);
                    recorder.setDuration(duration);
                    Answers.getInstance().logCustom(new CustomEvent("Download")
                            .putCustomAttribute("EXTENDED", 1)
                            .putCustomAttribute("MODE", duration > 0? "RECORD" : "COPY")
                            .putCustomAttribute("Media Type", currentStream.isActive()? "Audio" : "Video"));
                    currentDownload = currentStream;
                    if (duration > 0)
                    {
                        String title = DateFormat.getDateTimeInstance().format(new Date());
                        currentDownload = StreamDatabase
                                .createStreamCopy(currentStream.getUrl(), title);
                    } else
                    {
                        recorder.setDuration(0);
                    }
                    // The subscription goes into disposables so cleanup can cancel it.
                    disposables.add(downloader.recordStream(recorder, currentDownload, new
                            StreamDownloader.DownloadCallback(){
                        @Override
                        public void onResult(Bundle data)
                        {
                            service.setExtras(data);
                            int state = data.getInt("mini_download_state");
                            // Only the ENDED and failed states clear currentDownload, which lets
                            // another download start. Other progress states are just forwarded to
                            // the session extras.
                            if (state == Constants.DOWNLOAD_STATE_ENDED || state == ListItem.MODE_106)
                            {
                                currentDownload = null;
                            }
                        }
                    }));
                } else
                {
                    // The standard path always copies the current stream, with no recorder.
                    Answers.getInstance().logCustom(new CustomEvent("Download")
                            .putCustomAttribute("STANDARD", 1)
                            .putCustomAttribute("MODE", "COPY")
                            .putCustomAttribute("Media Type", currentStream.isActive()? "Audio" : "Video"));
                    currentDownload = currentStream;
                    disposables.add(downloader.downloadStream(currentStream, new StreamDownloader.DownloadCallback(){
                        @Override
                        public void onResult(Bundle data)
                        {
                            service.setExtras(data);
                            int state = data.getInt("mini_download_state");
                            // As on the extended path, only the ended and failed states free
                            // currentDownload for another download.
                            if (state == Constants.DOWNLOAD_STATE_ENDED || state == ListItem.MODE_106)
                            {
                                currentDownload = null;
                            }
                        }
                    }));
                }
            }

            if (sessionCommand.equalsIgnoreCase("mini_download_stop")
                    && currentDownload != null)
            {
                // Type 2 checks the database for a recording of the current stream under the
                // download's URL. Type 1 requires the download to be the current stream. Any other
                // type stops without a check.
                int type = args.getInt("mini_download_type");
                boolean flagCondition = true;
                if (type == 2)
                {
                    flagCondition = StreamDatabase.hasRecordedStream(currentStream.getUrl(),
                            currentDownload.getUrl());
                } else if (type == 1)
                {
                    flagCondition = TextUtils.equals(currentDownload.getUrl(), currentStream.getUrl());
                }
                if (flagCondition)
                {
                    // The local-media check's result is published, and any result clears
                    // currentDownload.
                    downloader.checkLocalMedia(recorder, currentDownload, new StreamDownloader.DownloadCallback()
                    {
                        @Override
                        public void onResult(Bundle data)
                        {
                            service.setExtras(data);
                            currentDownload = null;
                        }
                    });
                }

            }
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver
                cb)
        {
            super.onCommand(command, extras, cb);
            if ("command_example".equalsIgnoreCase(command))
            {
            }
        }

        @Override
        public void onSeekTo(long pos)
        {
            // The requested position is narrowed from long to int before seeking.
            super.onSeekTo(pos);
            playback.seekTo((int) pos);
        }

        @Override
        public void onSkipToNext()
        {
            super.onSkipToNext();
            // A null result from the queue leaves playback untouched; otherwise the next stream
            // plays from 0 on the current controller.
            MediaStream stream = queue.next();
            if (stream != null)
            {
                currentStream = stream;
                position = 0;
                playback.setSavedPosition(position);
                playback.play(currentStream);
            }
        }

        @Override
        public void onSkipToPrevious()
        {
            super.onSkipToPrevious();
            // Mirrors onSkipToNext with the queue's previous stream.
            MediaStream stream = queue.previous();
            if (stream != null)
            {
                currentStream = stream;
                position = 0;
                playback.setSavedPosition(position);
                playback.play(currentStream);
            }
        }
    }


    /**
     * Follows the cast session lifecycle: a start or a resume that was not suspended moves
     * playback to a cast player, an end returns it to a local player, and ending saves the
     * position first.
     */
    private class CastSessionListener implements SessionManagerListener<com.google.android.gms.cast.framework.CastSession>
    {
        @Override
        public void onSessionEnded(com.google.android.gms.cast.framework.CastSession session, int error)
        {
            clearCastState();
            MyApp.logWithSource(this, "casting ended");
        }

        @Override
        public void onSessionStartFailed(com.google.android.gms.cast.framework.CastSession session, int error)
        {

        }

        @Override
        public void onSessionSuspended(com.google.android.gms.cast.framework.CastSession session, int error)
        {
            MyApp.logWithSource(this, "casting suspended");
        }

        @Override
        public void onSessionResuming(com.google.android.gms.cast.framework.CastSession session, String sessionId)
        {
            MyApp.logWithSource(this, "casting resuming");
        }

        @Override
        public void onSessionResumeFailed(com.google.android.gms.cast.framework.CastSession session, int statusCode)
        {

        }

        @Override
        public void onSessionStarted(com.google.android.gms.cast.framework.CastSession session, String sessionId)
        {
            Bundle extra = new Bundle();
            // The device name is published before the switch, and resume is true so a playing
            // stream continues on the receiver.
            extra.putString("mini_cast_connect", session.getCastDevice().getFriendlyName());
            service.setExtras(extra);
            MyApp.logWithSource(this, "casting started");
            switchPlayback(createRemotePlayback(), true);
        }

        @Override
        public void onSessionResumed(com.google.android.gms.cast.framework.CastSession session, boolean wasSuspended)
        {
            // Only a resume that was not suspended switches playback; the other case only leaves
            // the current controller in place.
            if (!wasSuspended)
            {
                resumeCast(session);
            }
        }

        @Override
        public void onSessionStarting(com.google.android.gms.cast.framework.CastSession session)
        {

        }

        @Override
        public void onSessionEnding(com.google.android.gms.cast.framework.CastSession session)
        {
            // The controller saves its position while the session still exists, before
            // onSessionEnded switches back to local playback.
            if (playback != null)
            {
                playback.savePosition();
            }
            MyApp.logWithSource(this, "casting ending");
        }


    }

}
