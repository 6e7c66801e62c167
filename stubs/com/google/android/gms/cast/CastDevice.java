// Stand-in for the Cast SDK's com.google.android.gms.cast.CastDevice (not served by Maven Central;
// a cast device is not rebuilt here). The Cast stand-in makes one, named after the MediaRouter
// route that was selected, when a session starts.
package com.google.android.gms.cast;

public class CastDevice {
    private final String friendlyName;

    public CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
