// Stand-in for Crashlytics' com.crashlytics.android.answers.CustomEvent (not served by Maven
// Central; a usage reporting service not rebuilt here): a named event; its attributes go nowhere.
package com.crashlytics.android.answers;

public class CustomEvent {
    public CustomEvent(String eventName) {
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        return this;
    }

    public CustomEvent putCustomAttribute(String key, Number value) {
        return this;
    }
}
