/*
 * Plays one media stream with either the ijk FFmpeg player or ExoPlayer, in a video container or
 * audio only. play() picks the URI: a cached file, a URL extracted earlier, or a fresh extraction
 * whose result arrives in onExtractResult. From there setDataSource and openMedia build the
 * player, attach the listeners and prepare it asynchronously. currentState follows the real
 * player, while targetState records what the caller asked for, so a start or seek requested too
 * early is applied later in onPrepared or onSurfaceChanged. When the first ijk attempt fails, the
 * error path retries once with ExoPlayer; for external streams it can then re-extract the URL once
 * before it reports STATE_ERROR.
 */
package com.velrevel.streamplayer.player;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.extras.StreamParser;
import com.velrevel.streamplayer.extras.parse.HeaderParser;
import com.velrevel.streamplayer.extras.parse.RtmpParser;
import com.velrevel.streamplayer.extras.json.StreamInfo;
import com.velrevel.streamplayer.extras.json.YtdlMediaInfo;
import com.velrevel.streamplayer.extras.playlist.PlaylistFactory;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.player.media.FileDataSource;
import com.velrevel.streamplayer.player.media.MediaController;
import com.velrevel.streamplayer.player.media.RenderView;
import com.velrevel.streamplayer.player.media.SurfaceRenderView;
import com.velrevel.streamplayer.player.media.TextureRenderView;
import com.velrevel.streamplayer.player.ytdl.YtdlClient;
import com.velrevel.streamplayer.player.ytdl.YtdlListener;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.danmaku.ijk.media.exo.IjkExoMediaPlayer;
import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.IjkTimedText;

/**
 * Acts as the audio focus listener, the PlaybackController handed to callers, and the listener for
 * its own URL extractor.
 */
public class LocalPlayback implements AudioManager.OnAudioFocusChangeListener, PlaybackController, YtdlListener {
    /**
     * Player states held in currentState and targetState. isInPlaybackState treats ERROR, IDLE and
     * PREPARING as not ready, so start, pause, seek and volume calls only reach the player in the
     * other states.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;
    /**
     * RENDER_NONE is used when audio only and means no view is added to any container.
     */
    private static final int RENDER_NONE = 0;
    private static final int RENDER_SURFACE_VIEW = 1;
    private static final int RENDER_TEXTURE_VIEW = 2;
    /**
     * Only these two player types are compared against playerType; createPlayer builds ExoPlayer
     * for PLAYER_EXO and the ijk player for any other value, including values read back from the
     * stream.
     */
    private static final int PLAYER_IJK = 0;
    private static final int PLAYER_EXO = 3;
    /**
     * Indexes cycled by toggleAspectRatio; each value is passed unchanged to the render view.
     */
    private static final int[] ASPECT_RATIO_MODES = {0, 1, 2, 3, 4, 5};
    private IMediaPlayer.OnCompletionListener userCompletionListener;
    private IMediaPlayer.OnPreparedListener userPreparedListener;
    private IMediaPlayer.OnErrorListener userErrorListener;
    private IMediaPlayer.OnInfoListener userInfoListener;
    /**
     * Seek target held until the player can seek; applied in onPrepared or onSurfaceChanged. Zero
     * means none, so a request to seek to 0 is never deferred. prepareUri resets it, so
     * setSavedPosition only takes effect if called after the data source is given and before
     * preparation ends.
     */
    private int pendingSeekPosition;
    /**
     * Last percentage from the buffering listener; reset to 0 each time a player is opened.
     */
    private int bufferPercentage;
    private long startTime;
    /**
     * Receives PlaybackStateCompat codes and duration changes; on completion it is sent the raw
     * code 20.
     */
    private PlaybackController.StateListener playbackCallback;
    /**
     * Null when audio only; every view operation on it is guarded or only reached with a video
     * layout.
     */
    private FrameLayout videoContainer;
    /**
     * Lets openMedia proceed without a surface and makes createPlayer disable video decoding and
     * display for ijk.
     */
    private boolean audioOnly;
    private int playerType;
    /**
     * Stream URL captured when an extraction starts; onExtractResult applies a result only if it
     * still equals the current stream's URL.
     */
    private String currentMediaId;
    private int savedPosition;
    private WeakReference<FrameLayout> containerRef;
    private MediaStream mediaStream;
    /**
     * Guards against registering or unregistering the noisy receiver twice, which the platform
     * would reject.
     */
    private volatile boolean receiverRegistered;
    private YtdlClient urlExtractor;
    private Context appContext;
    private IMediaPlayer mediaPlayer;
    private final AudioManager audioManager;
    /**
     * currentState mirrors the player; targetState is the state the caller wants, kept across
     * player rebuilds when releasePlayer(false) is used.
     */
    private int currentState = STATE_IDLE;
    private int targetState = STATE_IDLE;
    /**
     * Set in onSurfaceCreated and cleared in onSurfaceDestroyed; openMedia refuses to open a video
     * player while it is null.
     */
    private RenderView.RenderSurfaceHandle surfaceHandle = null;
    /**
     * Never reassigned in this class, so canPause, canSeekBackward and canSeekForward always
     * return true.
     */
    private boolean canPauseFlag = true;
    private boolean canSeekBackwardFlag = true;
    private boolean canSeekForwardFlag = true;
    private long lastSeekTime = 0;
    private long seekCompleteTime = 0;
    private int aspectIndex = 0;
    private int aspectRatio = ASPECT_RATIO_MODES[aspectIndex];
    /**
     * rendererIndex is never changed here, so chooseRenderer always takes the first entry: the
     * surface view when enabled, otherwise the texture view.
     */
    private List<Integer> availableRenderers = new ArrayList<>();
    private int rendererIndex = 0;
    private int rendererType = RENDER_NONE;
    private Uri mediaUri;
    private Map<String, String> mediaHeaders;
    private RenderView renderView;
    /**
     * Video size and sample aspect ratio as last reported by the player, pushed into each new
     * render view; zero values are not pushed.
     */
    private int videoWidth;
    private int videoHeight;
    private int surfaceWidth;
    private int surfaceHeight;
    private int videoRotation;
    private int sarNum;
    private int sarDen;
    private MediaController mediaController;
    private long prepareTime;

    /**
     * Both branches leave the states at IDLE; the real difference is made by setLayout, which
     * builds a render view or marks the player audio only. With a video container the view's
     * surface callback may fire openMedia, but it returns early while mediaUri is still null.
     */
    public LocalPlayback(Context context, PlaybackController.StateListener listener, FrameLayout videoContainer) {
        playbackCallback = listener;
        audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The application context is used for receiver registration, the data source and the ijk
        // wake mode.
        appContext = context.getApplicationContext();
        if (videoContainer == null) {
            MyApp.logWithSource(this, "Audio Only contructor");
            this.currentState = STATE_IDLE;
            this.targetState = STATE_IDLE;
        }else{
            MyApp.logWithSource(this, "Video contructor");
            this.currentState = STATE_IDLE;
            this.targetState = STATE_IDLE;
        }
        setLayout(videoContainer);
        // The extractor reports back through the YtdlListener methods at the end of this class.
        urlExtractor = new YtdlClient();
        urlExtractor.setListener(this);
    }

    /**
     * Steps through the six modes and wraps around: with aspectIndex 5, 5 + 1 = 6 and 6 % 6 = 0,
     * so mode 0 is chosen. A render view, if present, is updated at once; the value is also kept
     * for views created later.
     */
    @Override
    public int toggleAspectRatio() {
        aspectIndex++;
        aspectIndex %= ASPECT_RATIO_MODES.length;
        aspectRatio = ASPECT_RATIO_MODES[aspectIndex];
        MyApp.logWithSource(this, "aspect ratio: " + aspectRatio);
        if (renderView != null)
            renderView.setAspectRatio(aspectRatio);
        return aspectRatio;
    }

    /**
     * With a null container the player becomes audio only and the current render view is detached
     * from the player. With a container a new render view is created; a texture view is bound to a
     * running player right away.
     */
    @Override
    public void setLayout(FrameLayout videoContainer) {
        if (videoContainer == null) {
            audioOnly = true;
            this.videoContainer = null;
            chooseRenderer();
        } else {
            audioOnly = false;
            containerRef = new WeakReference<>(videoContainer);
            this.videoContainer = containerRef.get();
            initRenderView();
        }
    }

    /**
     * The stored video size is cleared after the new view is in place, so until the player reports
     * a size again, onSurfaceChanged's size match fails for views that wait for resize.
     */
    private void initRenderView() {
        chooseRenderer();
        videoWidth = 0;
        videoHeight = 0;
        // Makes the container focusable, including in touch mode, and asks for focus.
        videoContainer.setFocusable(true);
        videoContainer.setFocusableInTouchMode(true);
        videoContainer.requestFocus();
    }

    /**
     * Builds the list from the app config; the texture view also needs API 14 or higher. If
     * neither is enabled the surface view is used anyway. Example: both enabled gives [SURFACE,
     * TEXTURE], and index 0 picks the surface view.
     */
    private void chooseRenderer() {
        availableRenderers.clear();
        if (PlaylistFactory.getAppConfig().isSurfaceViewEnabled()) {
            availableRenderers.add(RENDER_SURFACE_VIEW);
        }
        if (PlaylistFactory.getAppConfig().isTextureViewEnabled() &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            availableRenderers.add(RENDER_TEXTURE_VIEW);
        }
        if (availableRenderers.isEmpty()) {
            availableRenderers.add(RENDER_SURFACE_VIEW);
        }
        // Audio-only mode ignores the list and tears down any view through RENDER_NONE.
        if (audioOnly) {
            rendererType = RENDER_NONE;
        } else {
            rendererType = availableRenderers.get(rendererIndex);
        }
        createRenderer(rendererType);

    }

    /**
     * The texture and surface cases read videoContainer's context, so they need a container to be
     * set. A texture view is bound to an existing player immediately; a surface view is bound
     * later through onSurfaceCreated once it has been added to the container.
     */
    public void createRenderer(int type) {
        switch (type) {
            case RENDER_NONE:
                setRenderView(null);
                break;
            case RENDER_TEXTURE_VIEW: {
                TextureRenderView textureRenderView = new TextureRenderView(videoContainer.getContext());
                if (mediaPlayer != null) {
                    textureRenderView.getSurfaceHolder().bindToMediaPlayer(mediaPlayer);
                    textureRenderView.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                    textureRenderView.setVideoSampleAspectRatio(mediaPlayer.getVideoSarNum(), mediaPlayer.getVideoSarDen());
                    textureRenderView.setAspectRatio(aspectRatio);
                }
                setRenderView(textureRenderView);
                break;
            }
            case RENDER_SURFACE_VIEW: {
                SurfaceRenderView surfaceRenderView = new SurfaceRenderView(videoContainer.getContext());
                if (mediaPlayer != null) {
                    surfaceRenderView.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                    surfaceRenderView.setVideoSampleAspectRatio(mediaPlayer.getVideoSarNum(), mediaPlayer.getVideoSarDen());
                    surfaceRenderView.setAspectRatio(aspectRatio);
                }
                setRenderView(surfaceRenderView);
                break;
            }
            default:
                // An unknown type only logs and leaves the current render view in place.
                Log.e("MINI_PLAYER", String.format(Locale.getDefault(), "invalid render %d\n", type));
                break;
        }
    }

    /**
     * Tears down the old view before adding the new one: the display is cleared, the surface
     * callback removed and the view taken out of the container. A null argument stops after the
     * teardown.
     */
    public void setRenderView(RenderView renderView) {
        if (this.renderView != null) {
            if (mediaPlayer != null)
                mediaPlayer.setDisplay(null);
            View renderUiView = this.renderView.getView();
            this.renderView.removeRenderCallback(renderSurfaceCallback);
            this.renderView = null;
            if (videoContainer != null)
                videoContainer.removeView(renderUiView);
        }
        if (renderView == null)
            return;
        this.renderView = renderView;
        renderView.setAspectRatio(aspectRatio);
        // Only positive sizes are pushed, so a view created before the player reports a size keeps
        // its own default.
        if (videoWidth > 0 && videoHeight > 0)
            renderView.setVideoSize(videoWidth, videoHeight);
        if (sarNum > 0 && sarDen > 0)
            renderView.setVideoSampleAspectRatio(sarNum, sarDen);

        View renderUiView = this.renderView.getView();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        renderUiView.setLayoutParams(lp);
        // The view is added centred and at its own size; it is sized by the video size and aspect
        // mode set above.
        videoContainer.addView(renderUiView);
        // The callback is attached only after the view is in the container. Each callback method
        // compares the handle's view with renderView, so events from a replaced view are ignored.
        this.renderView.addRenderCallback(renderSurfaceCallback);
        this.renderView.setVideoRotation(videoRotation);

    }

    /**
     * A null holder clears the display; a null player makes the call a no-op.
     */
    private void bindSurface(IMediaPlayer mp, RenderView.RenderSurfaceHandle holder) {
        if (mp == null)
            return;

        if (holder == null) {
            mp.setDisplay(null);
            return;
        }

        holder.bindToMediaPlayer(mp);
    }

    /**
     * Reads size and sample ratio back from the player instead of the arguments. All four values
     * are stored even when zero, but the view and layout are only updated once both dimensions are
     * non-zero.
     */
    IMediaPlayer.OnVideoSizeChangedListener videoSizeListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            sarNum = mp.getVideoSarNum();
            sarDen = mp.getVideoSarDen();
            if (videoWidth != 0 && videoHeight != 0) {
                if (renderView != null) {
                    renderView.setVideoSize(videoWidth, videoHeight);
                    renderView.setVideoSampleAspectRatio(sarNum, sarDen);
                }
                if (videoContainer != null)
                    videoContainer.requestLayout();
            }
        }
    };

    /**
     * Runs when asynchronous preparation ends; the stream and database are updated first, then
     * state and callbacks, then the pending seek, then start.
     */
    IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // Records the player type that prepared successfully, both in the database and on the
            // stream. createPlayer reads the stream's value back in player mode 0: after ExoPlayer
            // (3) works, later opens of this stream start with ExoPlayer; a stored 0 (ijk) is not
            // above 0 and changes nothing.
            StreamDatabase.recordPlay(mediaStream.getUrl(), playerType);
            mediaStream.setExpiredRecheck(playerType);
            // In player mode 0 the next open starts again from ijk, unless the stream's stored
            // type overrides it in createPlayer.
            if (PlaylistFactory.getAppConfig().getPlayerMode() == 0) {
                playerType = PLAYER_IJK;
            }
            prepareTime = System.currentTimeMillis();
            currentState = STATE_PREPARED;
            playbackCallback.onStateChanged(PlaybackStateCompat.STATE_PLAYING);

            // Clears the re-extraction flag, so a later error on this external stream may trigger
            // another extraction.
            if (mediaStream.isExternal()) {
                reExtracted = false;
            }
            // The duration is cast to int. Only a positive duration that differs from the stored
            // one is reported and saved; live streams that report 0 or less leave the stored value
            // alone.
            int sourceDuration = (int) mediaPlayer.getDuration();
            if (sourceDuration > 0 && sourceDuration != mediaStream.getDuration()) {
                playbackCallback.onDurationChanged(sourceDuration);
                StreamDatabase.setStreamDuration(mediaStream.getUrl(), sourceDuration);
            }
            if (userPreparedListener != null) {
                userPreparedListener.onPrepared(mediaPlayer);
            }
            if (mediaController != null) {
                mediaController.setEnabled(true);
            }
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            // The state is already PREPARED, so seekTo seeks at once and clears
            // pendingSeekPosition; the local copy keeps the value for the controller check below.
            int seekToPosition = pendingSeekPosition;
            if (seekToPosition != 0) {
                seekTo(seekToPosition);
            }
            if (videoWidth != 0 && videoHeight != 0) {
                if (renderView != null) {
                    renderView.setVideoSize(videoWidth, videoHeight);
                    renderView.setVideoSampleAspectRatio(sarNum, sarDen);
                    // Starts now if the view does not wait for resize or the surface already
                    // matches the video size; otherwise onSurfaceChanged starts playback once a
                    // matching size arrives.
                    if (!renderView.shouldWaitForResize() || surfaceWidth == videoWidth && surfaceHeight == videoHeight) {
                        if (targetState == STATE_PLAYING) {

                            start();
                            if (mediaController != null) {
                                mediaController.show();
                            }
                        } else if (!isPlaying() &&
                                (seekToPosition != 0 || getCurrentPosition() > 0)) {
                            if (mediaController != null) {
                                mediaController.show(0);
                            }
                        }
                    }
                }
            } else {
                // Without a known video size, for example audio-only content, playback starts
                // directly if requested.
                if (targetState == STATE_PLAYING) {
                    start();
                }
            }
        }
    };

    /**
     * Both states move to COMPLETED. The old state is read first, so a completion that follows an
     * error neither sends code 20 nor gives up audio focus a second time.
     */
    private IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            int oldstate = currentState;
            currentState = STATE_PLAYBACK_COMPLETED;
            targetState = STATE_PLAYBACK_COMPLETED;
            if (mediaController != null) {
                mediaController.hide();
            }
            if (userCompletionListener != null) {
                userCompletionListener.onCompletion(mediaPlayer);
            }
            if (oldstate != STATE_ERROR) {
                playbackCallback.onStateChanged(20);
                abandonAudioFocus();
            }
        }
    };

    /**
     * Forwards every event to the user listener first and always returns true. Buffering start and
     * end are turned into BUFFERING and PLAYING for the callback, and rotation is stored so views
     * created later get it too.
     */
    private IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int arg1, int arg2) {
            if (userInfoListener != null) {
                userInfoListener.onInfo(mp, arg1, arg2);
            }
            switch (arg1) {
                case IMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                    MyApp.logWithSource(this, "MEDIA_INFO_VIDEO_TRACK_LAGGING:");
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    MyApp.logWithSource(this, "MEDIA_INFO_VIDEO_RENDERING_START:");
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    playbackCallback.onStateChanged(PlaybackStateCompat.STATE_BUFFERING);
                    MyApp.logWithSource(this, "MEDIA_INFO_BUFFERING_START:");
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    playbackCallback.onStateChanged(PlaybackStateCompat.STATE_PLAYING);
                    MyApp.logWithSource(this, "MEDIA_INFO_BUFFERING_END:");
                    break;
                case IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
                    MyApp.logWithSource(this, "MEDIA_INFO_NETWORK_BANDWIDTH: " + arg2);
                    break;
                case IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                    MyApp.logWithSource(this, "MEDIA_INFO_BAD_INTERLEAVING:");
                    break;
                case IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    MyApp.logWithSource(this, "MEDIA_INFO_NOT_SEEKABLE:");
                    break;
                case IMediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    MyApp.logWithSource(this, "MEDIA_INFO_METADATA_UPDATE:");
                    break;
                case IMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                    MyApp.logWithSource(this, "MEDIA_INFO_UNSUPPORTED_SUBTITLE:");
                    break;
                case IMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                    MyApp.logWithSource(this, "MEDIA_INFO_SUBTITLE_TIMED_OUT:");
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
                    videoRotation = arg2;
                    MyApp.logWithSource(this, "MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + arg2);
                    if (renderView != null)
                        renderView.setVideoRotation(arg2);
                    break;
                case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                    MyApp.logWithSource(this, "MEDIA_INFO_AUDIO_RENDERING_START:");
                    break;
            }
            return true;
        }
    };
    /**
     * retryAllowed is reset in play(), so each stream may switch from ijk to ExoPlayer once.
     * reExtracted blocks a second extraction for the same failure sequence.
     */
    private boolean retryAllowed = true;
    private boolean reExtracted = false;
    /**
     * Also called directly from openMedia when opening throws. The first ijk failure reopens the
     * same URI with ExoPlayer. After that, an external stream is re-extracted unless its URL was
     * extracted very recently or already re-extracted. Only then is STATE_ERROR reported. The
     * method always returns true.
     */
    private IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
            MyApp.logWithSource(this, "Error: " + framework_err + "," + impl_err);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            if (mediaController != null) {
                mediaController.hide();
            }
            // the first failure with the ijk player is retried once with ExoPlayer
            if (playerType == PLAYER_IJK && retryAllowed) {
                retryAllowed = false;

                MyApp.logWithSource(this, "restart with other player");
                playerType = PLAYER_EXO;
                // openMedia releases the failed player before building the ExoPlayer one, keeping
                // targetState.
                openMedia();
            } else {
                if (mediaStream.isExternal()) {
                    if (mediaStream.getExtractedAt() != null) {
                        long timestamp = mediaStream.getExtractedAt().getTime();
                        // Elapsed time in 5-second units, using integer division: 12000 ms gives 2
                        // and counts as recent, 60000 ms gives 12 and does not. Under 5 means the
                        // URL was extracted less than 25 seconds ago, so it is not treated as
                        // expired.
                        long diffGetFormat = (new Date().getTime() - timestamp) / 5000;
                        MyApp.logWithSource(this, "diff get extraced = " + diffGetFormat);
                        if (diffGetFormat < 5) {
                            reExtracted = true;
                        }
                    }
                    if (!reExtracted) {
                        MyApp.logWithSource(this, "real url might be expired, re extracting");
                        mediaStream.getPlayCounter();
                        mediaStream.setPlayCounter(120);
                        // Clearing the format id, together with reExtracted, lets the extraction
                        // result replace the expired URL. currentMediaId must match the stream
                        // URL, or onExtractResult drops the result.
                        mediaStream.setFormatId((String)null);
                        // BUFFERING is reported while the new extraction runs; onExtractResult or
                        // onExtractFailed decides what happens next.
                        playbackCallback.onStateChanged(PlaybackStateCompat.STATE_BUFFERING);
                        reExtracted = true;
                        // The retry uses the player type stored on the stream by setExpiredRecheck
                        // in onPrepared.
                        playerType = mediaStream.getExpiredRecheck();
                        currentMediaId = mediaStream.getUrl();
                        urlExtractor.extract(mediaStream.getDescription());
                    } else {

                        // Terminal failure: playerType goes back to ijk for the next open, the
                        // error is reported, and focus and the noisy receiver are released before
                        // the user listener is consulted.
                        playerType = PLAYER_IJK;
                        playbackCallback.onStateChanged(PlaybackStateCompat.STATE_ERROR);
                        abandonAudioFocus();
                        currentState = STATE_ERROR;
                        targetState = STATE_ERROR;
                        if (mediaController != null) {
                            mediaController.hide();
                        }
                        if (userErrorListener != null) {
                            if (userErrorListener.onError(mediaPlayer, framework_err, impl_err)) {
                                return true;
                            }
                        }
                    }
                } else {
                    // Same terminal handling for streams that are not external and have already
                    // used their player fallback.
                    playerType = PLAYER_IJK;
                    playbackCallback.onStateChanged(PlaybackStateCompat.STATE_ERROR);
                    abandonAudioFocus();
                    currentState = STATE_ERROR;
                    targetState = STATE_ERROR;
                    if (mediaController != null) {
                        mediaController.hide();
                    }
                    if (userErrorListener != null) {
                        if (userErrorListener.onError(mediaPlayer, framework_err, impl_err)) {
                            return true;
                        }
                    }
                }
            }
            return true;
        }
    };
    private IMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            bufferPercentage = percent;
        }
    };

    /**
     * A seek that completes while paused resumes playback, so seeking from the paused state starts
     * playing again.
     */
    private IMediaPlayer.OnSeekCompleteListener seekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            seekCompleteTime = System.currentTimeMillis();
            switch (currentState) {
                case STATE_PAUSED:
                    start();
                    break;
                default:
                    break;
            }
        }
    };
    private IMediaPlayer.OnTimedTextListener timedTextListener = new IMediaPlayer.OnTimedTextListener() {
        @Override
        public void onTimedText(IMediaPlayer mp, IjkTimedText text) {
        }
    };
    /**
     * onSurfaceChanged stores the surface size and starts playback when a start was requested and
     * the size check passes, applying any deferred seek first. While the player is still
     * preparing, start only records targetState.
     */
    RenderView.RenderSurfaceCallback renderSurfaceCallback = new RenderView.RenderSurfaceCallback() {
        @Override
        public void onSurfaceChanged(RenderView.RenderSurfaceHandle surfaceHandle,
                                int format, int width, int height) {
            if (surfaceHandle.getRenderView() != renderView) {
                Log.e("MINI_PLAYER", "onSurfaceChanged: unmatched render callback\n");
                return;
            }

            surfaceWidth = width;
            surfaceHeight = height;
            boolean isValidState = (targetState == STATE_PLAYING);
            boolean hasValidSize = !renderView.shouldWaitForResize() || (videoWidth == width && videoHeight == height);
            if (mediaPlayer != null && isValidState && hasValidSize) {
                if (pendingSeekPosition != 0) {
                    seekTo(pendingSeekPosition);
                }
                start();
            }
        }

        @Override
        public void onSurfaceCreated(RenderView.RenderSurfaceHandle holder, int width, int height) {
            if (holder.getRenderView() != renderView) {
                Log.e("MINI_PLAYER", "onSurfaceCreated: unmatched render callback\n");
                return;
            }

            // This is where an openMedia deferred for lack of a surface runs again; with an
            // existing player, for example after the view was recreated, the new surface is only
            // bound to it.
            surfaceHandle = holder;
            if (mediaPlayer != null) {
                bindSurface(mediaPlayer, holder);
            } else {
                openMedia();
            }
        }

        @Override
        public void onSurfaceDestroyed(RenderView.RenderSurfaceHandle holder) {
            if (holder.getRenderView() != renderView) {
                Log.e("MINI_PLAYER", "onSurfaceDestroyed: unmatched render callback\n");
                return;
            }
            // The player is kept and only loses its display; a later onSurfaceCreated rebinds it.
            surfaceHandle = null;
            clearSurface();
        }
    };
    /**
     * Headphones being unplugged raise this broadcast; the receiver pauses playback if it is
     * running.
     */
    private final IntentFilter noisyIntentFilter =
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private final BroadcastReceiver noisyReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                        if (isPlaying()) {
                            pause();
                        }
                    }
                }
            };

    /**
     * Registered on the application context and guarded by the flag, so repeated focus requests
     * register it only once.
     */
    private void registerNoisyReceiver() {
        if (!receiverRegistered) {
            appContext.registerReceiver(noisyReceiver,
                    noisyIntentFilter);
            receiverRegistered = true;
        }
    }

    private void unregisterNoisyReceiver() {
        if (receiverRegistered) {
            appContext.unregisterReceiver(noisyReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * The noisy receiver is registered whether or not focus is granted. openMedia aborts when
     * focus is denied; start ignores the result.
     */
    public boolean requestAudioFocus() {
        int result = audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        MyApp.logWithSource(this, "Audiofocus listener fire up");
        registerNoisyReceiver();
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonAudioFocus() {
        MyApp.logWithSource(this, "abandon audio focus !!");
        audioManager.abandonAudioFocus(this);
        unregisterNoisyReceiver();
    }

    public void setDataSource(Uri uri) {
        prepareUri(uri, null);
    }

    /**
     * A new URI drops any pending seek before opening, then asks the container to lay out and
     * redraw.
     */
    private void prepareUri(Uri uri, Map<String, String> headers) {
        mediaUri = uri;
        mediaHeaders = headers;
        pendingSeekPosition = 0;
        openMedia();
        if (videoContainer != null) {
            videoContainer.requestLayout();
            videoContainer.invalidate();
        }
    }

    /**
     * Needs a URI and, unless audio only, a surface; otherwise it returns and onSurfaceCreated
     * calls it again. The old player is released but targetState is kept, so a start requested
     * earlier still applies after preparation. Without audio focus nothing is opened.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void openMedia() {
        if (mediaUri == null || !(audioOnly || surfaceHandle != null)) {
            MyApp.logWithSource(this, "not ready for playback just yet, will try again later, uri = " + mediaUri + " surface = " + surfaceHeight);
            return;
        }
        releasePlayer(false);
        if (!requestAudioFocus()) {
            return;
        }
        try {
            mediaPlayer = null;
            // createPlayer may replace mediaUri with the base RTMP URL, so the data source below
            // reads mediaUri only after this call.
            mediaPlayer = createPlayer();
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnInfoListener(infoListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
            mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            startTime = System.currentTimeMillis();
            bufferPercentage = 0;
            String scheme = mediaUri.getScheme();
            // On API 23 and higher, a URI with no scheme or the file scheme is read through
            // FileDataSource from its path; other URIs go through the context-based call with
            // headers, and API levels below 14 get the plain string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    (TextUtils.isEmpty(scheme) || scheme.equalsIgnoreCase("file"))) {
                FileDataSource dataSource = new FileDataSource(new File(mediaUri.getPath()));
                mediaPlayer.setDataSource(dataSource);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                HeaderParser headerParser = new HeaderParser();
                // Any previous headers are emptied first. If HeaderParser recognises the URL as
                // carrying headers, its first token becomes the URI and the headers are parsed
                // from the raw string.
                if (mediaHeaders != null) mediaHeaders.clear();
                if (headerParser.isHttpHeaderUrl(mediaUri.toString())) {
                    String rawUri = mediaUri.toString();
                    String realUri = headerParser.extractFirstToken(rawUri);
                    mediaUri = Uri.parse(realUri);
                    mediaHeaders = headerParser.parseHeaders(rawUri);
                }
                mediaPlayer.setDataSource(appContext, mediaUri, mediaHeaders);
            } else {
                mediaPlayer.setDataSource(mediaUri.toString());
            }
            // The surface is bound before prepareAsync so video can render as soon as preparation
            // ends.
            if (!audioOnly)
                bindSurface(mediaPlayer, surfaceHandle);
            mediaPlayer.prepareAsync();
            currentState = STATE_PREPARING;
        } catch (IOException ex) {
            Log.w("MINI_PLAYER", "Unable to open content: " + mediaUri, ex);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalArgumentException ex) {
            Log.w("MINI_PLAYER", "Unable to open content: " + mediaUri, ex);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (UnsupportedOperationException ex) {
            Log.w("MINI_PLAYER", "Unable to open content: " + mediaUri, ex);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (Exception ex) {
            Log.w("MINI_PLAYER", "Unable to open content: " + mediaUri, ex);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private RtmpParser.RtmpParams rtmpParams;
    private RtmpParser urlParser;
    /**
     * Strips RTMP parameters from the URI and keeps them for the ijk options. In player mode 0 a
     * positive player type stored on the stream overrides playerType. ExoPlayer is returned
     * without options; the ijk player gets decoder, audio output, RTMP, wake lock and volume
     * settings from the app config.
     */
    private IMediaPlayer createPlayer() {
        String currentUri = mediaUri.toString();
        urlParser = new RtmpParser();
        rtmpParams = null;
        if (urlParser.hasRtmpParams(currentUri)) {
            rtmpParams = urlParser.parse(currentUri);
        }
        if (rtmpParams == null) {
            mediaUri = Uri.parse(currentUri);
        } else {
            mediaUri = Uri.parse(rtmpParams.url);
        }
        AbstractMediaPlayer realPlayer;
        if (PlaylistFactory.getAppConfig().getPlayerMode() == 0 &&
                mediaStream.getExpiredRecheck() > 0) {
            playerType = mediaStream.getExpiredRecheck();
        }
        if (playerType == PLAYER_EXO) {
            realPlayer = new IjkExoMediaPlayer(appContext);
            MyApp.logWithSource(this, "Using Exoplayer");
        } else {
            MyApp.logWithSource(this, "Using Ijk FFMPEG Player");
            IjkMediaPlayer player = new IjkMediaPlayer();
            realPlayer = player;

            // Hardware decoding and its auto-rotate option follow the app config; each option is
            // set explicitly to 0 or 1.
            if (PlaylistFactory.getAppConfig().isMediaCodecEnabled()) {
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
                if (PlaylistFactory.getAppConfig().isMediaCodecAutoRotate()) {
                    player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1);
                } else {
                    player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 0);
                }
            } else {
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0);
            }
            if (PlaylistFactory.getAppConfig().isOpenSlesEnabled()) {
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 1);
            } else {
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
            }
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);
            // Audio-only playback turns off video decoding and display in the ijk player.
            if (audioOnly) {
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "vn", 1);
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "nodisp", 1);
            }
            // Only non-empty RTMP fields are passed on.
            if (rtmpParams != null) {
                if (!rtmpParams.app.isEmpty()) {
                    player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtmp_app", rtmpParams.app);
                }
                if (!rtmpParams.playPath.isEmpty()) {
                    player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtmp_playpath", rtmpParams.playPath);
                }
                if (!rtmpParams.swfUrl.isEmpty()) {
                    player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtmp_swfurl", rtmpParams.swfUrl);
                }
                if (!rtmpParams.pageUrl.isEmpty()) {
                    player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtmp_pageurl", rtmpParams.pageUrl);
                }
            }
            player.setWakeMode(appContext, PowerManager.PARTIAL_WAKE_LOCK);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setVolume(1.0f, 1.0f);
        }
        return realPlayer;
    }

    /**
     * Regaining focus resumes playback at full volume. A permanent loss calls reset(), which
     * releases the player and forgets the URI and stream. A transient loss pauses. Ducking drops
     * the volume to 30% while playing.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (!isPlaying()) start();
                setVolume(1.0f, 1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                reset();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (isPlaying()) setVolume(.3f, .3f);
        }
    }

    /**
     * Passing false keeps targetState, which openMedia relies on so that a requested start
     * survives the rebuild. Nothing happens when no player exists.
     */
    public void releasePlayer(boolean clearTargetState) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            if (clearTargetState) {
                targetState = STATE_IDLE;
            }
        }
    }

    public void clearSurface() {
        if (mediaPlayer != null)
            mediaPlayer.setDisplay(null);
    }

    /**
     * Unlike releasePlayer, this also forgets the URI and stream and clears targetState; with no
     * player nothing is cleared.
     */
    @Override
    public void reset() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            mediaUri = null;
            mediaStream = null;
            currentState = STATE_IDLE;
            targetState = STATE_IDLE;
        }
    }

    /**
     * targetState is set even when the player is not ready, so onPrepared or onSurfaceChanged
     * starts playback later. Focus is requested again each time; an IllegalStateException from the
     * player is reported as an error.
     */
    @Override
    public void start() {
        if (isInPlaybackState()) {
            try {
                // Takes back the audio focus and the noisy receiver that pause() gave up.
                requestAudioFocus();
                mediaPlayer.start();
                currentState = STATE_PLAYING;
                playbackCallback.onStateChanged(PlaybackStateCompat.STATE_PLAYING);
            } catch (IllegalStateException ex) {
                currentState = STATE_ERROR;
                playbackCallback.onStateChanged(PlaybackStateCompat.STATE_ERROR);
                abandonAudioFocus();
            }
        }
        targetState = STATE_PLAYING;
    }

    /**
     * Only a player that is actually playing is paused; targetState is set in every case, so a
     * pending onPrepared will not auto-start.
     */
    @Override
    public void pause() {
        if (isInPlaybackState()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                abandonAudioFocus();
                currentState = STATE_PAUSED;
                playbackCallback.onStateChanged(PlaybackStateCompat.STATE_PAUSED);
            }
        }
        targetState = STATE_PAUSED;
    }

    /**
     * Returns -1 while not ready; otherwise the player's duration cast to int.
     */
    @Override
    public int getDuration() {
        if (isInPlaybackState()) {
            return (int) mediaPlayer.getDuration();
        }

        return -1;
    }

    @Override
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return (int) mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * BUFFERING is reported even when the seek is only deferred until preparation.
     */
    @Override
    public void seekTo(int position) {
        playbackCallback.onStateChanged(PlaybackStateCompat.STATE_BUFFERING);

        if (isInPlaybackState()) {
            lastSeekTime = System.currentTimeMillis();
            mediaPlayer.seekTo(position);
            pendingSeekPosition = 0;
        } else {
            pendingSeekPosition = position;
        }
    }

    public void setVolume(float left, float right) {
        if (isInPlaybackState()) {
            mediaPlayer.setVolume(left, right);
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        if (mediaPlayer != null) {
            return bufferPercentage;
        }

        return 0;
    }

    /**
     * True for PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED, and for any other value written
     * through setState.
     */
    public boolean isInPlaybackState() {
        return (mediaPlayer != null && currentState != STATE_ERROR &&
                currentState != STATE_IDLE && currentState != STATE_PREPARING);
    }

    @Override
    public boolean canPause() {
        return canPauseFlag;
    }

    @Override
    public boolean canSeekBackward() {
        return canSeekBackwardFlag;
    }

    @Override
    public boolean canSeekForward() {
        return canSeekForwardFlag;
    }

    /**
     * Always 0; the player's audio session is not exposed.
     */
    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * A null stream reports an error. Otherwise the description is the starting URI. Remote
     * external streams reuse a stored extracted URL when one exists and an extraction time is set,
     * or else start an extraction. Other remote streams play the description directly. Cached
     * streams with a file name play that file; local media plays the description. With no
     * description the stream is stored and nothing else happens.
     */
    @Override
    public void play(MediaStream stream) {
        if (stream == null) {
            MyApp.logWithSource(this, "currentMediaStream null here");
            playbackCallback.onStateChanged(PlaybackStateCompat.STATE_ERROR);
            abandonAudioFocus();
        } else {
            mediaStream = stream;
            // Each new stream may fall back to the other player once after an error.
            retryAllowed = true;
            String uri = "";
            if (stream.getDescription() != null) {

                uri = stream.getDescription();
                mediaUri = Uri.parse(uri);
                boolean isExtract = false;
                playbackCallback.onStateChanged(PlaybackStateCompat.STATE_BUFFERING);
                // Logs an analytics event classifying the playback as Local when cached or local
                // media, otherwise Remote.
                Answers.getInstance().logCustom(new CustomEvent("Playback")
                        .putCustomAttribute("LOCAL", 1)
                        .putCustomAttribute("Media Type", mediaStream.isActive() ? "Audio" : "Video")
                        .putCustomAttribute("Media Location",
                                (mediaStream.isCached() || mediaStream.isLocalMedia()) ? "Local" : "Remote")
                );
                if (!mediaStream.isCached() && !mediaStream.isLocalMedia()) {
                    if (mediaStream.isExternal()) {
                        reExtracted = false;
                        if (mediaStream.getFormatId() == null) {
                            isExtract = true;
                        } else if (mediaStream.getExtractedAt() != null && mediaStream.getFormatId() != null) {
                            uri = mediaStream.getFormatId();
                            mediaUri = Uri.parse(uri);
                        } else {
                            isExtract = true;
                        }
                    }
                    if (!isExtract) {
                        MyApp.logWithSource(this, "Playing " + mediaUri.toString());
                        setDataSource(mediaUri);
                    } else {
                        // Set before the extraction starts so onExtractResult can reject results
                        // for a stream that has since changed.
                        currentMediaId = mediaStream.getUrl();
                        urlExtractor.extract(mediaStream.getDescription());
                    }
                } else {
                    if (mediaStream.isCached() && mediaStream.getCachedName() != null) {
                        uri = mediaStream.getCachedName();
                        mediaUri = Uri.parse(uri);
                        MyApp.logWithSource(this, "Played from cache " + mediaStream.getExternalId());
                    }
                    setDataSource(mediaUri);
                }
            }
        }

    }

    /**
     * Only replaces the stream reference; nothing is opened.
     */
    @Override
    public void setMedia(MediaStream stream) {
        mediaStream = stream;
    }

    @Override
    public void setSavedPosition(int savedPosition) {
        pendingSeekPosition = savedPosition;
    }

    @Override
    public void savePosition() {
        savedPosition = getCurrentPosition();
    }

    /**
     * Writes currentState directly without touching the player, which changes what
     * isInPlaybackState reports.
     */
    @Override
    public void setState(int state){
        currentState = state;
    }

    @Override
    public boolean isSessionConnected() {
        return isInPlaybackState();
    }

    /**
     * An empty message reports an error. Otherwise the result is applied only when it has a URL
     * and the stream is still the one being extracted; a mismatched result is dropped without a
     * callback. The new extraction time feeds the 25-second recency check in errorListener.
     */
    @Override
    public void onExtractResult(String message) {
        StreamInfo streamInfo;
        if (!message.isEmpty()) {
            MyApp.logWithSource(this, "PARSING RESULT DONE WITH RESULT");
            streamInfo = StreamParser.parseStreamInfo(message, mediaStream);
            MyApp.logWithSource(this, "real url " + streamInfo.url);
            if (streamInfo.url != null && mediaStream != null &&
                   currentMediaId.equals(mediaStream.getUrl())) {
                mediaStream.setFormatId(streamInfo.url);
                mediaStream.setThumbnail(streamInfo.cover);
                StreamDatabase.markStreamExtracted(mediaStream.getUrl());
                StreamDatabase.setStreamFormatId(mediaStream.getUrl(), streamInfo.url);
                if(streamInfo.cover!=null){
                    StreamDatabase.setStreamThumbnail(mediaStream.getUrl(), streamInfo.cover);
                }
                StreamDatabase.setStreamDraft(mediaStream.getUrl(), streamInfo.allow_cached);
                mediaStream.setDraft(streamInfo.allow_cached);
                mediaStream.setExtractedAt(new Date());
                mediaUri = Uri.parse(streamInfo.url);
                // Opening the extracted URL clears any pending seek through prepareUri.
                setDataSource(mediaUri);
            }
        } else {
            MyApp.logWithSource(this, "PARSING RESULT ERROR");
            currentState = STATE_ERROR;
            playbackCallback.onStateChanged(PlaybackStateCompat.STATE_ERROR);
        }
    }

    @Override
    public void onExtractFailed(int reason) {
        MyApp.logWithSource(this, "PARSING RESULT ERROR");
        currentState = STATE_ERROR;
        playbackCallback.onStateChanged(PlaybackStateCompat.STATE_ERROR);
    }

    @Override
    public void onExtractStarted() {

    }

    /**
     * Only cancels and destroys the extractor; the player itself is released through releasePlayer
     * or reset.
     */
    @Override
    public void release() {
        if (urlExtractor != null) {
            urlExtractor.cancel();
            urlExtractor.destroy();
            urlExtractor = null;
        }
    }

    @Override
    public void onMediaInfo(YtdlMediaInfo rawMediaInfo) {

    }

}
