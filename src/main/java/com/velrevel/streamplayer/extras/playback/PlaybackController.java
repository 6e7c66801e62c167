/*
 * Connects UI code to the PlaybackService's media session and reports playback as Bundles. connect
 * binds the service and emits a MediaControllerCompat once the session token is known.
 * observeCompactPlayback and observeStream then switch, on the main thread, from that controller
 * to observeCompact or observeFull, which register a callback and translate session events into
 * Bundles keyed by the static keys. The transport methods forward to the controller and do nothing
 * while it is null. controller, controllerCallback, currentItem, service and sessionToken are
 * shared by all these paths, and only one callback is held at a time.
 */
package com.velrevel.streamplayer.extras.playback;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.player.services.PlaybackService;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;

public class PlaybackController {

    /**
     * These are the keys of the Bundles emitted by observeCompact and observeFull. They are
     * mutable statics, so reassigning one changes it for every instance.
     */
    public static String saveDisabledKey = "save_disabled";
    public static String startPlayingKey = "start_playing";
    public static String stateKey = "state";
    public static String streamKey = "stream";
    public static String metadataKey = "metadata";
    public static String extrasKey = "extras";

    // presentation view
    private FrameLayout videoContainer;

    // reference to the controller
    private MediaControllerCompat controller;

    /**
     * Callback registered by the latest observeCompact or observeFull subscription.
     * unregisterCallbacks and updateSessionToken act on this single field.
     */
    private MediaControllerCompat.Callback controllerCallback;

    /**
     * The stream whose playback is being reported. Its url serves as the media id that is sent to
     * the session and compared with the session's metadata.
     */
    private MediaStream currentItem;

    private Context context;


    // reference to internal disposables
    private CompositeDisposable disposables;

    // internal reference to the playback service
    private PlaybackService service;

    // token to control the session
    private MediaSessionCompat.Token sessionToken;

    // lifecycle of the service connection
    private ServiceConnection serviceConnection;


    /**
     * Only the context is stored here. Transport calls stay no-ops until a connect subscription
     * has delivered a controller.
     */
    public PlaybackController(Context appContext) {
        context = appContext;
    }


    /**
     * Public interface to allow the playback controller to hold
     * a reference to the currently "visible" view to attach the
     * video content to.
     */
    public void attach(FrameLayout view) {
        // Each call replaces the disposables with a new empty container. pause and detach check it
        // for null because attach may never have run.
        videoContainer = view;
        disposables = new CompositeDisposable();
    }

    /**
     * The session is paused only when the current item is a favorite; the held disposables are
     * cleared in every case.
     */
    public void pause() {
        pauseEngine();

        if (disposables != null) disposables.clear();
    }

    /**
     * After detach, context is null, so bindPlaybackService and unbindPlaybackService do nothing
     * until a new controller is created.
     */
    public void detach() {
        // stopEngine runs before controller is set to null, because it needs the controller to
        // send stop to the session.
        stopEngine();

        if (disposables != null) disposables.clear();

        this.context = null;
        this.videoContainer = null;
        this.controller = null;
    }

    /**
     * Both the controller and the callback are dropped, so transport calls become no-ops until
     * connect delivers a new controller. When controller is already null, nothing is unregistered
     * and the callback field is left as it is.
     */
    private void unregisterCallbacks() {
        if (controller != null) {
            if(controllerCallback != null) {
                controller.unregisterCallback(controllerCallback);
            }
            controller = null;
            controllerCallback = null;
        }
    }

    public void seekTo(long position) {
        if (controller != null) {
            // The position is passed straight to the session, where transport seek positions are
            // in milliseconds.
            controller.getTransportControls().seekTo(position);
        }
    }

    public void sendCommand(String command, Bundle extras) {
        if (controller != null) {
            controller.getTransportControls().sendCustomAction(command, extras);
        }
    }

    public void playMedia() {
        // This needs both a controller and a current item. The item's url, not its external ID, is
        // used as the media id.
        if (controller != null && currentItem != null) {
            MyApp.logWithSource(this, "playmedia stream = "+currentItem.getExternalId());
            controller.getTransportControls().playFromMediaId(currentItem.getUrl(), null);
        }
    }


    public void stop() {
        if (controller != null) {
            controller.getTransportControls().stop();
        }
    }

    public void toggleAspectRatio() {
        if (controller != null) {
            // The action name is sent exactly as written here, with no extras.
            controller.getTransportControls().sendCustomAction("toggle_ascpect", null);
        }
    }

    public void togglePlayPause() {
        // delegate an action to the controller to handle
        if (controller != null) {
            // getPlaybackState is null before the session publishes a state; that toggle plays.
            if (controller.getPlaybackState() != null
                    && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                controller.getTransportControls().pause();
            } else {
                controller.getTransportControls().play();
            }
        }
    }

    public void play() {
        // delegate an action to the controller to handle
        if (controller != null) {
            controller.getTransportControls().play();
        }
    }

    public void pauseTransport() {
        // delegate an action to the controller to handle
        if (controller != null) {
            controller.getTransportControls().pause();
        }
    }

    public void skipToNext() {
        // delegate an action to the controller to handle
        if (controller != null) {
            controller.getTransportControls().skipToNext();
        }
    }

    public void skipToPrevious() {
        // delegate an action to the controller to handle
        if (controller != null) {
            controller.getTransportControls().skipToPrevious();
        }
    }

    /**
     * For items that are not favorites this does nothing, and the session keeps playing.
     */
    public void pauseEngine() {

        // also pause external playback for favorite streams
        if (currentItem != null && currentItem.isFavorite()) {
            MyApp.logWithSource(this, "PAUSING ENGINE and pause EXTERNAL");
            pauseTransport();
        }
    }

    public void stopEngine() {

        // also stop external playback for favorite streams
        if (currentItem != null && currentItem.isFavorite()) {
            MyApp.logWithSource(this, "STOP ENGINE and stop EXTERNAL");
            stop();
        }
    }

    // internal helper to bind "own" playback service
    private void bindPlaybackService() {
        // Binding needs both a context and the connection created in connect's subscribe. Without
        // either one, no bind happens and connect never emits.
        if (context != null && serviceConnection != null) {
            Intent intent = new Intent(this.context, PlaybackService.class);
            // BIND_AUTO_CREATE starts the service if it is not running, and binding through the
            // application context ties the connection to the app rather than to the caller.
            this.context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    // internal helper to unbind "own" playback service
    private void unbindPlaybackService() {
        // Unbinding happens only after onServiceConnected has set service. The connection and
        // service are then dropped, so a second dispose does nothing.
        if (context != null && service != null && serviceConnection != null) {
            MyApp.logWithSource(this, "disconnect service from dispose");
            this.context.getApplicationContext().unbindService(serviceConnection);

            serviceConnection = null;
            service = null;
        }
    }

    /**
     * Public interface to establish a connection to the playback service.
     */

    public Observable<MediaControllerCompat> connect() {

        // These resets happen when connect is called, not when the result is subscribed. The new
        // connection is created only at subscribe time.
        controller = null;
        serviceConnection = null;

        return Observable.create(new ObservableOnSubscribe<MediaControllerCompat>() {
            @Override
            public void subscribe(final ObservableEmitter<MediaControllerCompat> emitter) throws Exception {

                // create "own" service connection, once the service is bound,
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        // create a media controller instance, that will be used to control playback
                        service = PlaybackService.fromBinder(binder);
                        // videoContainer is whatever attach last set, and it may be null.
                        service.setBannerLayout(videoContainer);
                        // The token is kept so that updateSessionToken can later tell whether the
                        // session has been replaced.
                        sessionToken = service.getMediaSession().getSessionToken();

                        try {
                            controller = new MediaControllerCompat(context, sessionToken);
                            // notify the observer that the service is connected
                            emitter.onNext(controller);
                        } catch (RemoteException | IllegalArgumentException e) {
                            // If the controller cannot be built, the stream ends without an item,
                            // so the downstream switchMap never starts an observation.
                            emitter.onComplete();
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        // A lost service completes the stream, while the controller and callback
                        // held in the fields stay as they were.
                        emitter.onComplete();
                    }
                };

                // bind the service, will create one if it isnt allready created
                bindPlaybackService();
            }
        }).doOnDispose(new Action() {
            @Override
            public void run() throws Exception {
                // Disposing the subscription unbinds the service through the guarded helper.
                unbindPlaybackService();
            }
        });
    }

    /**
     * Emits one snapshot Bundle right after registering, and then a Bundle for each playback-state
     * change and each cast-connect extras event. controllerCallback is cleared when this is
     * called, and the snapshot replaces currentItem with the stream found for the session's media
     * id.
     */
    public Observable<Bundle> observeCompact(final MediaControllerCompat mediaController){

        controllerCallback = null;

        return Observable.create(new ObservableOnSubscribe<Bundle>() {
            @Override
            public void subscribe(final ObservableEmitter<Bundle> emitter) throws Exception {

                controllerCallback = new MediaControllerCompat.Callback() {

                    @Override
                    public void onPlaybackStateChanged(PlaybackStateCompat state) {
                        super.onPlaybackStateChanged(state);

                        if (state != null) {

                            Bundle stateBundle = new Bundle();

                            // Without a current item, a state change emits nothing.
                            if (currentItem != null) {
                                stateBundle.putString(IntentKeys.streamIdKey, currentItem.getUrl());

                                // The checks run in order, and later puts overwrite stateKey. For
                                // example, a PAUSED state on an active item gives streamKey 1 and
                                // stateKey 3, and a PLAYING state on a queued or caching item
                                // gives streamKey 2 and stateKey 2.
                                if (state.getState() == PlaybackStateCompat.STATE_BUFFERING || state.getState() == PlaybackStateCompat.STATE_CONNECTING) {
                                    stateBundle.putInt(stateKey, 4);
                                }

                                if (currentItem.isActive()) {
                                    stateBundle.putInt(streamKey, 1);

                                    if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                                        stateBundle.putInt(stateKey, 1);
                                    }
                                }

                                if (currentItem.isQueuedOrCaching()) {
                                    stateBundle.putInt(streamKey, 2);

                                    if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                                        stateBundle.putInt(stateKey, 2);
                                    }
                                }

                                if (state.getState() == PlaybackStateCompat.STATE_PAUSED) {
                                    stateBundle.putInt(stateKey, 3);
                                }

                                if (state.getState() == PlaybackStateCompat.STATE_STOPPED || state.getState() == PlaybackStateCompat.STATE_ERROR || state.getState() == PlaybackStateCompat.STATE_NONE) {
                                    stateBundle.putInt(stateKey, 0);
                                }

                                emitter.onNext(stateBundle);
                            }
                        }
                    }

                    @Override
                    public void onMetadataChanged(android.support.v4.media.MediaMetadataCompat metadata) {
                        super.onMetadataChanged(metadata);
                    }

                    @Override
                    public void onExtrasChanged(Bundle extras) {
                        super.onExtrasChanged(extras);

                        // A non-empty mini_cast_connect string emits a Bundle that holds only
                        // stateKey 6.
                        if (extras != null && !TextUtils.isEmpty(extras.getString("mini_cast_connect"))) {
                            Bundle miBundle = new Bundle();
                            miBundle.putInt(PlaybackController.stateKey, 6);
                            emitter.onNext(miBundle);
                        }
                    }
                };

                // The callback is registered before the snapshot is read, so changes made after
                // the read still reach it.
                mediaController.registerCallback(controllerCallback);

                // just return the actual reference of whatever is known about current state/metadata
                PlaybackStateCompat state = mediaController.getPlaybackState();
                MediaMetadataCompat metadata = mediaController.getMetadata();

                Bundle bundle = new Bundle();

                // check metadata
                if (metadata != null && state != null) {
                    // Stream fields are added only when both metadata and state exist. currentItem
                    // is overwritten by this lookup even when the lookup returns null.
                    MediaDescriptionCompat desc = metadata.getDescription();
                    currentItem = StreamDatabase.findStream(desc.getMediaId(), true);
                    if (currentItem != null) {

                        MyApp.logWithSource(this, "compact playing = "+currentItem.getExternalId());

                        bundle.putString(IntentKeys.streamIdKey, currentItem.getUrl());

                        if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION)) {
                            String subname = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION);
                            bundle.putString(IntentKeys.streamSubnameKey, subname);
                        }

                        String imageUrl = null;
                        // Album art takes precedence over the display icon. With neither one
                        // present, a null logo is stored.
                        if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)) {
                            imageUrl = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
                        } else if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI)) {
                            imageUrl = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI);
                        }

                        bundle.putString(IntentKeys.streamLogoKey, imageUrl);

                        if (currentItem.isActive()) {
                            bundle.putInt(streamKey, 1);
                            bundle.putInt(stateKey, 1);
                        }

                        if (currentItem.isQueuedOrCaching()) {
                            bundle.putInt(streamKey, 2);
                            bundle.putInt(stateKey, 2);
                        }
                    }
                }

                // check playback state
                if (state != null) {

                    // These checks run after the stream checks and override their stateKey. For
                    // example, a PAUSED active item ends with stateKey 3, while PLAYING keeps the
                    // 1 or 2 set above. A null state yields a Bundle holding only stateKey 0.
                    if (state.getState() == PlaybackStateCompat.STATE_STOPPED || state.getState() == PlaybackStateCompat.STATE_ERROR || state.getState() == PlaybackStateCompat.STATE_NONE) {
                        bundle.putInt(stateKey, 0);
                    }

                    if(state.getState() == PlaybackStateCompat.STATE_CONNECTING || state.getState() == PlaybackStateCompat.STATE_BUFFERING) {
                        bundle.putInt(stateKey, 4);
                    }

                    if (state.getState() == PlaybackStateCompat.STATE_PAUSED) {
                        bundle.putInt(stateKey, 3);
                    }
                } else {
                    bundle.putInt(stateKey, 0);
                }

                emitter.onNext(bundle);
            }
        }).doOnDispose(new Action() {
            @Override
            public void run() throws Exception {
                MyApp.logWithSource(this, "cleanup internal compact obs from dispose");
                // unregisterCallbacks also drops the controller, so transport calls stop working
                // once this observation ends.
                unregisterCallbacks();
            }
        });
    }


    /**
     * Reads currentItem as observeStream set it: with no such stream, the snapshot carries no
     * state or extras.
     */
    public Observable<Bundle> observeFull(final MediaControllerCompat mediaController){
        // Unlike observeCompact, this puts the raw session objects into the Bundles under
        // stateKey, metadataKey and extrasKey, instead of numeric codes.
        return Observable.create(new ObservableOnSubscribe<Bundle>() {
            @Override
            public void subscribe(final ObservableEmitter<Bundle> emitter) throws Exception {

                // attach a new media controller callback that forwards
                // playback state, metadata and extras coming from the service

                controllerCallback = new MediaControllerCompat.Callback() {

                    @Override
                    public void onPlaybackStateChanged(PlaybackStateCompat state) {
                        super.onPlaybackStateChanged(state);
                        Bundle stateBundle = new Bundle();
                        // Every state change is forwarded, including a null state.
                        stateBundle.putParcelable(stateKey, state);
                        emitter.onNext(stateBundle);
                    }

                    @Override
                    public void onMetadataChanged(android.support.v4.media.MediaMetadataCompat metadata) {
                        super.onMetadataChanged(metadata);
                        Bundle metaBundle = new Bundle();

                        if (metadata != null) {

                            MediaDescriptionCompat desc = metadata.getDescription();
                            // currentItem follows a new media id only when it is already set, so a
                            // null currentItem stays null.
                            if (currentItem != null && !TextUtils.equals(desc.getMediaId(),currentItem.getUrl()) ) {
                                currentItem = StreamDatabase.findStream(desc.getMediaId(), true);
                            }
                        }

                        // The metadata is forwarded even when it is null.
                        metaBundle.putParcelable(metadataKey, metadata);
                        emitter.onNext(metaBundle);
                    }

                    @Override
                    public void onExtrasChanged(Bundle extras) {
                        super.onExtrasChanged(extras);
                        Bundle extrasBundle = new Bundle();
                        extrasBundle.putBundle(extrasKey, extras);
                        emitter.onNext(extrasBundle);
                    }

                    @Override
                    public void onSessionDestroyed() {
                        super.onSessionDestroyed();

                        try {
                            // A destroyed session triggers a check for a new token. If that check
                            // throws a RemoteException, the old controller stays in place.
                            updateSessionToken();
                        } catch (RemoteException e) {
                            // left empty
                        }
                    }
                };

                mediaController.registerCallback(controllerCallback);

                // Playback starts once the callback is in place, using the controller delivered by
                // connect and the current item's url as the media id.
                playMedia();

                // just return the actual reference of whatever is known about current state/metadata/extras
                PlaybackStateCompat state = mediaController.getPlaybackState();
                MediaMetadataCompat metadata = mediaController.getMetadata();
                Bundle extras = mediaController.getExtras();

                String streamName = null;

                // The snapshot is filtered to the current item. Metadata and extras are emitted
                // only when the session's media id equals its url: with url X, media id X passes
                // and media id Y does not.
                if (metadata != null) {
                    streamName = metadata.getDescription().getMediaId();
                    if(currentItem != null && TextUtils.equals(streamName, currentItem.getUrl())) {
                        Bundle metaBundle = new Bundle();
                        metaBundle.putParcelable(metadataKey, metadata);
                        emitter.onNext(metaBundle);
                    }
                }

                if (state != null) {
                    new PlaybackStateCompat.Builder();

                    Bundle stateBundle = new Bundle();

                    if (currentItem != null && TextUtils.equals(currentItem.getUrl(), streamName)) {
                        stateBundle.putParcelable(stateKey, state);
                    }

                    // A state snapshot is emitted whenever a state exists, but for a different or
                    // absent item the Bundle is empty.
                    emitter.onNext(stateBundle);
                }

                if (extras != null && currentItem != null && TextUtils.equals(currentItem.getUrl(), streamName)) {
                    Bundle extraBundle = new Bundle();
                    extraBundle.putBundle(extrasKey, extras);
                    emitter.onNext(extraBundle);
                }
            }
        }).doOnDispose(new Action() {
            @Override
            public void run() throws Exception {
                MyApp.logWithSource(this, "cleanup internal full obs from dispose");
                unregisterCallbacks();
            }
        });
    }

    // connects to the playback service and observes the compact playback state

    public Observable<Bundle> observeCompactPlayback() {
        // observeOn moves delivery of the controller to the main thread before the callback is
        // registered. switchMap disposes the previous observation, which runs its cleanup,
        // whenever a new controller arrives.
        return connect()
                .observeOn(AndroidSchedulers.mainThread())
                .switchMap(new Function<MediaControllerCompat, ObservableSource<Bundle>>() {
                    @Override
                    public ObservableSource<Bundle> apply(MediaControllerCompat mediaControllerCompat) throws Exception {
                        return observeCompact(mediaControllerCompat);
                    }
                });
    }

    /**
     * currentItem is set when observeStream is called, before any subscription, and it can be null
     * if the database has no such stream.
     */
    public Observable<Bundle> observeStream(String streamName) {
        // first things first, kick off the player engine
        // and start things rolling

        // get the actual selected stream and attach it
        // internal reference
        currentItem = StreamDatabase.findStream(streamName, true);

        return connect()
                .observeOn(AndroidSchedulers.mainThread())
                .switchMap(new Function<MediaControllerCompat, ObservableSource<? extends Bundle>>() {
                    @Override
                    public ObservableSource<? extends Bundle> apply(MediaControllerCompat mediaControllerCompat) throws Exception {
                        return observeFull(mediaControllerCompat);
                    }
                });
    }


    /**
     * helper that will reconnect the controller with the
     * updated session token of the service
     */
    private void updateSessionToken() throws RemoteException {

        MyApp.logWithSource(this, "UPDATE TOKEN SESSION LHO DAB");

        if (service == null) return;

        MediaSessionCompat.Token freshToken = service.getMediaSession().getSessionToken();

        // The controller is rebuilt only when the service is bound and its token differs from the
        // stored one, including a change from null to non-null. An equal token does nothing.
        if ((sessionToken == null && freshToken != null) ||
                (sessionToken != null && !sessionToken.equals(freshToken))) {
            if (controller != null) {
                // The same callback object is moved to a controller built on the new token. If the
                // new token is null, the old controller stays referenced, with the callback
                // removed.
                controller.unregisterCallback(controllerCallback);
            }

            sessionToken = freshToken;
            if (sessionToken != null) {
                controller = new MediaControllerCompat(context, sessionToken);
                controller.registerCallback(controllerCallback);
            }
        }
    }
}
