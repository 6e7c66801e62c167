/*
 * Drives the compact audio and video player cards that subclasses show at the bottom of their
 * screens. Each resume builds the views, a new PlaybackController and one subscription to its
 * compact playback bundles; each pause clears that subscription, detaches the controller and drops
 * both references. Each bundle carries an int state, a media type and an optional stream id, and
 * onNext turns them into card visibility, title, artwork, loading bars and the play or pause icon.
 * Tapping a card opens the full audio or video screen for the last stream seen, and swiping the
 * video card away stops playback.
 */
package com.velrevel.streamplayer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.SwipeDismissBehavior;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.extras.playback.PlaybackController;
import com.velrevel.streamplayer.extras.playlist.PlayStoreUtils;
import com.velrevel.streamplayer.model.MediaStream;

public class CompactBaseActivity extends BaseActivity {

  private ImageButton playPauseButton;
  private TextView titleView;
  private TextView artistView;
  private ImageView albumArtView;

  private CardView videoControlsCard, audioControlsCard;
  private FrameLayout videoContainer;
  private PlaybackController player;
  private View videoControlsLayout, audioControlsLayout;
  private ProgressBar streamLoading;
  private TextView extraInfoView;
  private TextView castDeviceLabel;
  /**
   * Holds the playback subscription; it is created in setupViews and cleared and set to null in
   * onPause, so it exists only between a resume and the next pause.
   */
  private io.reactivex.disposables.CompositeDisposable disposables;
  /**
   * The stream named by the most recent bundle that carried an id; the card click listener reads
   * it to choose and open the full player screen.
   */
  private MediaStream currentMedia;
  private ProgressBar audioLoading;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Runs on every resume, not once, because onPause throws away the controller and subscription;
   * every view lookup, listener and controller is therefore rebuilt each time.
   */
  private void setupViews() {

    streamLoading = (ProgressBar) findViewById(R.id.app_stream_loading);
    audioLoading = (ProgressBar) findViewById(R.id.app_audio_stream_loading);

    audioControlsCard = (CardView) findViewById(R.id.audio_controls_container);
    videoControlsCard = (CardView) findViewById(R.id.video_controls_container);

    videoControlsLayout = findViewById(R.id.video_controls_container_layout);
    audioControlsLayout = findViewById(R.id.audio_controls_container_layout);

    audioControlsCard.setOnClickListener(controlsClickListener);
    videoControlsCard.setOnClickListener(controlsClickListener);

    // Both cards start hidden, so nothing shows until a bundle with a media type or loading state
    // arrives.
    hideVideoControls();
    hideAudioControls();

    castDeviceLabel = (TextView) findViewById(R.id.cast_device_label);

    setupSwipeDismiss();
    videoContainer = (FrameLayout) findViewById(R.id.video_view);

    playPauseButton = (ImageButton) findViewById(R.id.play_pause);

    playPauseButton.setEnabled(true);
    playPauseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // player is set to null in onPause, so a late click after pausing does nothing instead of
        // failing.
        if (player != null)
          player.togglePlayPause();
      }
    });

    titleView = (TextView) findViewById(R.id.title);
    artistView = (TextView) findViewById(R.id.artist);
    artistView.setText("");

    extraInfoView = (TextView) findViewById(R.id.extra_info);
    albumArtView = (ImageView) findViewById(R.id.album_art);

    // A fresh controller per resume, attached to the video container so video output has somewhere
    // to render.
    player = new PlaybackController(this);

    player.attach(videoContainer);
    disposables = new io.reactivex.disposables.CompositeDisposable();

    player.observeCompactPlayback()
        .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
        .subscribe(new io.reactivex.Observer<Bundle>() {
          @Override
          public void onNext(Bundle bundle) {
            int state = bundle.getInt(PlaybackController.stateKey);
            // Media type: 1 is audio, 2 is video
            int mediaType = bundle.getInt(PlaybackController.streamKey);
            String uniqueId = bundle.getString(IntentKeys.streamIdKey);
            // A bundle without an id keeps the previous currentMedia, so the card keeps showing
            // the last known stream.
            if (uniqueId != null)
              currentMedia = StreamDatabase.findStream(uniqueId, true);

            MyApp.logWithSource(this, "RX STATE = " + state);

            if (streamLoading != null) {
              // State 4 shows the main loading bar and picks the card by media type; every other
              // state hides the bar.
              if (state == 4) {
                // Show main loading bar
                streamLoading.setVisibility(View.VISIBLE);
                if (mediaType == 2) {
                  hideAudioControls();
                  showVideoControls();
                }
                if (mediaType == 1) {
                  showAudioControls();
                  hideVideoControls();
                }
              } else {
                streamLoading.setVisibility(View.GONE);
              }
            }
            if (mediaType == 1) {
              // Show audio player card
              if (currentMedia != null) {
                PlayStoreUtils.loadAvatar(albumArtView, currentMedia.getThumbnail(), currentMedia.getExternalId());
                titleView.setText(currentMedia.getExternalId());
                String subName = bundle.getString(IntentKeys.streamSubnameKey);
                // An empty sub name leaves the artist line as it was, which is the empty text set
                // in setupViews until a sub name arrives.
                if (!TextUtils.isEmpty(subName)) {
                  artistView.setText(subName);
                  artistView.setSelected(true);
                }
              }
              // For audio, state 4 swaps the button for the audio spinner; otherwise state 3 shows
              // the play icon and every other state shows pause, e.g. state 2 gives the pause
              // icon.
              if (state == 4) {
                playPauseButton.setVisibility(View.GONE);
                audioLoading.setVisibility(View.VISIBLE);
              } else {
                audioLoading.setVisibility(View.GONE);
                playPauseButton.setVisibility(View.VISIBLE);
                boolean showPlayIcon = (state == 3);
                if (showPlayIcon) {
                  playPauseButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(CompactBaseActivity.this, R.drawable.ic_play_circle_filled_white_36dp));
                } else {
                  playPauseButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(CompactBaseActivity.this, R.drawable.ic_pause_circle_filled_white_36dp));
                }
              }
              hideVideoControls();
              showAudioControls();
            }
            if (mediaType == 2) {
              hideAudioControls();
              showVideoControls();
            }
            // This runs after the show calls above, so state 0 wins: an audio bundle with state 0
            // first shows the audio card and then hides both cards.
            if (state == 0) {
              hideAudioControls();
              hideVideoControls();
            }
            // State 6 only ever turns the cast label on here; it is turned off only by the initial
            // check at the end of setupViews.
            if (state == 6) {
              // Switched to cast view
              setCastLabelVisible(true);
            }
          }

          @Override
          public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
            // Collecting the disposable lets onPause cancel the subscription through
            // disposables.clear().
            disposables.add(disposable);
          }

          @Override
          public void onError(Throwable t) {

          }

          @Override
          public void onComplete() {

          }
        });

    // Sets the initial cast label from the current connection, before any state 6 bundle arrives.
    setCastLabelVisible(isCastConnected());
  }

  private void setCastLabelVisible(boolean visible) {
    if (visible) {
      // Removing the container's children clears the local video surface while the cast device
      // name is shown instead.
      videoContainer.removeAllViews();
      castDeviceLabel.setVisibility(View.VISIBLE);
      castDeviceLabel.setText(getCastTitle());
    } else {
      castDeviceLabel.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The subscription is cleared before the controller is detached, so no bundle refers to a
    // detached controller; both are then set to null for setupViews to rebuild.
    if (disposables != null)
      disposables.clear();
    if (player != null)
      player.detach();
    disposables = null;
    player = null;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Rebuilds views, controller and subscription; it pairs with the teardown in onPause.
    setupViews();
  }

  protected void showVideoControls() {
    // The null check guards calls made before setupViews has found the layouts.
    if (videoControlsLayout != null) {
      videoControlsLayout.setVisibility(View.VISIBLE);
      // Opacity is reset on both views, so a card that a swipe faded out shows fully again.
      videoControlsCard.setAlpha(1.0f);
      videoContainer.setAlpha(1.0f);
    }
  }

  protected void hideVideoControls() {
    if (videoControlsLayout != null) {
      videoControlsLayout.setVisibility(View.GONE);
    }
  }

  protected void showAudioControls() {
    if (audioControlsLayout != null) {
      audioControlsLayout.setVisibility(View.VISIBLE);
    }
  }

  protected void hideAudioControls() {
    if (audioControlsLayout != null) {
      audioControlsLayout.setVisibility(View.GONE);
    }
  }

  private void setupSwipeDismiss() {
    // Lets the video card be swiped from start to end to dismiss playback.
    SwipeDismissBehavior swipeDismissBehavior = new SwipeDismissBehavior();

    swipeDismissBehavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END);
    swipeDismissBehavior.setListener(new SwipeDismissBehavior.OnDismissListener() {
      @Override
      public void onDismiss(View view) {
        hideVideoControls();
        // Zeroing the margins resets the dismissed card's layout so it can show in place again
        // later.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        view.setLayoutParams(params);
        if (player != null) {
          player.stop();
        }
      }

      @Override
      public void onDragStateChanged(int state) {

      }
    });

    // The cast requires the video card to sit directly in a CoordinatorLayout; other layout params
    // would throw ClassCastException here.
    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) videoControlsCard.getLayoutParams();
    params.setBehavior(swipeDismissBehavior);
  }

  /**
   * Opens the full player for the last stream seen; with no stream yet, a tap does nothing.
   */
  private View.OnClickListener controlsClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (currentMedia != null) {
        Intent intent;
        // An active stream opens AudioActivity and any other opens VideoActivity; both get the
        // stream's getUrl value under streamIdKey.
        if (currentMedia.isActive()) {
          intent = new Intent(CompactBaseActivity.this, AudioActivity.class);
        } else {
          intent = new Intent(CompactBaseActivity.this, VideoActivity.class);
        }
        intent.putExtra(IntentKeys.streamIdKey, currentMedia.getUrl());
        startActivity(intent);
      }
    }
  };
}
