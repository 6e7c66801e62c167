// Stand-in for the Cast framework's com.google.android.gms.cast.framework.media.CastMediaOptions (not
// served by Maven Central; a Google service not rebuilt here): the media options within CastOptions.
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {

    public static final class Builder {
        private final CastMediaOptions options = new CastMediaOptions();

        public Builder setImagePicker(ImagePicker imagePicker) {
            return this;
        }

        public CastMediaOptions build() {
            return options;
        }
    }
}
