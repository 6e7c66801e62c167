// Stand-in for the Cast framework's com.google.android.gms.cast.framework.media.ImagePicker (not
// served by Maven Central; a Google service not rebuilt here): picks the image of a media item to
// show for a given use; by default the first one.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

public class ImagePicker {
    public WebImage onPickImage(MediaMetadata mediaMetadata, int type) {
        if (mediaMetadata == null || !mediaMetadata.hasImages()) {
            return null;
        }
        return mediaMetadata.getImages().get(0);
    }
}
