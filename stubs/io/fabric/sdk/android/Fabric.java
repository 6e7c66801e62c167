// Stand-in for Fabric's io.fabric.sdk.android.Fabric (not served by Maven Central; a crash and usage
// reporting service not rebuilt here): takes the kits and starts nothing; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static final Fabric INSTANCE = new Fabric();

    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
