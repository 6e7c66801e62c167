// Stand-in for the Cast framework's com.google.android.gms.cast.framework.CastStateListener (not
// served by Maven Central; a Google service not rebuilt here): told each new CastState.
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
