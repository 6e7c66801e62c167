// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (not served
// by Maven Central; a Google service not rebuilt here): the services always count as present, so
// the app's Cast paths run on the Cast stand-in.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
