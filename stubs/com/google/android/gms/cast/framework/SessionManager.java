// Stand-in for the Cast framework's com.google.android.gms.cast.framework.SessionManager (not served
// by Maven Central; a Google service / cast device not rebuilt here). No device is found on its own
// (cast state NO_DEVICES_AVAILABLE); selecting a non-default route through the MediaRouter stand-in
// starts a CastSession with a device of the route's name, selecting the default route ends it, and
// the registered listeners are told each step, as a real session would.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SessionManager {
    private final MediaRouter router;
    private final Map<SessionManagerListener<?>, Class<?>> listeners = new LinkedHashMap<>();
    private final List<CastStateListener> castStateListeners = new ArrayList<>();
    private CastSession currentSession;

    SessionManager(Context appContext) {
        router = MediaRouter.getInstance(appContext);
        router.addCallback(MediaRouteSelector.EMPTY, new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                if (route.isDefault()) {
                    endSession();
                } else {
                    startSession(route.getName());
                }
            }
        });
    }

    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.put(listener, sessionClass);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /** Goes back to the default route, which ends the session. */
    public void endCurrentSession(boolean stopCasting) {
        router.selectRoute(router.getDefaultRoute());
        endSession();
    }

    void addCastStateListener(CastStateListener listener) {
        if (!castStateListeners.contains(listener)) {
            castStateListeners.add(listener);
        }
    }

    void removeCastStateListener(CastStateListener listener) {
        castStateListeners.remove(listener);
    }

    private void startSession(String deviceName) {
        endSession();
        CastSession session = new CastSession(new CastDevice(deviceName));
        currentSession = session;
        setCastState(CastState.CONNECTING);
        tell(session, (l, s) -> l.onSessionStarting(s));
        session.setConnected(true);
        setCastState(CastState.CONNECTED);
        String sessionId = UUID.randomUUID().toString();
        tell(session, (l, s) -> l.onSessionStarted(s, sessionId));
    }

    private void endSession() {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        tell(session, (l, s) -> l.onSessionEnding(s));
        currentSession = null;
        session.setConnected(false);
        setCastState(CastState.NOT_CONNECTED);
        tell(session, (l, s) -> l.onSessionEnded(s, 0));
    }

    private void setCastState(int state) {
        for (CastStateListener listener : new ArrayList<>(castStateListeners)) {
            listener.onCastStateChanged(state);
        }
    }

    private interface Event {
        void send(SessionManagerListener<Session> listener, Session session);
    }

    @SuppressWarnings("unchecked")
    private void tell(Session session, Event event) {
        for (Map.Entry<SessionManagerListener<?>, Class<?>> entry : new ArrayList<>(listeners.entrySet())) {
            if (entry.getValue().isInstance(session)) {
                event.send((SessionManagerListener<Session>) entry.getKey(), session);
            }
        }
    }
}
