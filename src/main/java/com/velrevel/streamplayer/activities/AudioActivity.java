/*
 * Shows the now-playing screen for one audio stream. The stream id comes from the launching intent
 * or from saved state and is looked up with StreamDatabase.findStream. The stream's title and
 * artwork fill the views, with a blurred copy of the art behind a sharp cover. Playback starts on
 * every resume, and later metadata updates replace the id, title, subtitle and artwork. When ads
 * are enabled, a MoPub interstitial is loaded in onCreate. It is shown as soon as it loads if
 * preroll is on, or from canFinish if preroll is off.
 */
package com.velrevel.streamplayer.activities;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.StackBlur;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.model.MediaStream;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class AudioActivity extends FullscreenBaseActivity implements
        MoPubInterstitial.InterstitialAdListener {
    /**
     * Id of the stream on screen. It is set from the intent or saved state and replaced by
     * METADATA_KEY_MEDIA_ID updates, and it is the value that onResume and onConfigurationChanged
     * pass to startPlayback.
     */
    private String mediaId2;
    private MediaStream mediaItem;

    private ImageView backImageView;
    private ImageView coverImageView;
    private TextView titleView;
    private TextView metadataView;
    private Tracker tracker;
    private CenterCrop blurTransformation;
    private MoPubInterstitial interstitialAd;
    /**
     * Display and analytics copies of the stream's fields: artist from getDescription, album from
     * getThumbnail (used as the artwork URI) and title from getExternalId. Only title is refreshed
     * later by metadata, so album keeps the stream's own thumbnail.
     */
    private String artist;
    private String title;
    private String album;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the current id, including one that arrived through metadata, lets a recreated
        // activity reopen the same stream.
        outState.putString(IntentKeys.streamIdKey, mediaId2);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mediaId2 = savedInstanceState.getString(IntentKeys.streamIdKey);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        tracker = MyApp.getInstance().getTracker();


        // A fresh launch reads the id from the intent, while a recreation uses the saved one.
        if (savedInstanceState == null) {
            mediaId2 = getIntent().getStringExtra(IntentKeys.streamIdKey);
        } else {
            mediaId2 = savedInstanceState.getString(IntentKeys.streamIdKey);
        }
        mediaItem = StreamDatabase.findStream(mediaId2, true);
        // Nothing below is set up for a missing stream, so interstitialAd and every view field
        // stay null in that case.
        if (mediaItem == null) {
            finish();
        } else {
            artist = mediaItem.getDescription();
            album = mediaItem.getThumbnail();
            title = mediaItem.getExternalId();
            tracker.setScreenName("Audio Activity");
            // The screen view carries the title, the artist and the favorite flag as "Yes" or "No"
            // in custom dimensions 1 to 3.
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(1, title)
                    .setCustomDimension(2, artist)
                    .setCustomDimension(3, mediaItem.isFavorite() ? "Yes" : "No")
                    .build());

            bindAudioViews();
            setIconResources(R.drawable.ic_pause_circle_filled_white_48dp,
                    R.drawable.ic_play_circle_filled_white_48dp);
            if (settings.isAdsEnabled()) {
                // An exception while setting up the ad is swallowed so the screen still opens. If
                // the constructor itself threw, interstitialAd stays null and the null checks in
                // canFinish and onDestroy skip it.
                try {
                    String s = IntentKeys.interstitialAdUnitId;
                    interstitialAd = new MoPubInterstitial(this, s);
                    interstitialAd.setInterstitialAdListener(this);
                    interstitialAd.load();
                } catch (Exception e) {
                }
            } else {
                interstitialAd = null;
            }
        }
    }

    /**
     * Looks up the views of the current layout and fills them from the album and title fields.
     * onConfigurationChanged calls it again after inflating a new layout, so the fields never keep
     * views from the old one. metadataView starts empty here.
     */
    private void bindAudioViews() {
        backImageView = (ImageView) findViewById(R.id.stream_audio_back_image);
        coverImageView = (ImageView) findViewById(R.id.stream_audio_cover);
        loadArtwork(album, title);

        titleView = (TextView) findViewById(R.id.app_media_title);
        if (title != null) {
            titleView.setText(title);
        }

        metadataView = (TextView) findViewById(R.id.app_media_metadata_text);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    /**
     * A non-empty artUri is loaded into both images. A null or empty artUri gives a letter tile
     * instead, and the background is cleared.
     */
    private void loadArtwork(String artUri, String artTitle) {

        if (artUri != null && !artUri.isEmpty()) {

            // A new CenterCrop subclass is built on each call. It crops to the target size first
            // and then blurs the cropped bitmap, so only the background, which uses this
            // transform, is blurred; the cover is loaded without it.
            blurTransformation = new CenterCrop(this) {
                @Override
                protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
                    toTransform = super.transform(pool, toTransform, outWidth, outHeight);
                    Bitmap blur = StackBlur.blur(toTransform, 70, false);
                    return blur;
                }

                @Override
                public String getId() {
                    // Glide uses this id in the cache keys of transformed results, so a fixed
                    // string lets disk-cached blurred bitmaps be found again by later calls and
                    // instances.
                    return "com.fastblur.imageid";
                }
            };

            Glide.with(backImageView.getContext()).load(artUri)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(blurTransformation)
                    .into(backImageView);
            Glide.with(coverImageView.getContext()).load(artUri)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(coverImageView);
        } else {
            // The tile shows the title's first character, or "E" when the title is null or empty,
            // in upper case. MATERIAL.getColor derives the color from that key, so "rock" and
            // "Radio" both give an "R" tile in the same color.
            com.amulyakhare.textdrawable.util.ColorGenerator generator = com.amulyakhare.textdrawable.util.ColorGenerator.MATERIAL;
            String letter;
            if (TextUtils.isEmpty(artTitle)) {
                letter = "E";
            } else {
                letter = String.valueOf(artTitle.charAt(0));
            }
            int color1 = generator.getColor(letter.toUpperCase());

            com.amulyakhare.textdrawable.TextDrawable letterDrawable = com.amulyakhare.textdrawable.TextDrawable.builder().buildRect(letter.toUpperCase(), color1);
            coverImageView.setImageDrawable(letterDrawable);
            backImageView.setImageDrawable(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback restarts on every resume with whatever id mediaId2 holds at that moment, so an
        // id that arrived through metadata is the one resumed. No container is passed.
        startPlayback(mediaId2, (FrameLayout) null);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onPlaybackStateUpdated(PlaybackStateCompat state) {
        // Only the error state changes the screen: the subtitle is blanked, while the title and
        // artwork stay as they were.
        if (state.getState() == PlaybackStateCompat.STATE_ERROR) {
            metadataView.setText("");
        }
    }


    @Override
    protected void onMetadataUpdated(MediaMetadataCompat metadata) {

        // Each field changes only when its key is present. A missing title keeps the previous one,
        // but a missing description clears the subtitle.
        if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)) {
            mediaId2 = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        }
        if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_TITLE)) {
            title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            titleView.setText(title);
        }
        if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION)) {
            String subtitle = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION);
            metadataView.setText(subtitle);
            // Selecting the view is what lets a TextView scroll as a marquee, if its layout sets
            // that ellipsize mode.
            metadataView.setSelected(true);
        } else {
            metadataView.setText("");
        }

        // The album art URI is preferred over the display icon URI. With neither key, artUri stays
        // null and loadArtwork draws the letter tile from the current title.
        String artUri = null;
        if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)) {
            artUri = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        } else if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI)) {
            artUri = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI);
        }
        loadArtwork(artUri, title);


    }


    @Override
    protected void onBundleUpdated(Bundle bundle) {

    }

    @Override
    protected boolean canFinish() {
        // With preroll off, a ready ad is shown on exit and then destroyed. With preroll on, the
        // ad was already offered by onInterstitialLoaded. An ad that is not ready yet is skipped.
        // The method always returns true, after clearing image loads.
        if (interstitialAd != null && interstitialAd.isReady()) {
            if (!settings.isPrerollEnabled()) {
                interstitialAd.show();
                interstitialAd.destroy();
            }
        }
        clearArtwork();
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflating replaces every view, so bindAudioViews must run before anything touches the
        // views. releaseSubscriptions runs before startPlayback, so the restart with the current
        // id begins without the earlier subscriptions.
        setContentView(R.layout.activity_audio);
        bindAudioViews();
        releaseSubscriptions();
        startPlayback(mediaId2, (FrameLayout) null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ad is null when ads are disabled or its constructor failed.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        blurTransformation = null;
        clearArtwork();
    }

    private void clearArtwork() {
        // Glide.clear cancels any pending load on each image view and releases what it holds. Both
        // canFinish and onDestroy call this method, so it must tolerate running twice.
        MyApp.logWithSource(this, "AudioActivity clean up");
        // the views are never looked up when the stream was not found
        if (backImageView != null) {
            Glide.clear(backImageView);
        }
        if (coverImageView != null) {
            Glide.clear(coverImageView);
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        MyApp.logWithSource(this, "ADS: audio activity interestial loaded");
        // With preroll on, the ad is shown as soon as it is ready; otherwise it waits for
        // canFinish.
        if (interstitialAd != null && interstitialAd.isReady()) {
            if (settings.isPrerollEnabled()) {
                interstitialAd.show();
            }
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
}
