// Stand-in for Crashlytics' com.crashlytics.android.core.CrashlyticsCore (not served by Maven
// Central; a crash reporting service not rebuilt here): a kit that reports nothing.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {

    public static class Builder {
        public Builder disabled(boolean isDisabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
