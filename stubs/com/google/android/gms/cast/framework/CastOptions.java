// Stand-in for the Cast framework's com.google.android.gms.cast.framework.CastOptions (not served by
// Maven Central; a Google service not rebuilt here): the options CastContext is built with. The
// session-recovery switches are accepted; with no real device there is nothing to resume or stop.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {

    public static final class Builder {
        private final CastOptions options = new CastOptions();

        public Builder setReceiverApplicationId(String applicationId) {
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            return this;
        }

        public Builder setStopReceiverApplicationWhenEndingSession(boolean stopApp) {
            return this;
        }

        public Builder setResumeSavedSession(boolean resumeSavedSession) {
            return this;
        }

        public CastOptions build() {
            return options;
        }
    }
}
