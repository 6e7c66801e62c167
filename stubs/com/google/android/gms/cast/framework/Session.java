// Stand-in for the Cast framework's com.google.android.gms.cast.framework.Session (not served by
// Maven Central; a Google service / cast device not rebuilt here): a session with a device.
package com.google.android.gms.cast.framework;

public abstract class Session {
    private boolean connected;

    public boolean isConnected() {
        return connected;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }
}
