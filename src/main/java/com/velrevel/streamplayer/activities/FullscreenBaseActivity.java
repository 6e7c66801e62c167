/*
 * Abstract base for full-screen player screens that drives a shared set of playback controls from
 * a PlaybackController. Views are bound whenever a layout is set, so setContentView must run
 * before startPlayback. startPlayback then subscribes to a stream of Bundles whose keys carry
 * metadata, playback state, download/sleep extras or a start flag. Each kind is cached in a field,
 * rendered, and passed to a subclass hook. While resumed, a single-thread scheduler posts a
 * position refresh to the main Handler every second. onPause tears that scheduler down and clears
 * the cached state.
 */
package com.velrevel.streamplayer.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import at.grabner.circleprogress.CircleProgressView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.extras.ThemeUtils;
import com.velrevel.streamplayer.extras.playback.PlaybackController;
import com.velrevel.streamplayer.model.MediaStream;

import io.reactivex.Observer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class FullscreenBaseActivity extends BaseActivity implements View.OnClickListener {
	private CircleProgressView downloadProgress;
	private TextView currentTimeView, endTimeView, titleView;
	private View statusTextView, loadingView, nextButton, prevButton, replayButton;
	private SeekBar seekBar;
	private ImageView finishButton, playStopButton, replayIcon, saveButton, sleepButton;
	/**
	 * recordingActive stops the indeterminate spinner from being restarted on every progress
	 * bundle. controlsHidden makes back presses do nothing.
	 */
	private boolean recordingActive, sleepTimerActive, controlsHidden;
	private PlaybackController playerController;
	/**
	 * latestPlaybackState is cleared in onPause and gates onClick. currentPlaybackState survives
	 * onPause and is the base for position extrapolation.
	 */
	private PlaybackStateCompat latestPlaybackState, currentPlaybackState;
	private MediaMetadataCompat metadata;
	private Bundle downloadBundle;
	/**
	 * Icon resource ids for the play/stop button, supplied by subclasses through setIconResources.
	 * They stay 0 until that is called.
	 */
	private int playingIconRes, pausedIconRes;
	private String mediaId;
	private ScheduledFuture<?> progressTask;
	private ScheduledExecutorService progressExecutor;
	/**
	 * Mirrors the resumed/paused lifecycle; it is written from onResume and onPause.
	 */
	volatile boolean resumed;
	private MediaStream playerType = null;
	
	/**
	 * Created during activity construction, so it posts to the main looper; position ticks from
	 * the executor thread are routed through it so views are only touched on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * A single Runnable instance is reused for every tick, so no per-second allocation is made.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			updatePosition();
		}
	};
	
	/**
	 * Holds the disposable of the playback stream so releaseSubscriptions can stop delivery.
	 */
	private io.reactivex.disposables.Disposable subscription;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		bindViews();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (playerController != null) {
			playerController.detach();
			playerController = null;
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
	protected void onResume() {
		super.onResume();
		resumed = true;
		recordingActive = false;
		progressExecutor = Executors.newSingleThreadScheduledExecutor();
		scheduleProgressTask();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		releaseSubscriptions();
		cancelProgressTask();
		if (!progressExecutor.isShutdown()) {
			progressExecutor.shutdownNow();
		}
		metadata = null;
		downloadBundle = null;
		latestPlaybackState = null;
		playerType = null;
	}
	
	@Override
	public void onBackPressed() {
		if (!controlsHidden) {
			if (playerController != null) {
				playerController.stopEngine();
			}
			if (canFinish()) finish();
		}
	}
	
	protected abstract boolean canFinish();
	
	/**
	 * Called from onPause; besides disposing the stream subscription it also pauses the
	 * controller.
	 */
	protected void releaseSubscriptions() {
		if (playerController != null) {
			playerController.pause();
		}
		if (subscription != null) {
			subscription.dispose();
			subscription = null;
		}
	}
	
	/**
	 * A non-null displayLayout stores the queued player type in settings, while null stores the
	 * active type. The controller is attached to that layout before observing streamId.
	 */
	protected void startPlayback(String streamId, final FrameLayout displayLayout) {
		mediaId = streamId;
		if (displayLayout != null) {
			settings.put("player_type", MediaStream.queued);
		} else {
			settings.put("player_type", MediaStream.active);
		}
		
		// Placeholder disposable; onSubscribe replaces it with the real one, so disposing it later
		// cancels the actual stream.
		subscription = new io.reactivex.disposables.CompositeDisposable();
		playerController = new PlaybackController(this);
		playerController.attach(displayLayout);
		// subscribeOn only chooses the thread where subscription happens; no observeOn is applied
		// here, so onNext runs on whatever thread the source emits on.
		playerController.observeStream(streamId)
				.subscribeOn(io.reactivex.schedulers.Schedulers.computation())
				.subscribe(new Observer() {
					@Override
					public void onNext(Object o) {
						handleBundle((Bundle) o);
					}
					
					@Override
					public void onError(Throwable e) {
					
					}
					
					@Override
					public void onComplete() {
					
					}
					
					@Override
					public void onSubscribe(io.reactivex.disposables.Disposable d) {
						subscription = d;
					}
					
					// One bundle may carry several keys; they are handled in a fixed order.
					// Metadata comes first so mediaId is current before updateDownloadState
					// compares stream ids against it.
					void handleBundle(Bundle bundle) {
						if (bundle.containsKey(PlaybackController.metadataKey)) {
							metadata = bundle.getParcelable(PlaybackController.metadataKey);
							MyApp.logWithSource(this, "META = " + metadata.getBundle());
							updateMetadata();
						}
						if (bundle.containsKey(PlaybackController.stateKey)) {
							latestPlaybackState = bundle.getParcelable(PlaybackController.stateKey);
							applyPlaybackState();
						}
						if (bundle.containsKey(PlaybackController.extrasKey)) {
							downloadBundle = bundle.getBundle(PlaybackController.extrasKey);
							updateDownloadState();
						}
						if (bundle.containsKey(PlaybackController.startPlayingKey)) {
							boolean start = bundle.getBoolean(PlaybackController.startPlayingKey);
							if (start) {
								// The start flag only triggers playback when true; false is
								// ignored.
								playerController.playMedia();
							}
						}
					}
				});
	}
	
	protected void pausePlayback() {
		if (playerController != null) {
			playerController.togglePlayPause();
		}
	}
	
	/**
	 * Set the icons of the play/stop button.
	 *
	 * @param playing  The icon to show while the player is playing or buffering
	 * @param inactive The icon to show while the player is stopped, paused or in error
	 */
	protected void setIconResources(int playing, int inactive) {
		this.playingIconRes = playing;
		this.pausedIconRes = inactive;
	}
	
	/**
	 * Copies the latest state into currentPlaybackState so the position ticker extrapolates from
	 * it, then updates the controls and notifies the subclass.
	 */
	private void applyPlaybackState() {
		if (latestPlaybackState != null) {
			currentPlaybackState = latestPlaybackState;
			currentPlaybackState.getPosition();
			updateViewState(latestPlaybackState.getState());
			onPlaybackStateUpdated(latestPlaybackState);
		}
	}
	
	/**
	 * mediaId is overwritten from the metadata, so later save/record commands refer to the item
	 * actually playing.
	 */
	private void updateMetadata() {
		if (metadata != null) {
			mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
			String displayText = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
			if (!TextUtils.isEmpty(displayText)) {
				titleView.setText(displayText);
			}
			
			// Duration is in milliseconds, and a missing key reads as 0. A positive duration is
			// treated as seekable media with a download button. Zero or less is treated as a
			// stream with an optional record button.
			int duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
			int saveDisabled = (int) metadata.getLong("disabled_save");
			
			if (duration > 0) {
				seekBar.setEnabled(true);
				seekBar.setMax(duration);
				// The seek bar works in milliseconds while the label uses seconds: 185000 ms
				// becomes 185 s, shown as "03:05".
				endTimeView.setText(DateUtils.formatElapsedTime(duration / 1000));
				
				// A non-zero "disabled_save" value dims the save button and removes its listener
				// in both branches.
				if (saveDisabled > 0) {
					saveButton.setAlpha(0.1f);
					saveButton.setOnClickListener(null);
				} else {
					saveButton.setImageResource(R.drawable.ic_offline_pin_white_24dp);
					saveButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (playerController != null) {
								Bundle sentData = new Bundle();
								sentData.putString(IntentKeys.streamIdKey, mediaId);
								// Download start for seekable media sends the current mediaId,
								// read when clicked rather than when the listener was created.
								playerController.sendCommand("mini_download_start", sentData);
							}
						}
					});
					saveButton.setAlpha(1f);
				}
			} else {
				if (saveDisabled > 0) {
					saveButton.setAlpha(0.1f);
					saveButton.setOnClickListener(null);
				} else if (settings.isRecordingEnabled()) {
					saveButton.setAlpha(1f);
					saveButton.setImageResource(R.drawable.ic_record_white_24dp);
					saveButton.getDrawable().setColorFilter(
							ContextCompat.getColor(this, R.color.red_primary_dark),
							PorterDuff.Mode.SRC_ATOP);
					saveButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showRecordingDialog(saveButton);
						}
					});
				} else {
					saveButton.setAlpha(0.1f);
					saveButton.setOnClickListener(null);
				}
				
				// Max 0 with the bar disabled makes showPosition write elapsed time into the text
				// view instead of the seek bar.
				seekBar.setMax(0);
				seekBar.setEnabled(false);
				endTimeView.setText(DateUtils.formatElapsedTime(0));
			}
			if (prevButton != null && nextButton != null) {
				// Queue ends are signalled by key presence alone. Dimming is visual only; clicks
				// on the prev/next buttons still reach onClick.
				boolean isFirst = metadata.containsKey("mini_queue_first_item");
				boolean isLast = metadata.containsKey("mini_queue_last_item");
				
				if (isFirst && isLast) {
					prevButton.setAlpha(0.5f);
					nextButton.setAlpha(0.5f);
				} else if (isFirst) {
					prevButton.setAlpha(0.5f);
					nextButton.setAlpha(1f);
				} else if (isLast) {
					nextButton.setAlpha(0.5f);
					prevButton.setAlpha(1f);
				} else {
					prevButton.setAlpha(1f);
					nextButton.setAlpha(1f);
				}
			}
			onMetadataUpdated(metadata);
		}
	}
	
	protected abstract void onMetadataUpdated(MediaMetadataCompat metadata);
	
	protected abstract void onPlaybackStateUpdated(PlaybackStateCompat state);
	
	protected abstract void onBundleUpdated(Bundle bundle);
	
	/**
	 * Runs for every extras bundle. The sleep timer is refreshed before the stream check, so timer
	 * state is shown even for bundles about another stream.
	 */
	private void updateDownloadState() {
		if (downloadBundle != null) {
			int downloadState = downloadBundle.getInt("mini_download_state");
			String streamId = downloadBundle.getString(IntentKeys.streamIdKey);
			int recordingDuration = downloadBundle.getInt("mini_recording_duration");
			
			boolean sameStream;
			boolean recorded = StreamDatabase.hasRecordedStream(mediaId, streamId);
			
			updateSleepTimer(downloadBundle);
			
			// For a recording, the database decides whether the recorded stream belongs to
			// mediaId. Otherwise the ids are compared with TextUtils.equals, which also treats two
			// nulls as equal.
			if (recordingDuration > 0) sameStream = recorded;
			else sameStream = (TextUtils.equals(mediaId, streamId));
			
			boolean downloadDisabled =
					(downloadState == ListItem.MODE_107 || downloadState == ListItem.MODE_108);
			
			// Bundles for another stream only reset the save button, unless the state is one of
			// the two disabled modes. Those always go through updateDownloadUi and the subclass
			// hook.
			if (!(sameStream || downloadDisabled)) {
				saveButton.clearColorFilter();
				saveButton.setAlpha(0.1f);
				downloadProgress.setVisibility(View.INVISIBLE);
			} else {
				updateDownloadUi(downloadBundle);
				onBundleUpdated(downloadBundle);
			}
		}
	}
	
	/**
	 * Runs from setContentView, so every layout passed there must contain the views used without
	 * null checks. The prev/next, replay and sleep views are optional.
	 */
	protected void bindViews() {
		titleView = (TextView) findViewById(R.id.app_media_title);
		finishButton = (ImageView) findViewById(R.id.app_media_finish);
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		playStopButton = (ImageView) findViewById(R.id.app_media_play_stop);
		loadingView = findViewById(R.id.app_stream_loading);
		loadingView.setVisibility(View.VISIBLE);
		statusTextView = findViewById(R.id.app_media_status_text);
		statusTextView.setVisibility(View.INVISIBLE);
		seekBar = (SeekBar) findViewById(R.id.app_media_seekBar);
		currentTimeView = (TextView) findViewById(R.id.app_media_currentTime);
		endTimeView = (TextView) findViewById(R.id.app_media_endTime);
		prevButton = findViewById(R.id.app_media_prev);
		nextButton = findViewById(R.id.app_media_next);
		
		playStopButton.setOnClickListener(this);
		
		if (nextButton != null && prevButton != null) {
			prevButton.setAlpha(0.5f);
			nextButton.setAlpha(0.5f);
			prevButton.setOnClickListener(this);
			nextButton.setOnClickListener(this);
		}
		
		replayButton = findViewById(R.id.app_media_replay);
		replayIcon = (ImageView) findViewById(R.id.app_media_replay_icon);
		// Relies on replayIcon and replayButton having just been looked up. The click listener
		// goes on the icon, while visibility is toggled on the button.
		setReplayVisible(false);
		
		if (replayIcon != null && replayButton != null) {
			replayIcon.setOnClickListener(this);
		}
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int position, boolean b) {
				// A disabled bar (streams) never updates the time label here; showPosition writes
				// it directly instead.
				if (seekBar.isEnabled()) currentTimeView.setText(
						DateUtils.formatElapsedTime(position / 1000));
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Stops periodic updates so the ticker does not move the thumb while the user
				// drags it.
				cancelProgressTask();
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (playerController != null) {
					playerController.seekTo(seekBar.getProgress());
					// The ticker is resumed only when a controller exists to receive the seek.
					scheduleProgressTask();
				}
			}
		});
		
		saveButton = (ImageView) findViewById(R.id.app_media_save);
		saveButton.setAlpha(0.1f);
		saveButton.clearColorFilter();
		sleepButton = (ImageView) findViewById(R.id.app_media_sleep);
		if (sleepButton != null) {
			sleepButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showSleepTimerDialog();
				}
			});
		}
		// Reset on every layout bind so the first positive timer duration re-applies the active
		// icon.
		sleepTimerActive = false;
		
		downloadProgress = (CircleProgressView) findViewById(R.id.app_media_circle_progress);
	}
	
	/**
	 * The two checks are independent: when a bundle has a positive time and state 3 or 4, the icon
	 * is first set active and then reset to off. The sleepTimerActive flag keeps the active tint
	 * from being reapplied on each bundle.
	 */
	private void updateSleepTimer(Bundle bundle) {
		if (sleepButton != null) {
			long time = bundle.getLong("mini_sleep_timer_duration");
			int state = bundle.getInt("mini_sleep_timer_state");
			
			if(state == 5) {
				Toast.makeText(this, "Sleep Timer Not Running", Toast.LENGTH_LONG).show();
			} else if (state == 1) {
				// Shows the raw duration value from the bundle as the minute count.
				Toast.makeText(this, String.format("%s minutes until sleep", time), Toast.LENGTH_LONG).show();
			}
			
			if (time > 0 && !sleepTimerActive) {
				sleepButton.setImageResource(R.drawable.ic_timer_white_24dp);
				sleepButton.setColorFilter(
						ThemeUtils.resolveThemeAttribute(this,
								R.attr.colorPrimary, 0));
				sleepTimerActive = true;
			}
			if (state == 3 || state == 4) {
				sleepButton.setImageResource(R.drawable.ic_timer_off_white_24dp);
				sleepButton.clearColorFilter();
				sleepTimerActive = false;
			}
		}
	}
	
	/**
	 * Index 0, 1 and 2 map to 5, 15 and 60 minutes (index 0 via the default branch), sent with
	 * state 1. "Off" (index 3) sends state 4 and no duration. Nothing is sent without a
	 * controller.
	 */
	private void showSleepTimerDialog() {
		new MaterialDialog.Builder(this)
				.title("Sleep in")
				.items("5 Minutes", "15 Minutes", "60 Minutes", "Off")
				.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog, View view, int index, CharSequence text) {
						if (index < 3) {
							Bundle sentData = new Bundle();
							int minutes;
							
							switch (index) {
								case 1:
									minutes = 15;
									break;
								case 2:
									minutes = 60;
									break;
								default:
									minutes = 5;
									break;
							}
							
							sentData.putInt("mini_sleep_timer_duration", minutes);
							if (playerController != null) {
								sentData.putInt("mini_sleep_timer_state", 1);
								// The command name is the same string as the state key it carries.
								playerController.sendCommand("mini_sleep_timer_state", sentData);
							}
						} else {
							if (playerController != null) {
								Bundle sentData = new Bundle();
								sentData.putInt("mini_sleep_timer_state", 4);
								playerController.sendCommand("mini_sleep_timer_state", sentData);
							}
						}
					}
				})
				.show();
	}
	
	/**
	 * Index 0, 1 and 2 map to 5, 15 and 30 minutes, sent as a recording duration with the download
	 * start command. "Stop" sends the current mediaId with download type 2 and shows a toast.
	 */
	private void showRecordingDialog(final View anchor) {
		new MaterialDialog.Builder(this)
				.title("Recording")
				.items("5 Minutes", "15 Minutes", "30 Minutes", "Stop")
				.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog, View view, int index, CharSequence text) {
						if (index < 3) {
							Bundle sentData = new Bundle();
							int duration;
							switch (index) {
								case 0:
									duration = 5;
									break;
								case 1:
									duration = 15;
									break;
								case 2:
									duration = 30;
									break;
								default:
									duration = 5;
									break;
							}
							
							sentData.putInt("mini_recording_duration", duration);
							if (playerController != null) {
								playerController.sendCommand("mini_download_start", sentData);
							}
						} else {
							if (playerController != null) {
								Bundle sentData = new Bundle();
								sentData.putString(IntentKeys.streamIdKey, mediaId);
								sentData.putInt("mini_download_type", 2);
								playerController.sendCommand("mini_download_stop", sentData);
								Toast.makeText(FullscreenBaseActivity.this, "Recording STOP", Toast.LENGTH_LONG).show();
							}
						}
					}
				})
				.show();
	}
	
	/**
	 * The checks are separate ifs, but a bundle carries one state. So only one of the
	 * 105/101/102/106 branches runs, while MODE_107 hits both of the first two. A duration of 0
	 * marks a live recording (red tint, spinner), and any other value marks a download (primary
	 * tint, percentage).
	 */
	public void updateDownloadUi(Bundle bundle) {
		int state = bundle.getInt("mini_download_state");
		int duration = bundle.getInt(IntentKeys.streamDurationKey);
		int recordingDuration = bundle.getInt("mini_recording_duration");
		
		if (state == ListItem.MODE_107 || state == ListItem.MODE_108) {
			MyApp.logWithSource(this, "DOWNLAOD DISABLED");
			saveButton.clearColorFilter();
			saveButton.setAlpha(0.1f);
			downloadProgress.setVisibility(View.INVISIBLE);
		}
		if (state == ListItem.MODE_107) {
			Toast.makeText(this, getString(R.string.not_supported_for_download), Toast.LENGTH_LONG)
					.show();
		}
		if (state == ListItem.MODE_105) {
			MyApp.logWithSource(this, "DOWNLAOD donnnnnnee");
			if (duration == 0) {
				saveButton.getDrawable().setColorFilter(ContextCompat.getColor(this, R.color.red_primary_dark),
						PorterDuff.Mode.SRC_ATOP);
				downloadProgress.stopSpinning();
			} else {
				
				saveButton.setColorFilter(
						ThemeUtils.resolveThemeAttribute(this,
								R.attr.colorPrimary, 0));
			}
			downloadProgress.setVisibility(View.INVISIBLE);
		}
		if (state == ListItem.MODE_101) {
			MyApp.logWithSource(this, "DOWNLAOD startinggggggggggg, recording time = "
					+ recordingDuration
					+ ", duration = " + duration);
			downloadProgress.setVisibility(View.VISIBLE);
			// The spinner and toast appear only for a recording: duration 0 with a positive
			// recording length. A normal download just reveals the progress view.
			if (duration == 0 && recordingDuration > 0) {
				saveButton.getDrawable().setColorFilter(ContextCompat.getColor(this, R.color.red_primary_light),
						PorterDuff.Mode.SRC_ATOP);
				downloadProgress.spin();
				recordingActive = true;
				Toast.makeText(this, String.format("%s minutes recording", recordingDuration),
						Toast.LENGTH_LONG).show();
			}
		}
		if (state == ListItem.MODE_102) {
			int progress = bundle.getInt("mini_download_progress");
			MyApp.logWithSource(this, "progress: " + progress);
			if (downloadProgress.getVisibility() != View.VISIBLE)
				downloadProgress.setVisibility(View.VISIBLE);
			if (duration == 0 && recordingDuration > 0) {
				saveButton.getDrawable().setColorFilter(ContextCompat.getColor(this, R.color.red_primary_light),
						PorterDuff.Mode.SRC_ATOP);
				// recordingActive keeps repeated progress bundles from restarting the spin
				// animation.
				if (!recordingActive) {
					downloadProgress.spin();
					recordingActive = true;
				}
			} else {
				// For downloads the progress value is passed straight to the circle view.
				downloadProgress.setValue(progress);
			}
		}
		if (state == ListItem.MODE_106) {
			downloadProgress.setVisibility(View.INVISIBLE);
			if (duration == 0) {
				saveButton.getDrawable().setColorFilter(ContextCompat.getColor(this, R.color.red_primary_dark),
						PorterDuff.Mode.SRC_ATOP);
				downloadProgress.stopSpinning();
			} else {
				saveButton.setColorFilter(
						ThemeUtils.resolveThemeAttribute(this,
								R.attr.colorPrimary, 0));
			}
		}
	}
	
	/**
	 * While hidden, onBackPressed does nothing, so callers must call showControls to make back
	 * work again.
	 */
	protected void hideControls() {
		controlsHidden = true;
		finishButton.setVisibility(View.INVISIBLE);
		titleView.setVisibility(View.INVISIBLE);
	}
	
	protected void showControls() {
		controlsHidden = false;
		finishButton.setVisibility(View.VISIBLE);
		titleView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClick(View view) {
		// Clicks are ignored until a controller exists and a playback state has arrived since the
		// last resume.
		if (playerController == null || latestPlaybackState == null) {
			return;
		}
		int state = latestPlaybackState.getState();
		
		if (view.getId() == R.id.app_media_play_stop) {
			// Error, stopped and paused states start playback, with error going through a retry
			// command. Playing, buffering and connecting pause it. Other states do nothing.
			if (state == PlaybackStateCompat.STATE_ERROR ||
					state == PlaybackStateCompat.STATE_STOPPED ||
					state == PlaybackStateCompat.STATE_PAUSED) {
				if (state == PlaybackStateCompat.STATE_ERROR) {
					playerController.sendCommand("error_retry", null);
				} else {
					playerController.play();
				}
			} else if (state == PlaybackStateCompat.STATE_PLAYING ||
					state == PlaybackStateCompat.STATE_BUFFERING ||
					state == PlaybackStateCompat.STATE_CONNECTING) {
				playerController.pauseTransport();
			}
		}
		if (view.getId() == R.id.app_media_prev) {
			playerController.skipToPrevious();
		}
		if (view.getId() == R.id.app_media_next) {
			playerController.skipToNext();
		}
		// The replay icon follows the same rule as play: retry after an error, plain play
		// otherwise.
		if (view.getId() == R.id.app_media_replay_icon) {
			if (state == PlaybackStateCompat.STATE_ERROR) {
				playerController.sendCommand("error_retry", null);
			} else {
				playerController.play();
			}
		}
	}
	
	/**
	 * Only a paused state skips extrapolation. The (int) cast applies to timeDelta before
	 * multiplying by speed. Example: position 10000 ms, last update 1500 ms ago, speed 1.0, gives
	 * 11500.
	 */
	private void updatePosition() {
		if (currentPlaybackState == null) {
			return;
		}
		long currentPosition = currentPlaybackState.getPosition();
		// Extrapolate the position from the last update unless paused
		if (currentPlaybackState.getState() != PlaybackStateCompat.STATE_PAUSED) {
			final long timeDelta = SystemClock.elapsedRealtime() - currentPlaybackState.getLastPositionUpdateTime();
			currentPosition += (int) timeDelta * currentPlaybackState.getPlaybackSpeed();
		}
		showPosition(currentPosition);
	}
	
	private void showPosition(long position) {
		// Setting progress on an enabled bar fires onProgressChanged, which updates the time
		// label. A disabled bar has max 0, so the text is written here in seconds.
		if (seekBar.isEnabled()) {
			seekBar.setProgress((int) position);
		} else {
			currentTimeView.setText(
					DateUtils.formatElapsedTime(position / 1000));
		}
	}
	
	private void cancelProgressTask() {
		if (progressTask != null) {
			// Passing false lets a tick already running finish; the stale future stays in
			// progressTask until replaced.
			progressTask.cancel(false);
		}
	}
	
	/**
	 * Cancels first so at most one periodic task exists. It requires onResume to have created the
	 * executor, and it is skipped after onPause has shut it down. The first tick comes after 100
	 * ms, then one every 1000 ms.
	 */
	private void scheduleProgressTask() {
		cancelProgressTask();
		if (!progressExecutor.isShutdown()) {
			long PROGRESS_UPDATE_INTERVAL = 1000;
			long PROGRESS_UPDATE_INITIAL_INTERVAL = 100;
			progressTask = progressExecutor.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					handler.post(positionUpdater);
				}
			}, PROGRESS_UPDATE_INITIAL_INTERVAL,
					PROGRESS_UPDATE_INTERVAL, TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * Only PLAYING starts the position ticker. Stopped, paused, buffering and connecting cancel
	 * it, while ERROR leaves it unchanged. CONNECTING does not change the play icon, and states
	 * not listed leave the views untouched.
	 */
	private void updateViewState(int state) {
		MyApp.logWithSource(this, "UPDATE VIEW STATE = " + state);
		switch (state) {
			case PlaybackStateCompat.STATE_STOPPED:
				setReplayVisible(true);
				loadingView.setVisibility(View.INVISIBLE);
				playStopButton.setImageResource(pausedIconRes);
				cancelProgressTask();
				break;
			case PlaybackStateCompat.STATE_PAUSED:
				loadingView.setVisibility(View.INVISIBLE);
				playStopButton.setImageResource(pausedIconRes);
				cancelProgressTask();
				break;
			case PlaybackStateCompat.STATE_BUFFERING:
				setReplayVisible(false);
				loadingView.setVisibility(View.VISIBLE);
				playStopButton.setImageResource(playingIconRes);
				cancelProgressTask();
				break;
			case PlaybackStateCompat.STATE_PLAYING:
				playStopButton.setImageResource(playingIconRes);
				loadingView.setVisibility(View.INVISIBLE);
				statusTextView.setVisibility(View.GONE);
				setReplayVisible(false);
				scheduleProgressTask();
				break;
			case PlaybackStateCompat.STATE_ERROR:
				setReplayVisible(true);
				loadingView.setVisibility(View.INVISIBLE);
				statusTextView.setVisibility(View.VISIBLE);
				playStopButton.setImageResource(pausedIconRes);
				break;
			case PlaybackStateCompat.STATE_CONNECTING:
				setReplayVisible(false);
				loadingView.setVisibility(View.VISIBLE);
				cancelProgressTask();
				break;
		}
	}
	
	/**
	 * Both replay views must exist; only the button's visibility is changed.
	 */
	private void setReplayVisible(boolean visible) {
		if (replayIcon != null && replayButton != null) {
			if (visible) replayButton.setVisibility(View.VISIBLE);
			else {
				replayButton.setVisibility(View.INVISIBLE);
			}
		}
	}
}
