// Stand-in for the Cast framework's com.google.android.gms.cast.framework.SessionProvider (not
// served by Maven Central; a Google service not rebuilt here): only named as a type by the app.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
