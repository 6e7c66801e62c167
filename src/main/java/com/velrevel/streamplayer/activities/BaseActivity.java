/*
 * Base for the app's activities, tying together Cast, the playback service and a media controller.
 * When Google Play services are present, onCreate gets the shared CastContext. onResume registers
 * the cast listeners and onPause removes them. Session callbacks keep castSession current and
 * refresh the options menu, and a snackbar stays up while a session is starting.
 * bindPlaybackService connects to PlaybackService; once it connects, the service gets the mini
 * player container and a controller is built from its session token. onStop and onDestroy unbind.
 */
package com.velrevel.streamplayer.activities;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.Snackbar;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.ConnectionResult;
import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.extras.Settings;
import com.velrevel.streamplayer.extras.ThemeUtils;
import com.velrevel.streamplayer.player.services.PlaybackService;

public abstract class BaseActivity extends AppCompatActivity implements PlaybackService.PlaybackServiceConnection.ConnectionCallback {
    protected Settings settings;
    /**
     * The session in use, or null when there is none or Play services are missing. isCastConnected
     * and getCastTitle read it.
     */
    protected CastSession castSession;
    protected PlaybackService playbackService;
    private CastStateListener castStateListener;
    private CastContext castContext;
    private final SessionManagerListener<CastSession> sessionListener = new CastSessionListener();
    private FrameLayout miniPlayerContainer;
    /**
     * True while the cast state is CONNECTED or CONNECTING, and after a session starts or resumes.
     */
    private boolean castConnected;
    private Snackbar connectSnackbar;
    private PlaybackService.PlaybackServiceConnection playbackServiceConnection;
    private MediaBrowserCompat mediaBrowser;
    /**
     * When the browser connects, a controller is built from the browser's session token. Any
     * failure is logged instead of thrown.
     */
    private final MediaBrowserCompat.ConnectionCallback mediaBrowserCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            try {
                connectMediaController(mediaBrowser.getSessionToken());
            } catch (Exception e) {
                MyApp.logWithSource(this, "could not connect media controller");
            }
        }
    };

    protected boolean isPlayServicesAvailable() {
        return com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    protected boolean isCastConnected() {
        return castSession != null && castSession.isConnected();
    }

    protected String getCastTitle() {
        // Returns the receiver's friendly name while connected and null otherwise, so callers must
        // handle null.
        return isCastConnected() ? castSession.getCastDevice().getFriendlyName() : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before subclasses call setContentView after super.onCreate, so their
        // layouts inflate with it.
        setTheme(ThemeUtils.getThemeStyle(1));

        // The snackbar is anchored on the content view with an indefinite length, so it stays
        // until onSessionStarted dismisses it. Its Cancel action ends the current session and
        // passes true to stop casting on the receiver.
        connectSnackbar = Snackbar.make(findViewById(android.R.id.content), R.string.connect_cast, Snackbar.LENGTH_INDEFINITE)
                .setAction("Cancel", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CastContext
                                .getSharedInstance(getApplicationContext())
                                .getSessionManager()
                                .endCurrentSession(true);
                    }
                });


        settings = new Settings();
        // Without Play services, castContext and castStateListener stay null. onResume, onPause
        // and dispatchKeyEvent repeat the availability check before using them.
        if (isPlayServicesAvailable()) {
            castStateListener = new CastStateListener() {
                @Override
                public void onCastStateChanged(int castState) {
                    // 4 is connected, 3 is connecting
                    if (castState == CastState.CONNECTED || castState == CastState.CONNECTING) {
                        castConnected = true;
                    } else {
                        castConnected = false;
                    }
                }
            };

            castContext = CastContext.getSharedInstance(this);
            castContext.registerLifecycleCallbacksBeforeIceCreamSandwich(BaseActivity.this, savedInstanceState);

        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!isPlayServicesAvailable() || castContext == null) {
            return super.dispatchKeyEvent(event);
        }
        // The cast context gets the first chance at volume keys, and anything it does not consume
        // falls through to the default dispatch.
        return castContext.onDispatchVolumeKeyEventBeforeJellyBean(event) || super.dispatchKeyEvent(event);
    }


    @Override
    protected void onResume() {
        if (isPlayServicesAvailable()) {
            // The listeners are added here and removed in onPause, so callbacks arrive only while
            // the activity is in the foreground. A session that already exists is picked up when
            // none is held yet.
            castContext.addCastStateListener(castStateListener);
            castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
            if (castSession == null) {
                castSession = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
            }
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (isPlayServicesAvailable()) {
            castContext.removeCastStateListener(castStateListener);
            castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
        }
        super.onPause();
    }



    /**
     * Registers the controller on the activity, so MediaControllerCompat.getMediaController(this)
     * returns it, then calls the subclass hook. A RemoteException from the constructor goes to the
     * caller.
     */
    private void connectMediaController(MediaSessionCompat.Token token) throws RemoteException {
        MediaControllerCompat mediaController = new MediaControllerCompat(this, token);
        MediaControllerCompat.setMediaController(this, mediaController);
        onMediaControllerConnected(mediaController);

    }

    /**
     * Hook for subclasses, called each time a controller is connected. It does nothing by default.
     */
    protected void onMediaControllerConnected(MediaControllerCompat mediaController) {
    }

    public void unbindPlaybackService() {
        // The null check makes repeated calls harmless, since both onStop and onDestroy call this
        // method. Clearing the service and container drops the references to the old connection.
        if (playbackServiceConnection != null) {
            MyApp.logWithSource(this, "unbind service heree !!!");
            playbackServiceConnection.disconnect();
            playbackServiceConnection = null;
            miniPlayerContainer = null;
            playbackService = null;
        }

    }

    public void bindPlaybackService(FrameLayout miniPlayerContainer) {
        MyApp.logWithSource(this, "playbackservice try to connect ");
        // The container is stored before connect(), so onPlaybackServiceConnected can hand it to
        // the service whenever the callback arrives.
        playbackServiceConnection = new PlaybackService.PlaybackServiceConnection(this, this);
        this.miniPlayerContainer = miniPlayerContainer;
        playbackServiceConnection.connect();
    }

    @Override
    public void onPlaybackServiceConnected(PlaybackService playbackService) {
        MyApp.logWithSource(this, "playbackservice connected");
        this.playbackService = playbackService;
        // The container may be null; setBannerLayout gets whatever bindPlaybackService was given.
        this.playbackService.setBannerLayout(miniPlayerContainer);

        try {
            // A RemoteException leaves the activity without a controller, and
            // onMediaControllerConnected is not called.
            connectMediaController(playbackService.getSessionToken());
        } catch (RemoteException e) {
        }

    }

    @Override
    public void onPlaybackServiceDisconnected() {
        MyApp.logWithSource(this, "playbackservice disconnected");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        MyApp.logWithSource(this, "ONSTOP Base");
        super.onStop();
        // Because the service is unbound on every stop, an activity coming back to the foreground
        // has to bind again, and playbackService is null until it does.
        unbindPlaybackService();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindPlaybackService();
    }

    private class CastSessionListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // Only the held session is cleared, so an unrelated session ending leaves castSession
            // alone. The menu is rebuilt in either case.
            if (session == castSession) {
                castSession = null;
            }
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            castSession = session;
            invalidateOptionsMenu();
            castConnected = true;
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            // Stores the new session and dismisses the snackbar that onSessionStarting showed.
            castSession = session;
            invalidateOptionsMenu();
            castConnected = true;
            connectSnackbar.dismiss();
        }

        @Override
        public void onSessionStarting(CastSession session) {
            connectSnackbar.show();
        }

        @Override
        public void onSessionStartFailed(CastSession session, int status) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int status) {

        }


        @Override
        public void onSessionSuspended(CastSession session, int status) {
        }


    }

}
