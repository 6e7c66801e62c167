// Stand-in for the Cast framework's com.google.android.gms.cast.framework.OptionsProvider (not
// served by Maven Central; a Google service not rebuilt here): the app class named in the manifest
// meta-data that CastContext asks for its options.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
