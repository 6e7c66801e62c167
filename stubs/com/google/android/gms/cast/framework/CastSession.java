// Stand-in for the Cast framework's com.google.android.gms.cast.framework.CastSession (not served by
// Maven Central; a Google service / cast device not rebuilt here): made by SessionManager when a
// MediaRouter route is selected; holds the named device and its RemoteMediaClient.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    private final CastDevice castDevice;
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

    CastSession(CastDevice castDevice) {
        this.castDevice = castDevice;
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    /** Null while the session is not connected, as in the real framework. */
    public RemoteMediaClient getRemoteMediaClient() {
        return isConnected() ? remoteMediaClient : null;
    }
}
