// Stand-in for the support library's android.support.v7.media.MediaRouter (mediarouter-v7, not
// served by Maven Central; cast devices are not rebuilt here). No route is ever discovered on its
// own: besides the default route (this device) there is only a route made with RouteInfo(name) and
// passed to selectRoute. Selecting a route tells the callbacks; the Cast stand-in listens and starts
// a session for a non-default route and ends it when the default route comes back.
package android.support.v7.media;

import android.content.Context;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {
    private static MediaRouter instance;

    private final Context appContext;
    private final RouteInfo defaultRoute = new RouteInfo("Phone", true);
    private final List<Callback> callbacks = new ArrayList<>();
    private RouteInfo selectedRoute = defaultRoute;

    private MediaRouter(Context appContext) {
        this.appContext = appContext;
    }

    /** One router per application; a new application (as a test host makes) gets a new one. */
    public static synchronized MediaRouter getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new MediaRouter(app);
        }
        return instance;
    }

    /** Hands the session to the system's route controls; there are none here. */
    public void setMediaSessionCompat(MediaSessionCompat mediaSession) {
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    public void selectRoute(RouteInfo route) {
        if (route == null) {
            throw new IllegalArgumentException("route must not be null");
        }
        if (route == selectedRoute) {
            return;
        }
        RouteInfo old = selectedRoute;
        selectedRoute = route;
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onRouteUnselected(this, old);
            callback.onRouteSelected(this, route);
        }
    }

    public void addCallback(MediaRouteSelector selector, Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public static class RouteInfo {
        private final String name;
        private final boolean isDefault;

        /** A route to a device with this name (the stand-in's way to name a device to cast to). */
        public RouteInfo(String name) {
            this(name, false);
        }

        private RouteInfo(String name, boolean isDefault) {
            this.name = name;
            this.isDefault = isDefault;
        }

        public String getName() {
            return name;
        }

        public boolean isDefault() {
            return isDefault;
        }
    }

    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }
}
