// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served by
// Maven Central; a Google service not rebuilt here): only the result code the app compares with.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
