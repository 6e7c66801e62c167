// Stand-in for Crashlytics' com.crashlytics.android.answers.Answers (not served by Maven Central; a
// usage reporting service not rebuilt here): takes the events and sends nothing anywhere;
// getInstance() is never null.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
    }
}
