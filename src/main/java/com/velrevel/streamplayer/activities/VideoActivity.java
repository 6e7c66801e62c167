/*
 * Plays one stored media stream full screen, with touch gestures and control bars laid over the
 * video. onCreate looks up the stream by the id from the intent or the saved state, finishes if
 * none is found, records a screen view, binds the views and may begin loading an interstitial ad.
 * onResume and onConfigurationChanged then hand that id and the video frame to startPlayback.
 * Vertical drags over the video set the music volume on the right half and the window brightness
 * on the left half, and a main-thread handler hides the bars and those overlays after delays.
 */
package com.velrevel.streamplayer.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.model.MediaStream;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class VideoActivity extends FullscreenBaseActivity implements MoPubInterstitial.InterstitialAdListener {

    private String mediaId3;
    private MediaStream mediaItem;
    private FrameLayout videoFrame;
    private ImageView saveButton2;
    private CircleProgressView progressView;
    private TextView volumeText;
    private ImageView volumeIcon;
    private View brightnessBox;
    private TextView brightnessText;
    private View volumeBox;
    private View topBox;
    private View bottomBox;
    /**
     * Delay, in milliseconds, before the control bars hide again after showControlBars is called
     * with it.
     */
    private int hideDelayMillis = 5000;
    private int screenWidth;
    private AudioManager audioManager;
    private int maxVolume;
    /**
     * -1 means no baseline has been read for the current drag; scheduleHideOverlays resets it so
     * each new drag starts from the current window brightness.
     */
    private float startBrightness = -1f;
    /**
     * -1 means no baseline has been read for the current drag; adjustVolume reads the stream
     * volume once per drag and then adds the drag distance to it.
     */
    private int startVolume = -1;
    /**
     * What 2 hides are the top and bottom control bars, posted by showControlBars; what 4 hides
     * are the volume and brightness overlays, posted by scheduleHideOverlays. Running on the main
     * looper lets both touch views directly.
     */
    private Handler handler2 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    hideControlBars(false);
                    break;
                case 4:
                    volumeBox.setVisibility(View.GONE);
                    brightnessBox.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Starts true, so the first showControlBars call only schedules a hide and does not set the
     * bars visible again.
     */
    private boolean controlsVisible = true;
    private ImageView lockButton;
    private ImageView fullscreenButton;
    private boolean isFullscreen;
    private View playerView;
    private ImageView castBackground;
    private Tracker tracker;
    private String episodeTitle;
    private String showTitle;
    private MoPubInterstitial interstitial;
    /**
     * Requested orientation captured when the screen is locked and given back when it is unlocked.
     */
    private int savedOrientation;
    private boolean screenLocked = false;
    private boolean changingConfiguration = false;

    /**
     * Shows the bars if hidden and replaces any pending hide with one after millis; a value of 0
     * cancels the pending hide and leaves the bars up.
     */
    public void showControlBars(int millis) {
        if (!controlsVisible) {
            topBox.setVisibility(View.VISIBLE);
            bottomBox.setVisibility(View.VISIBLE);
            controlsVisible = true;
        }
        handler2.removeMessages(2);
        if (millis != 0) {
            handler2.sendMessageDelayed(handler2.obtainMessage(2), millis);
        }
    }

    /**
     * Does nothing in portrait, where isFullscreen is true, or while the screen is locked. With
     * force set, the bars are set gone even when controlsVisible already reads false.
     */
    public void hideControlBars(boolean force) {
        if (isFullscreen || screenLocked) {
            return;
        }
        if ((force || controlsVisible)) {
            topBox.setVisibility(View.GONE);
            bottomBox.setVisibility(View.GONE);
            controlsVisible = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id is saved so onCreate and onRestoreInstanceState can reload the same stream after
        // the activity is recreated.
        outState.putString(IntentKeys.streamIdKey, mediaId3);
        outState.putBoolean("screenlocked", screenLocked);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mediaId3 = savedInstanceState.getString(IntentKeys.streamIdKey);
        screenLocked = savedInstanceState.getBoolean("screenlocked", false);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Build the content view
        setContentView(R.layout.activity_video);
        tracker = MyApp.getInstance().getTracker();
        // A fresh launch takes the id from the intent; a recreated activity takes it from the
        // saved state.
        if (savedInstanceState == null) {
            mediaId3 = getIntent().getStringExtra(IntentKeys.streamIdKey);
        } else {
            mediaId3 = savedInstanceState.getString(IntentKeys.streamIdKey);
        }
        mediaItem = StreamDatabase.findStream(mediaId3, true);
        if (mediaItem == null) {
            // invalid media item was supplied, close the activity.
            finish();

        } else {
            episodeTitle = mediaItem.getDescription();
            showTitle = mediaItem.getExternalId();
            tracker.setScreenName("Video Activity");
            // Custom dimensions 1 to 3 carry the external id, the description and whether the
            // stream is a favorite as "Yes" or "No".
            tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, showTitle).setCustomDimension(2, episodeTitle).setCustomDimension(3, mediaItem.isFavorite() ? "Yes" : "No").build());

            bindVideoViews();

            // Any exception while creating or loading the ad is swallowed, so a failing ad never
            // stops the video screen from opening.
            if (settings.isAdsEnabled()) {
                try {
                    String key = IntentKeys.videoInterstitialAdUnitId;
                    interstitial = new MoPubInterstitial(this, key);
                    interstitial.setInterstitialAdListener(this);
                    interstitial.load();
                } catch (Exception e) {
                }
            } else {
                interstitial = null;
            }

            setIconResources(R.drawable.ic_stop_white_24dp, R.drawable.ic_play_arrow_white_24dp);
        }

    }

    private void bindVideoViews() {
        saveButton2 = (ImageView) findViewById(R.id.app_media_save);
        progressView = (CircleProgressView) findViewById(R.id.app_media_circle_progress);
        videoFrame = (FrameLayout) findViewById(R.id.video_view);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Taps and drags go to GestureHandler first; only events the detector does not consume
        // fall through to the switch below.
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureHandler());
        View wrapper = findViewById(R.id.app_media_box);
        wrapper.setClickable(true);
        wrapper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }
                switch (action & MotionEvent.ACTION_MASK) {
                    // When a gesture ends without being consumed, the drag baselines are cleared
                    // and the volume and brightness overlays hide after 500 ms.
                    case MotionEvent.ACTION_UP:
                        scheduleHideOverlays();
                        break;
                }
                return false;
            }
        });
        topBox = findViewById(R.id.app_media_top_box);
        bottomBox = findViewById(R.id.app_media_bottom_box);
        brightnessBox = findViewById(R.id.app_media_brightness_box);
        brightnessText = (TextView) findViewById(R.id.app_media_brightness);
        volumeBox = findViewById(R.id.app_media_volume_box);
        volumeIcon = (ImageView) findViewById(R.id.app_media_volume_icon);
        volumeText = (TextView) findViewById(R.id.app_media_volume);
        lockButton = (ImageView) findViewById(R.id.app_media_lock);

        fullscreenButton = (ImageView) findViewById(R.id.app_media_fullscreen);

        castBackground = (ImageView) findViewById(R.id.screen_background_casting);
        // The same view as videoFrame, kept as a plain View so updateCastLayout can hide it while
        // casting.
        playerView = findViewById(R.id.video_view);

    }

    /**
     * While casting, the lock and fullscreen buttons and the player are hidden and a poster is
     * shown instead, preferring the screenshot and using the thumbnail only when the screenshot is
     * empty. Otherwise the buttons are shown again and their click listeners are set, which routes
     * their taps to onClick.
     */
    private void updateCastLayout(boolean casting) {
        if (casting) {
            lockButton.setVisibility(View.GONE);
            fullscreenButton.setVisibility(View.GONE);
            castBackground.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.GONE);
            if (TextUtils.isEmpty(mediaItem.getScreenshot())) {
                loadPoster(mediaItem.getThumbnail());
            } else {
                loadPoster(mediaItem.getScreenshot());
            }
        } else {
            lockButton.setVisibility(View.VISIBLE);
            lockButton.setOnClickListener(this);
            fullscreenButton.setVisibility(View.VISIBLE);
            fullscreenButton.setOnClickListener(this);
            playerView.setVisibility(View.VISIBLE);
            castBackground.setVisibility(View.GONE);
        }
    }

    private void loadPoster(String url) {
        // With no url the poster view keeps whatever it showed before.
        if ((null == url) || (url.isEmpty())) {
            return;
        }

        // The image is center-cropped to fill the background and cached on disk in all forms.
        Glide.with(castBackground.getContext())
                .load(url)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(castBackground);
    }

    /**
     * Enters immersive fullscreen and hides the status and navigation bars. exitImmersiveMode below
     * reverses these flags.
     */
    private void enterImmersiveMode() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION     // hide nav bar
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        );
    }

    /**
     * Forces the window out of fullscreen and leaves only LAYOUT_STABLE set, clearing the
     * hide-navigation and fullscreen flags that enterImmersiveMode sets.
     */
    private void exitImmersiveMode() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        // Playback is started on every resume, not only on the first one.
        startPlayback(mediaId3, videoFrame);
        MyApp.logWithSource(this, "cast session == " + isCastConnected());
        updateCastLayout(isCastConnected());
        // While casting, the current orientation is locked so rotating the device does not change
        // the layout.
        if(isCastConnected()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // In portrait the system bars stay visible and the button offers going fullscreen; in
        // landscape immersive mode is entered and the button offers leaving it.
        if (isPortrait()) {
            isFullscreen = true;
            fullscreenButton.setImageResource(R.drawable.ic_fullscreen_white_24dp);
            exitImmersiveMode();
        } else {
            fullscreenButton.setImageResource(R.drawable.ic_fullscreen_exit_white_24dp);
            isFullscreen = false;
            enterImmersiveMode();
        }
    }

    @Override
    public void onStop() {
        // Bars are restored before stopping so the system UI is not left hidden after leaving this
        // screen.
        exitImmersiveMode();
        super.onStop();
    }

    @Override
    protected void onPlaybackStateUpdated(PlaybackStateCompat lastState) {

    }

    @Override
    protected void onMetadataUpdated(MediaMetadataCompat playingSong) {
    }

    @Override
    protected void onBundleUpdated(Bundle bundle) {
        // A non-empty "mini_cast_connect" value switches to the cast layout; an absent or empty
        // one switches back to the player.
        if (!TextUtils.isEmpty(bundle.getString("mini_cast_connect"))) {
            updateCastLayout(true);
        } else {
            updateCastLayout(false);
        }
    }

    @Override
    protected boolean canFinish() {
        // Outside portrait a finish request rotates to portrait instead and keeps the activity
        // open.
        if (!isPortrait()) {
            toggleOrientation();
            return false;
        } else {
            // The ad is shown here on exit only when it was not set to show as soon as it loaded.
            if (interstitial != null && interstitial.isReady() && !settings.showAdOnLoad()) {
                interstitial.show();
                interstitial.destroy();
            }
            logCleanUp();
            return true;
        }

    }

    private void logCleanUp() {

        MyApp.logWithSource(this, "VideoActivity clean up");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is inflated again here, so every view reference must be looked up again
        // (bindVideoViews) before the fullscreen and cast state is applied to it. Playback is
        // then restarted into the new frame.
        releaseSubscriptions();
        changingConfiguration = true;
        setContentView(R.layout.activity_video);

        bindVideoViews();
        // Same orientation handling as onStart, applied to the newly bound fullscreen button.
        if (isPortrait()) {
            isFullscreen = true;
            fullscreenButton.setImageResource(R.drawable.ic_fullscreen_white_24dp);
            exitImmersiveMode();
        } else {
            fullscreenButton.setImageResource(R.drawable.ic_fullscreen_exit_white_24dp);
            isFullscreen = false;
            enterImmersiveMode();
        }

        startPlayback(mediaId3, videoFrame);
        updateCastLayout(isCastConnected());
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The ad is null when ads are disabled or its creation threw, so it is only destroyed when
        // it exists.
        if (interstitial != null) {
            interstitial.destroy();
        }
        logCleanUp();
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        MyApp.logWithSource(this, "ADS: video activity interestial loaded");
        // Shown at once only when showAdOnLoad is set; otherwise canFinish shows it when the user
        // leaves.
        if (this.interstitial != null && this.interstitial.isReady() && settings.showAdOnLoad()) {
            this.interstitial.show();
        }
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {

    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {

    }

    @Override
    public void onClick(View v) {
        // Both ids are checked separately, so one view triggers at most its own action after the
        // base class has handled the click.
        super.onClick(v);
        if (v.getId() == R.id.app_media_lock){
            toggleScreenLock();
        }
        if (v.getId() == R.id.app_media_fullscreen){
            toggleOrientation();
        }
    }

    /**
     * Locking saves the requested orientation, fixes the current one, keeps the screen on and
     * hides the save button and bottom bar; unlocking reverses each step and restarts the timed
     * hide of the bars.
     */
    private void toggleScreenLock() {
        screenLocked = !screenLocked;
        if (screenLocked) {
            savedOrientation = getRequestedOrientation();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            lockButton.setImageResource(R.drawable.ic_lock_white_24dp);
            saveButton2.setVisibility(View.INVISIBLE);
            hideControls();
            // Set directly because hideControlBars returns early once screenLocked is true.
            bottomBox.setVisibility(View.GONE);

        } else {
            setRequestedOrientation(savedOrientation);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            lockButton.setImageResource(R.drawable.ic_lock_open_white_24dp);
            saveButton2.setVisibility(View.VISIBLE);
            showControls();
            showControlBars(hideDelayMillis);
            bottomBox.setVisibility(View.VISIBLE);
        }
    }

    public void toggleOrientation() {

        // Only plain landscape flips to portrait; portrait, reverse portrait and reverse landscape
        // all switch to landscape.
        if (getRotationMode() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            exitImmersiveMode();

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            enterImmersiveMode();

        }

    }

    /**
     * True for both upright and upside-down portrait.
     */
    public boolean isPortrait() {
        int mode = getRotationMode();
        return mode == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || mode == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    }

    /**
     * Maps the display rotation to a screen orientation, using the current pixel size to tell
     * whether the natural orientation is portrait. For a 1080 by 1920 phone turned to ROTATION_90
     * the metrics read 1920 by 1080, width exceeds height, so the first branch applies and yields
     * LANDSCAPE. A 1920 by 1080 tablet at ROTATION_0 fails both tests and yields LANDSCAPE from
     * the second branch.
     */
    private int getRotationMode() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
            // if the device's natural orientation is landscape or if the device
            // is square:
        } else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }
        return orientation;
    }

    /**
     * Per-gesture state: onDown marks a new gesture, and the first onScroll after it fixes the
     * direction and which half of the screen the drag began on.
     */
    public class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        private boolean rightHalf;
        private boolean scrollStart;
        private boolean horizontalScroll;

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap pauses the stream; the gesture is consumed so no further handling
            // follows.
            pausePlayback();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            scrollStart = true;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Distances are measured from the first touch, not summed from each step, so diffY is
            // the whole upward travel since the finger went down.
            final float absX = e1.getX();
            final float diffY = e1.getY() - e2.getY();
            final float diffX = absX - e2.getX();
            if (scrollStart) {
                // The direction comes from the first scroll step only; later drift does not switch
                // a vertical drag into a horizontal one.
                horizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                rightHalf = absX > screenWidth * 0.5f;
                scrollStart = false;
            }
            if (!horizontalScroll && !screenLocked) {
                // The upward travel as a fraction of the frame height: dragging 250 px up in a
                // 1000 px frame gives 0.25, and dragging down gives a negative value.
                float dy = diffY / videoFrame.getHeight();
                if (rightHalf) {
                    adjustVolume(dy);
                } else {
                    adjustBrightness(dy);
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Outside portrait a tap reapplies immersive
            // mode, because system bars shown by the tap would otherwise stay up.
            boolean portrait = Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation;
            if (!portrait) {
                enterImmersiveMode();
            }
            // a single tap outside portrait toggles the controls
            if (!portrait && !screenLocked) {
                if (controlsVisible) {
                    hideControlBars(false);
                } else {
                    showControlBars(hideDelayMillis);
                }
            } else {
                // In portrait or while locked the bars are not toggled, and the flag is set so the
                // next showControlBars does not change their visibility.
                controlsVisible = true;
            }
            return true;
        }
    }

    /**
     * Called when a touch ends: both baselines are cleared for the next drag, and any pending
     * overlay hide is replaced by one 500 ms from now.
     */
    private void scheduleHideOverlays() {
        startVolume = -1;
        startBrightness = -1f;
        handler2.removeMessages(4);
        handler2.sendEmptyMessageDelayed(4, 500);
    }

    private void adjustBrightness(float dy) {
        // The window brightness is not changed while a cast session is connected.
        if (!isCastConnected()) { // brightness is left alone while casting
            if (startBrightness < 0) {
                startBrightness = getWindow().getAttributes().screenBrightness;
                // A non-positive value, such as the negative default meaning the system
                // brightness, is treated as 0.5 so the drag starts from mid brightness.
                if (startBrightness <= 0.00f) {
                    startBrightness = 0.50f;
                } else if (startBrightness < 0.01f) {
                    startBrightness = 0.01f;
                }
            }
            volumeText.setVisibility(View.GONE);
            brightnessBox.setVisibility(View.VISIBLE);

            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // From the 0.5 baseline a dy of 0.25 gives 0.75 and shows "75%"; results are held
            // between 0.01 and 1.0, so the screen never goes fully dark.
            attributes.screenBrightness = startBrightness + dy;
            if (attributes.screenBrightness > 1.0f) {
                attributes.screenBrightness = 1.0f;
            } else if (attributes.screenBrightness < 0.01f) {
                attributes.screenBrightness = 0.01f;
            }

            int p = (int) (100 * attributes.screenBrightness);
            brightnessText.setText(p + "%");

            getWindow().setAttributes(attributes);
        }
    }

    private void adjustVolume(float dy) {
        if (startVolume == -1) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (startVolume < 0) {
                startVolume = 0;
            }
        }
        // Forced so the bars are set gone even if controlsVisible already reads false;
        // hideControlBars still returns early in portrait.
        hideControlBars(true);
        // With maxVolume 15, baseline 5 and dy 0.25, diff is (int) 3.75 = 3, so v is 8 and the
        // text reads (int) 53.3 = "53%". Truncation toward zero means drags smaller than one
        // volume step leave the volume unchanged.
        int diff = (int) (dy * maxVolume);
        int v = startVolume + diff;
        if (v > maxVolume) {
            v = maxVolume;
        } else if (v < 0) {
            v = 0;
        }
        // Flags of 0 set the volume without showing the system volume panel, leaving the overlay
        // here as the only indicator.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
        int percent = (int) (v * 1d / maxVolume * 100);
        String text = percent + "%";
        if (percent == 0) {
            // A volume of zero reads "off" and switches the icon to the muted image.
            text = "off";
        }
        volumeIcon.setImageResource(percent == 0 ? R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp);
        brightnessBox.setVisibility(View.GONE);
        volumeBox.setVisibility(View.VISIBLE);
        volumeText.setText(text);
        volumeText.setVisibility(View.VISIBLE);
    }

}
