// Stand-in for the Cast framework's com.google.android.gms.cast.framework.CastContext (not served by
// Maven Central; a Google service / cast device not rebuilt here): the shared entry point, built
// with the options of the app's OptionsProvider named in the manifest meta-data
// OPTIONS_PROVIDER_CLASS_NAME; sessions come from its SessionManager (see there).
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

public class CastContext {
    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext sharedInstance;

    private final Context appContext;
    private final SessionManager sessionManager;

    private CastContext(Context appContext, CastOptions castOptions) {
        this.appContext = appContext;
        this.sessionManager = new SessionManager(appContext);
    }

    /** One instance per application; a new application (as a test host makes) gets a new one. */
    public static synchronized CastContext getSharedInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sharedInstance == null || sharedInstance.appContext != app) {
            sharedInstance = new CastContext(app, loadOptionsProvider(app).getCastOptions(app));
        }
        return sharedInstance;
    }

    private static OptionsProvider loadOptionsProvider(Context app) {
        String className;
        try {
            Bundle metaData = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
            className = metaData == null ? null : metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Failed to initialize CastContext.", e);
        }
        if (className == null) {
            throw new IllegalStateException("The OptionsProvider class must be named in the manifest meta-data "
                    + OPTIONS_PROVIDER_CLASS_NAME_KEY);
        }
        try {
            return (OptionsProvider) Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to initialize CastContext.", e);
        }
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void addCastStateListener(CastStateListener listener) {
        sessionManager.addCastStateListener(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        sessionManager.removeCastStateListener(listener);
    }

    /** Needed only below API 14; nothing to do here. */
    public void registerLifecycleCallbacksBeforeIceCreamSandwich(FragmentActivity activity, Bundle savedInstanceState) {
    }

    /** Handles volume keys only below API 16; otherwise, as here, the key is not consumed. */
    public boolean onDispatchVolumeKeyEventBeforeJellyBean(KeyEvent event) {
        return false;
    }
}
