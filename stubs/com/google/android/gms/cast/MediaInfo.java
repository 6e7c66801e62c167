// Stand-in for the Cast SDK's com.google.android.gms.cast.MediaInfo (not served by Maven Central;
// a Google service not rebuilt here): what a RemoteMediaClient is asked to load.
package com.google.android.gms.cast;

import org.json.JSONObject;

public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;
    public static final long UNKNOWN_DURATION = -1L;

    /** No duration is ever set through this stand-in's builder. */
    public long getStreamDuration() {
        return UNKNOWN_DURATION;
    }

    /** No custom data is ever attached through this stand-in's builder. */
    public JSONObject getCustomData() {
        return null;
    }

    public static class Builder {
        private final MediaInfo info = new MediaInfo();

        public Builder(String contentId) {
        }

        public Builder setContentType(String contentType) {
            return this;
        }

        public Builder setStreamType(int streamType) {
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
