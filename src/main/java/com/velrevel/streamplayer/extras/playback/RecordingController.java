/*
 * Drives media jobs in a separately installed service bound through an AIDL interface: probing a
 * stream, recording it and grabbing a frame. loadMediaToolBox binds and publishes the service once
 * it connects; probe, record and takeScreenshot need that connection and otherwise emit an error
 * at once. Each job buys a ticket from the service, uses it as the job id, sends a Bundle
 * describing the job and registers a callback that turns the service's state changes into events
 * on the subject returned to the caller. The callback unregisters itself by ticket when the job
 * ends in error or done, and release unbinds.
 */
package com.velrevel.streamplayer.extras.playback;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.velrevel.library.IMediaToolBoxTask;
import com.velrevel.library.IMediaToolBoxTaskCallback;
import com.velrevel.library.json.FFmpegProbeResult;
import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.extras.StreamParser;
import com.velrevel.streamplayer.model.MediaStream;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.Date;

@TargetApi(19)
public class RecordingController {
    private final Context context;
    /**
     * Set when the binding connects and cleared by unbind; every job method checks it before
     * calling out.
     */
    private IMediaToolBoxTask service;
    private ServiceConnection serviceConnection;
    /**
     * Only stored and read back here; record takes its duration as a separate argument.
     */
    private int recordMinutes;
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    public int getRecordingDuration() {
        return this.recordMinutes;
    }

    public void setDuration(int recordMinutes) {
        MyApp.logWithSource(this, "Recording for minutes = " + recordMinutes);
        this.recordMinutes = recordMinutes;
    }

    public RecordingController(Context context) {
        this.context = context;
    }

    public void release() {
        unbind();
        if (this.disposables != null && !this.disposables.isDisposed()) {
            this.disposables.dispose();
            this.disposables.clear();
        }
    }

    public void unbind() {
        // Does nothing when the service never connected, so unbinding before loadMediaToolBox has
        // connected is a no-op.
        if (this.context != null && this.service != null) {
            this.context.unbindService(this.serviceConnection);
            this.service = null;
        }
    }

    public Observable<IMediaToolBoxTask> loadMediaToolBox() {
        // A BehaviorSubject hands the latest connected service to subscribers that arrive after
        // the connection was made.
        final io.reactivex.subjects.BehaviorSubject serviceSubject = io.reactivex.subjects.BehaviorSubject.create();
        Intent intent = new Intent();
        // Binds by explicit package and class name, and BIND_AUTO_CREATE creates the service if it
        // is not running.
        intent.setClassName("com.velrevel.mediatoolbox", "com.velrevel.mediatoolbox.job.DownloaderService");
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                RecordingController.this.service = IMediaToolBoxTask.Stub.asInterface(service);
                serviceSubject.onNext(RecordingController.this.service);
                MyApp.logWithSource(this, "RX onServiceConnected(): Connected");
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // A disconnect completes the subject, so its subscribers receive no further
                // service instances from it.
                serviceSubject.onComplete();
                MyApp.logWithSource(this, "RX onServiceDisconnected(): Crashed or something here,  reconnect");
            }
        };
        this.context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        return serviceSubject;
    }

    public boolean stopJob(String jobId) {
        // With no connection there is nothing to stop, so this returns true; only a failed remote
        // call returns false.
        if (this.service != null) {
            try {
                MyApp.logWithSource(this, "RX tryp Stop recording !!!");
                this.service.stopCurrentJob(jobId);
            } catch (RemoteException e) {
                return false;
            }
        }
        return true;
    }

    public Observable<FFmpegProbeResult> probe(final String uri) {
        // An error emitted before anyone subscribes still reaches later subscribers, because a
        // terminated PublishSubject replays its terminal event, but onNext values sent before
        // subscription are not kept.
        final PublishSubject<FFmpegProbeResult> probeSubject = PublishSubject.create();
        if (this.service != null) {
            // The stream is looked up before the ticket is bought, and its display name, not the
            // uri, is sent as TARGET_URI.
            MediaStream stream = StreamDatabase.findStream(uri, true);
            final Bundle bundle = new Bundle();
            try {
                MyApp.logWithSource(this, "check uri buy ticket");
                final String ticket = this.service.buyTicket();
                // A null ticket ends the request with an error, and no job is started.
                if (ticket == null) {
                    probeSubject.onError(new Throwable("who r u want to check uri"));
                } else {
                    MyApp.logWithSource(this, "check uri ticket = " + ticket);
                    // The ticket is passed to StreamDatabase together with the uri before the job
                    // starts.
                    StreamDatabase.setStreamImage(uri, ticket);
                    bundle.putString("JOB_ID", ticket);
                    bundle.putString("TARGET_URI", stream.getDisplayName());
                    bundle.putInt("JOB_TYPE", IntentKeys.jobTypeProbe);
                    this.service.startJob(bundle, createProbeCallback(probeSubject, uri, ticket));
                }
            } catch (RemoteException e) {
                probeSubject.onError(e);
            }
        } else {
            probeSubject.onError(new Throwable("service connection null check uri"));
        }
        return probeSubject;
    }

    private IMediaToolBoxTaskCallback createProbeCallback(final PublishSubject<FFmpegProbeResult> probeSubject, final String uri, final String ticket) {
        return new IMediaToolBoxTaskCallback.Stub() {
            @Override
            public void onTaskStateChange(Bundle data) throws RemoteException {
                // This callback handles only the error and done states; every other state is
                // ignored.
                int state = data.getInt("STATE");
                if (state == IntentKeys.jobStateError) {
                    // The callback is unregistered before the error is emitted.
                    RecordingController.this.service.unRegisterCallback(ticket);
                    String errorMessage = data.getString("MESSAGE");
                    MyApp.logWithSource(this, "check uri error = " + errorMessage);
                    probeSubject.onError(new Throwable(errorMessage));
                }
                if (state == IntentKeys.jobStateDone) {
                    final String message = data.getString("MESSAGE");
                    // A null parse result is reported as a JSON parse error and nothing is stored.
                    final FFmpegProbeResult result = StreamParser.parseProbeResult(message);
                    MyApp.logWithSource(this, "probe result check = " + message);
                    if (result != null) {
                        MyApp.logWithSource(this, "probe result = FPR success = " + result.getStreams());
                        // The callback arrives on a binder thread, so it opens its own Realm
                        // instance and closes it once the transaction has committed.
                        io.realm.Realm realm = io.realm.Realm.getDefaultInstance();
                        // A one-element array lets the transaction body, which can only capture
                        // final variables, pass the error flag back out.
                        final boolean[] needSomeCheck = new boolean[]{false};
                        // Store the probe result on the matching stream
                        realm.executeTransaction(new io.realm.Realm.Transaction() {
                            @Override
                            public void execute(io.realm.Realm realm) {
                                // The stream is matched on its id field against the uri; if none
                                // matches, nothing is stored and the result is still emitted.
                                MediaStream stream = (MediaStream) realm.where(MediaStream.class).equalTo("id", uri).findFirst();
                                if (stream != null) {
                                    stream.setProbeResult(message);
                                    stream.setCreatedAt(new Date());
                                    // A result carrying an error is still saved as raw text, but
                                    // its size and duration are left unchanged and the subject
                                    // errors.
                                    if (result.hasError()) {
                                        needSomeCheck[0] = true;
                                    } else if (result.getFormat() != null) {
                                        stream.setSize(result.format.size);
                                        // The duration is truncated to whole units, so 12.9 is
                                        // stored as 12.
                                        stream.setDuration((int) result.format.duration);
                                    }
                                }
                            }
                        });
                        realm.close();
                        if (needSomeCheck[0]) {
                            probeSubject.onError(new Throwable("Stream error"));
                        } else {
                            probeSubject.onNext(result);
                        }
                    } else {
                        MyApp.logWithSource(this, "probe result = FPR ERROR");
                        probeSubject.onError(new Throwable("Json parse Error"));
                    }
                    // After an onError above, this onComplete is ignored because the subject has
                    // already terminated.
                    probeSubject.onComplete();
                    RecordingController.this.service.unRegisterCallback(ticket);
                }
            }
        };
    }

    public Observable<Bundle> record(final String uri, final int outputDuration) {
        final PublishSubject<Bundle> downloadSubject = PublishSubject.create();
        if (this.service != null) {
            try {
                MyApp.logWithSource(this, "download uri buy ticket");
                final String ticket = this.service.buyTicket();
                if (ticket == null) {
                    downloadSubject.onError(new Throwable("who r u wanna download uri"));
                } else {
                    MyApp.logWithSource(this, "download uri ticket = " + ticket);
                    StreamDatabase.setStreamImage(uri, ticket);
                    MediaStream stream = StreamDatabase.findStream(uri, true);
                    Bundle bundle = new Bundle();
                    bundle.putString("JOB_ID", ticket);
                    bundle.putString("TARGET_URI", stream.getDisplayName());
                    // Passes along the raw probe JSON, as stored by probe's callback when probe
                    // has run for this stream.
                    bundle.putString("TARGET_PROBE_RESULT", stream.getProbeResult());
                    bundle.putString("OUTPUT_URI", "miniplay_media");
                    bundle.putString("OUTPUT_URI_EXT", "mkv");
                    bundle.putInt("JOB_TYPE", IntentKeys.jobTypeRecord);
                    bundle.putBoolean("EXTERNAL_JOB", true);
                    // OUTPUT_DURATION is sent only when the stored duration is 0 and a positive
                    // duration is asked for: a stored 0 with 600 sends 600, while a stored 3600
                    // never sends one.
                    if (stream.getDuration() == 0 && outputDuration > 0) {
                        bundle.putInt("OUTPUT_DURATION", outputDuration);
                    }
                    this.service.startJob(bundle, createDownloadCallback(downloadSubject, uri, ticket));
                }
            } catch (RemoteException e) {
                downloadSubject.onError(e);
            }
        } else {
            downloadSubject.onError(new Throwable("service connection null download uri"));
        }
        return downloadSubject;
    }

    private IMediaToolBoxTaskCallback createDownloadCallback(final PublishSubject<Bundle> downloadSubject, final String uri, final String ticket) {
        return new IMediaToolBoxTaskCallback.Stub() {
            @Override
            public void onTaskStateChange(Bundle data) throws RemoteException {
                int state = data.getInt("STATE");
                // Started and progress states pass the raw service bundle to subscribers, and done
                // sends its bundle before completing.
                if (state == IntentKeys.jobStateStarted) {
                    downloadSubject.onNext(data);
                }
                if (state == IntentKeys.jobStateProgress) {
                    downloadSubject.onNext(data);
                }
                if (state == IntentKeys.jobStateError) {
                    String errorMessage = data.getString("MESSAGE");
                    // Here the error is emitted before the callback is unregistered, the reverse
                    // of the probe callback's order.
                    downloadSubject.onError(new Throwable(errorMessage));
                    RecordingController.this.service.unRegisterCallback(ticket);
                }
                if (state == IntentKeys.jobStateDone) {
                    downloadSubject.onNext(data);
                    downloadSubject.onComplete();
                    RecordingController.this.service.unRegisterCallback(ticket);
                }
            }
        };
    }

    public Observable<Bundle> takeScreenshot(final String uri) {
        final PublishSubject<Bundle> downloadSubject = PublishSubject.create();
        if (this.service != null) {
            try {
                MyApp.logWithSource(this, "screenshot uri buy ticket");
                final String ticket = this.service.buyTicket();
                if (ticket == null) {
                    downloadSubject.onError(new Throwable("who r u wanna screenshot"));
                } else {
                    StreamDatabase.setStreamImage(uri, ticket);
                    MediaStream stream = StreamDatabase.findStream(uri, true);
                    Bundle bundle = new Bundle();
                    bundle.putString("JOB_ID", ticket);
                    // FRAME_TIME is the stored duration capped at 30: 12 gives 12, 600 gives 30,
                    // and 0 gives 0.
                    bundle.putInt("FRAME_TIME", stream.getDuration() <= 30 ? stream.getDuration() : 30);
                    bundle.putString("TARGET_URI", stream.getDisplayName());
                    bundle.putString("OUTPUT_URI", "miniplay_shot");
                    // Unlike record, this bundle carries no probe result and no output duration.
                    bundle.putInt("JOB_TYPE", IntentKeys.jobTypeScreenshot);
                    bundle.putBoolean("EXTERNAL_JOB", true);
                    this.service.startJob(bundle, createScreenshotCallback(downloadSubject, uri, ticket));
                }
            } catch (RemoteException e) {
                downloadSubject.onError(e);
            }
        } else {
            downloadSubject.onError(new Throwable("service connection null screenshot uri"));
        }
        return downloadSubject;
    }

    private IMediaToolBoxTaskCallback createScreenshotCallback(final PublishSubject<Bundle> downloadSubject, final String uri, final String ticket) {
        return new IMediaToolBoxTaskCallback.Stub() {
            @Override
            public void onTaskStateChange(Bundle data) throws RemoteException {
                // Only error and done are handled, so started and progress updates never reach
                // subscribers.
                int state = data.getInt("STATE");
                if (state == IntentKeys.jobStateError) {
                    String errorMessage = data.getString("MESSAGE");
                    downloadSubject.onError(new Throwable(errorMessage));
                    RecordingController.this.service.unRegisterCallback(ticket);
                }
                if (state == IntentKeys.jobStateDone) {
                    downloadSubject.onNext(data);
                    downloadSubject.onComplete();
                    RecordingController.this.service.unRegisterCallback(ticket);
                }
            }
        };
    }
}
