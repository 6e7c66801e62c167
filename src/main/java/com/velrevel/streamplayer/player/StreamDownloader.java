/*
 * Saves streams to local storage in two ways: a queued HTTP file download, and a recording made
 * through a RecordingController that probes the stream, records it, moves the output and, for
 * video, keeps a screenshot. Each stage is reported to a DownloadCallback as a Bundle holding the
 * stream url under streamIdKey and a "mini_download_state" value: ListItem.MODE_101 on start,
 * MODE_102 on progress, MODE_105 on success and MODE_106 on failure. downloadStream runs a
 * HEAD-request check on an io thread, then queues startDownload from the main thread. Shared state
 * is the taskNames map of queued downloads and the busy flag held during a recording;
 * hasActiveTasks combines the two. StreamDatabase receives cached paths, flags and screenshots as
 * each job ends.
 */
package com.velrevel.streamplayer.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.coolerfall.download.OkHttpDownloader;
import com.velrevel.library.IMediaToolBoxTask;
import com.velrevel.library.json.FFmpegProbeResult;
import com.velrevel.library.json.FFmpegStream;
import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.extras.FileUtils;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.NetworkUtils;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.extras.parse.HeaderParser;
import com.velrevel.streamplayer.extras.playback.RecordingController;
import com.velrevel.streamplayer.model.MediaStream;

import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class StreamDownloader {

	/**
	 * Receives every status Bundle; every call site checks for a null callback first, so callers
	 * may pass null.
	 */
	public interface DownloadCallback {
		void onResult(Bundle data);
	}

	private final Context context;
	/**
	 * Maps each download-manager id to the stream url it saves. An entry is added when a request
	 * is queued, removed on success or failure, and cleared by cancelAll. containsValue on this
	 * map is the duplicate guard in startDownload.
	 */
	private Map<Integer, String> taskNames;
	private com.coolerfall.download.DownloadManager downloader;
	/**
	 * Holds the observer of the most recent recording; each recordStream call replaces it, and
	 * that chain's completion disposes it.
	 */
	private io.reactivex.observers.DisposableObserver<Bundle> recordingObserver;

	/**
	 * Set for the whole of a recordStream chain and cleared when that chain ends; downloadStream
	 * also clears it on entry.
	 */
	private boolean busy;

	public StreamDownloader(Context context) {
		this.context = context;

		OkHttpClient client = new OkHttpClient.Builder()
				.build();

		// One manager serves every startDownload call, with a pool of five worker threads.
		downloader = new com.coolerfall.download.DownloadManager.Builder()
				.context(context)
				.downloader(OkHttpDownloader.create(client))
				.threadPoolSize(5)
				.build();

		taskNames = new HashMap<>();
	}

	/**
	 * True while any queued download is still tracked or a recording has marked the instance busy.
	 */
	public boolean hasActiveTasks() {
		return taskNames.size() > 0 || busy;
	}

	/**
	 * Clears the tracked ids, cancels queued and running requests, then releases the manager,
	 * which only the constructor creates.
	 */
	public void cancelAll() {
		taskNames.clear();
		downloader.cancelAll();
		downloader.release();
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	/**
	 * Both paths are made canonical, so ".." segments and symlinks are resolved before the prefix
	 * test. The separator is appended so that a sibling with a longer name does not match. For
	 * example, with dir /s/Music, /s/Music2/a gives false and /s/Music/../a resolves to /s/a, also
	 * false. An IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns false when there is no network or the request throws. The HEAD request blocks, so
	 * downloadStream calls this on the io scheduler.
	 */
	public boolean isDownloadable(String url) {

		boolean canDownload = false;

		if (NetworkUtils.isNetworkAvailable(context)) {

			HeaderParser headerParser = new HeaderParser();
			// For header-style urls, only the first token is sent as the request url.
			if (headerParser.isHttpHeaderUrl(url))
				url = headerParser.extractFirstToken(url);

			MyApp.logWithSource(this, "iso didownload  ? " + url);

			try {
				Response response = new OkHttpClient()
						.newCall(new Request.Builder().url(url).head().build())
						.execute();

				// The test is case-insensitive. "application/vnd.apple.mpegurl" and "text/html"
				// give false, while "video/mp4" gives true.
				String contentType = response.header("Content-Type");

				// playlists and text responses cannot be saved as a single file
				canDownload = !contentType.toLowerCase().contains("mpegurl") && !contentType.toLowerCase().contains("text");
			} catch (IOException e) {
				// Any IO failure leaves canDownload false.
				MyApp.logWithSource(this, "check downloadable: " + e.getMessage());
			}
		}

		MyApp.logWithSource(this, "Downloable stream ? : " + canDownload);

		return canDownload;
	}

	/**
	 * Saves to the Music directory for an active stream and to Movies otherwise, using the stream
	 * url as the file name. A path that escapes the directory gets an immediate MODE_106 and no
	 * request.
	 */
	public void startDownload(final MediaStream mediaStream, final DownloadCallback callback) {
		String root = mediaStream.isActive() ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_MOVIES;
		File dest = FileUtils.getStorageDir(context, root, true);

		final int duration = mediaStream.getDuration();
		final String key = mediaStream.getUrl();
		// The url is appended as-is, so a key such as "../x" resolves outside dest, and the check
		// below refuses it.
		final String path = dest.toString() + File.separator + key;

		MyApp.logWithSource(this, path);

		if (!isInsideDir(dest, new File(path))) {
			if (callback != null) {
				Bundle data = new Bundle();
				data.putString(IntentKeys.streamIdKey, key);
				data.putInt("mini_download_state", ListItem.MODE_106);
				callback.onResult(data);
			}
			return;
		}

		// External streams download from their format id and others from their description.
		String sourceUrl = mediaStream.isExternal() ? mediaStream.getFormatId() : mediaStream.getDescription();

		com.coolerfall.download.DownloadRequest request = new com.coolerfall.download.DownloadRequest.Builder()
				.url(sourceUrl)
				.destinationFilePath(path)
				.progressInterval(1, TimeUnit.SECONDS)
				.downloadCallback(new com.coolerfall.download.DownloadCallback() {
					@Override
					public void onRetry(int downloadId) {
					}

					@Override
					public void onStart(int downloadId, long totalBytes) {
						// The id is turned back into the stream url through taskNames, which
						// startDownload fills right after add returns.
						String key = taskNames.get(downloadId);
						if (callback != null) {
							Bundle data = new Bundle();
							data.putString(IntentKeys.streamIdKey, key);
							data.putInt(IntentKeys.streamDurationKey, duration);
							data.putInt("mini_download_state", ListItem.MODE_101);
							callback.onResult(data);
						}
					}

					@Override
					public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
						String key = taskNames.get(downloadId);

						// Percentage from float math. For example, 512 of 2048 bytes gives
						// (512*100.0f)/2048 = 25.
						int progress = (int) ((bytesWritten * 100.0f) / totalBytes);

						if (callback != null) {
							Bundle data = new Bundle();
							data.putString(IntentKeys.streamIdKey, key);
							data.putInt("mini_download_state", ListItem.MODE_102);
							data.putInt("mini_download_progress", progress);
							data.putInt(IntentKeys.streamDurationKey, duration);
							callback.onResult(data);
						}
					}

					@Override
					public void onSuccess(int downloadId, String fileName) {
						// The mapping is removed before notifying, so hasActiveTasks already
						// reflects the finished download.
						String key = taskNames.get(downloadId);
						taskNames.remove(downloadId);

						StreamDatabase.setStreamCached(key, true);

						if (callback != null) {
							Bundle data = new Bundle();
							data.putString(IntentKeys.streamIdKey, key);
							data.putInt(IntentKeys.streamDurationKey, duration);
							data.putInt("mini_download_state", ListItem.MODE_105);
							callback.onResult(data);
						}
					}

					@Override
					public void onFailure(int downloadId, int errorCode, String errorMessage) {
						String key = taskNames.get(downloadId);

						// Undoes the cached name written when the request was queued, and marks
						// the stream uncached.
						StreamDatabase.setStreamCachedName(key, "");
						StreamDatabase.setStreamCached(key, false);

						taskNames.remove(downloadId);

						if (callback != null) {
							Bundle data = new Bundle();
							data.putString(IntentKeys.streamIdKey, key);
							data.putInt("mini_download_state", ListItem.MODE_106);
							callback.onResult(data);
						}
					}
				}).build();

		// If the same url is already queued, the built request is dropped: nothing is added and
		// the callback is never called for this attempt.
		if (!taskNames.containsValue(mediaStream.getUrl())) {
			int taskId = downloader.add(request);
			taskNames.put(taskId, mediaStream.getUrl());
			// The destination path is recorded as soon as the request is queued, before any byte
			// arrives; failure clears it again.
			StreamDatabase.setStreamCachedName(mediaStream.getUrl(), path);
		}
	}

	/**
	 * Looks up the stored url for the stream and, for each toolbox emission, calls stopJob on it.
	 * switchMap drops an earlier call still pending when a new emission arrives. The callback gets
	 * an empty Bundle on both error and completion, and no scheduler is set here.
	 */
	public io.reactivex.observers.DisposableObserver<Boolean> checkLocalMedia(final RecordingController recordingController, final MediaStream mediaStream, final DownloadCallback callback) {
		final String streamUrl = StreamDatabase.getStreamUrl(mediaStream.getUrl());

		return recordingController.loadMediaToolBox().switchMap(new io.reactivex.functions.Function<IMediaToolBoxTask, io.reactivex.ObservableSource<Boolean>>() {
			@Override
			public io.reactivex.ObservableSource<Boolean> apply(IMediaToolBoxTask mediaToolBoxTask) {
				return io.reactivex.Observable.fromCallable(new Callable<Boolean>() {

					@Override
					public Boolean call() throws Exception {
						return recordingController.stopJob(streamUrl);
					}
				});
			}
		}).subscribeWith(new io.reactivex.observers.DisposableObserver<Boolean>() {
			@Override
			public void onNext(Boolean aBoolean) {
				onChecked(aBoolean);
			}

			@Override
			public void onError(Throwable e) {
				if (callback != null) {
					callback.onResult(new Bundle());
				}
			}

			@Override
			public void onComplete() {
				if (callback != null) {
					callback.onResult(new Bundle());
				}
			}

			public void onChecked(Boolean aBoolean) {
			}
		});
	}

	/**
	 * Clears busy, checks downloadability on the io scheduler, and handles results on the main
	 * thread. Because just(true) emits and then completes, startDownload is queued in onNext
	 * before onComplete reports MODE_101.
	 */
	public io.reactivex.observers.DisposableObserver<Boolean> downloadStream(final MediaStream stream, final DownloadCallback callback) {
		final String streamUrl = stream.getUrl();

		setBusy(false);

		return io.reactivex.Observable.fromCallable(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return resolveDownloadable();
			}

			public Boolean resolveDownloadable() {
				String streamUrl = stream.getDescription();
				// The format id is used only for an external stream that has one; otherwise the
				// description is checked.
				String finalUrl = !stream.isExternal() || stream.getFormatId() == null ? streamUrl : stream.getFormatId();

				return StreamDownloader.this.isDownloadable(finalUrl);
			}
		}).flatMap(new io.reactivex.functions.Function<Boolean, io.reactivex.ObservableSource<Boolean>>() {

			@Override
			public io.reactivex.ObservableSource<Boolean> apply(Boolean downloadable) {
				// A false result becomes an error, so onError reports MODE_106 and no download is
				// queued.
				return downloadable ? io.reactivex.Observable.just(true) : io.reactivex.Observable.error(new Throwable("Cannot download from url"));
			}
		}).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(new io.reactivex.observers.DisposableObserver<Boolean>() {
			@Override
			public void onNext(Boolean aBoolean) {
				onDownloadable(aBoolean);
			}

			@Override
			public void onError(Throwable e) {
				if (callback != null) {
					Bundle data = new Bundle();
					data.putString(IntentKeys.streamIdKey, streamUrl);
					data.putInt("mini_download_state", ListItem.MODE_106);
					callback.onResult(data);
				}
			}

			// The download is only queued here; its own callbacks report how it ends.
			@Override
			public void onComplete() {
				if (callback != null) {
					Bundle data = new Bundle();
					data.putString(IntentKeys.streamIdKey, streamUrl);
					data.putInt("mini_download_state", ListItem.MODE_101);
					callback.onResult(data);
				}
			}

			public void onDownloadable(Boolean downloadable) {
				if (downloadable) {
					// Forwards every download status to the caller's callback unchanged.
					startDownload(stream, new DownloadCallback() {
						@Override
						public void onResult(Bundle data) {
							if (callback != null) {
								callback.onResult(data);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Marks the instance busy and chains these steps: load the toolbox once, probe the url,
	 * record, move the output into Music or Movies, then take a screenshot for video. The results
	 * arrive on the main thread. root and playbackType are captured for use inside the chain.
	 */
	public io.reactivex.observers.DisposableObserver<Bundle> recordStream(final RecordingController recordingController, final MediaStream stream, final DownloadCallback callback) {
		final String streamUrl = stream.getUrl();
		final int playbackType = stream.getKind();
		String root = stream.isActive() ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_MOVIES;
		final int duration = stream.getDuration();

		setBusy(true);

		// take(1) lets a single toolbox emission start exactly one probe and recording.
		return recordingController
				.loadMediaToolBox().take(1)
				.switchMap(new io.reactivex.functions.Function<IMediaToolBoxTask, io.reactivex.ObservableSource<FFmpegProbeResult>>() {
					@Override
					public io.reactivex.ObservableSource<FFmpegProbeResult> apply(IMediaToolBoxTask mediaToolBoxTask) {

						return recordingController.probe(streamUrl);
					}
				})
				.switchMap(new io.reactivex.functions.Function<FFmpegProbeResult, io.reactivex.ObservableSource<Bundle>>() {
					@Override
					public io.reactivex.ObservableSource<Bundle> apply(final FFmpegProbeResult ffmpegProbeResult) {

						// The subject returned below emits only on the finished state (jobStateDone).
						// It is completed only after a successful move and errors on any failure.
						// Earlier states reach the callback directly.
						final PublishSubject<Bundle> subject = PublishSubject.create();
						recordingObserver = new io.reactivex.observers.DisposableObserver<Bundle>() {
							@Override
							public void onNext(Bundle bundle) {
								handleEvent(bundle);
							}

							public void handleEvent(Bundle bundle) {
								// The recorder's "STATE" value picks the branch; a bundle with no
								// "STATE" key reads as 0.
								int type = bundle.getInt("STATE");

								if (type == IntentKeys.jobStateStarted) {
									if (callback != null) {
										Bundle data = new Bundle();
										data.putString(IntentKeys.streamIdKey, streamUrl);
										data.putInt(IntentKeys.streamDurationKey, duration);
										data.putInt("mini_download_state", ListItem.MODE_101);
										data.putInt("mini_recording_duration", recordingController.getRecordingDuration());
										callback.onResult(data);
									}
								} else if (type == IntentKeys.jobStateProgress) {
									int time = bundle.getInt("TIME");
									int dur = bundle.getInt("DURATION");
									double bitrate = bundle.getDouble("BITRATE");
									double speed = bundle.getDouble("SPEED");
									long fileSize = bundle.getLong("SIZE");

									if (callback != null) {
										Bundle data = new Bundle();
										data.putString(IntentKeys.streamIdKey, streamUrl);
										data.putInt(IntentKeys.streamDurationKey, dur);
										data.putInt("mini_recording_duration", recordingController.getRecordingDuration());
										data.putInt("mini_download_state", ListItem.MODE_102);
										// A known duration gives a percentage: time 30 of dur 120
										// gives 25. For a live source without a duration, the raw
										// time is sent under "mini_recording_progress" instead.
										if (dur > 0) {
											data.putInt("mini_download_progress", time * 100 / dur);
										} else {
											data.putInt("mini_recording_progress", time);
										}
										callback.onResult(data);
									}

								} else if (type == IntentKeys.jobStateDone) {
										// The recorder's own bundle is reused, so its extras such
										// as "OUTPUT_URI" pass through to the callback and the
										// subject.
										bundle.putString(IntentKeys.streamIdKey, streamUrl);
										bundle.putInt(IntentKeys.streamDurationKey, duration);
										bundle.putInt("mini_recording_duration", recordingController.getRecordingDuration());

										String srcPath = bundle.getString("OUTPUT_URI");

										if (srcPath == null) {
											bundle.putInt("mini_download_state", ListItem.MODE_106);
											if (callback != null) callback.onResult(bundle);
											subject.onError(new Throwable("Download failed"));
										} else {
											bundle.putInt("mini_download_state", ListItem.MODE_105);

											// codec of the first video stream; stays "None" for audio-only media
											String videoCodec = "None";

											// A probe with no stream list leaves videoCodec at
											// "None", so the media is treated as audio.
											if (ffmpegProbeResult.getStreams() != null) {
												for (FFmpegStream stream : ffmpegProbeResult.getStreams()) {
													if (stream.codec_type != null && stream.codec_type.equals(FFmpegStream.CodecType.VIDEO)) {
														videoCodec = stream.codec_name;
														MyApp.logWithSource(this, "iki stream video dabbbb");
														break;
													}
												}
											}

											File src = new File(srcPath);

											MyApp.logWithSource(this, "start move downloaded media");

											// A missing output file fails the recording like a
											// failed move.
											if (!TextUtils.isEmpty(srcPath) && src.exists()) {
												File dest = FileUtils.getStorageDir(context, root, true);
												String newPath = dest.toString() + File.separator + streamUrl;

												// The output is moved only when the target path
												// stays inside dest; a refused or failed move fails
												// the recording.
												if (isInsideDir(dest, new File(newPath)) && FileUtils.moveFile(src, new File(newPath))) {
													MyApp.logWithSource(this, "move downloaded media to = " + newPath);

													// A SYNC_RUNNING stream has its entry reset to the
													// new path, while other kinds are marked cached at
													// that path.
													if (playbackType == MediaStream.SYNC_RUNNING) {
														StreamDatabase.resetStream(streamUrl, newPath);
													} else {
														StreamDatabase.setStreamCachedName(streamUrl, newPath);
														StreamDatabase.setStreamCached(streamUrl, true);
													}

													if (videoCodec.equalsIgnoreCase("None")) {
														bundle.putBoolean("MEDIA_IS_AUDIO", true);
													} else {
														bundle.putBoolean("MEDIA_IS_AUDIO", false);
													}

													bundle.putString("SAVED_MEDIA_URI", newPath);

													if (callback != null) callback.onResult(bundle);
													subject.onNext(bundle);
													subject.onComplete();
												} else {
													bundle.putInt("mini_download_state", ListItem.MODE_106);
													if (callback != null) callback.onResult(bundle);
													subject.onError(new Throwable("Download failed"));
												}
											} else {
												bundle.putInt("mini_download_state", ListItem.MODE_106);
												if (callback != null) callback.onResult(bundle);
												subject.onError(new Throwable("Download failed"));
											}

										}
								}
							}

							@Override
							public void onError(Throwable e) {
								if (callback != null) {
									Bundle data = new Bundle();
									data.putString(IntentKeys.streamIdKey, streamUrl);
									data.putInt("mini_recording_duration", recordingController.getRecordingDuration());

									data.putInt("mini_download_state", ListItem.MODE_106);
									callback.onResult(data);
								}
								// A recorder error becomes a subject error, which ends the outer
								// chain through its onError.
								subject.onError(new Throwable("Download failed"));
							}

							@Override
							public void onComplete() {
							}
						};

						// The recording runs on its own scheduler. The observer field is kept so
						// completion can call its dispose() afterwards.
						recordingController.record(streamUrl, recordingController.getRecordingDuration())
								.subscribeOn(io.reactivex.schedulers.Schedulers.io())
								.observeOn(io.reactivex.schedulers.Schedulers.io())
								.subscribeWith(recordingObserver);

						// The next switchMap sees only the single successful done bundle, because
						// every failure path errors this subject.
						return subject;
					}
				}).switchMap(new io.reactivex.functions.Function<Bundle, io.reactivex.ObservableSource<Bundle>>() {
					@Override
					public io.reactivex.ObservableSource<Bundle> apply(Bundle data) {
						// The flag is always set here, because only bundles from a successful move
						// reach this step.
						boolean isAudio = data.getBoolean("MEDIA_IS_AUDIO");

						MyApp.logWithSource(this, "iki file video ? " + !isAudio + " jupuk screenshot nek yo");

						// Audio passes straight through. Video waits for takeScreenshot, and each
						// of its bundles has its file moved into Pictures under the stream url.
						return isAudio ? io.reactivex.Observable.just(data) : recordingController.takeScreenshot(streamUrl).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io()).doOnNext(new io.reactivex.functions.Consumer<Bundle>() {
							@Override
							public void accept(Bundle bundle) {
								String srcPath = bundle.getString("SCREENSHOT_PATH");
								File src = srcPath == null ? null : new File(srcPath);

								// A missing path or file, or a refused move, is skipped silently,
								// and the chain still completes normally.
								if (!TextUtils.isEmpty(srcPath) && src.exists()) {
									File dest = FileUtils.getStorageDir(context, Environment.DIRECTORY_PICTURES, true);
									String newPath = dest.toString() + File.separator + streamUrl;

									MyApp.logWithSource(this, "move screemshot media to = " + newPath);

									if (isInsideDir(dest, new File(newPath)) && FileUtils.moveFile(src, new File(newPath))) {
										StreamDatabase.setStreamScreenshot(streamUrl, newPath);
									}
								}
							}
						});
					}
				})
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(new io.reactivex.observers.DisposableObserver<Bundle>() {
			@Override
			public void onNext(Bundle bundle) {
				onFinished(bundle);
			}

			// Any failure in the chain drops the recording's copy (a SYNC_RUNNING stream, not the
			// library stream itself) from the database and clears busy before notifying.
			@Override
			public void onError(Throwable e) {
				if (playbackType == MediaStream.SYNC_RUNNING) StreamDatabase.deleteStream(streamUrl);
				setBusy(false);
				if (callback != null) {
					Bundle data = new Bundle();
					data.putString(IntentKeys.streamIdKey, streamUrl);
					data.putInt("mini_download_state", ListItem.MODE_106);
					callback.onResult(data);
				}
			}

			@Override
			public void onComplete() {
				// Completion clears the stream image and busy, then calls dispose() on the recording
				// observer.
				StreamDatabase.setStreamImage(streamUrl, null);
				setBusy(false);
				// Disposing here ends the inner recording subscription that was subscribed
				// separately, on the io scheduler.
				recordingObserver.dispose();
				if (callback != null) {
					Bundle data = new Bundle();
					data.putString(IntentKeys.streamIdKey, streamUrl);
					data.putInt("mini_recording_duration", recordingController.getRecordingDuration());
					data.putInt("mini_download_state", ListItem.MODE_105);
					callback.onResult(data);
				}
			}

			public void onFinished(Bundle bundle) {
			}
		});
	}
}
