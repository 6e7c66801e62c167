// Stand-in for the Cast framework's com.google.android.gms.cast.framework.CastState (not served by
// Maven Central; a Google service not rebuilt here): the cast states (the app compares 3 and 4).
package com.google.android.gms.cast.framework;

public final class CastState {
    public static final int NOT_CONNECTED = 2;
    public static final int CONNECTING = 3;
    public static final int CONNECTED = 4;
}
