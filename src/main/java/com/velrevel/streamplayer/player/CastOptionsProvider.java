/*
 * Configures the Cast framework by building options that read the receiver application id from a
 * string resource, stop the receiver when a session ends and resume a saved session. The media
 * options it builds carry an image picker that chooses artwork from the metadata's image list by
 * the requested image type.
 */
package com.velrevel.streamplayer.player;

import android.content.Context;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.common.images.WebImage;
import com.velrevel.streamplayer.R;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

  @Override
  public List<SessionProvider> getAdditionalSessionProviders(Context context) {
    return null;
  }

  @Override
  public CastOptions getCastOptions(Context context) {
    CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
            .setImagePicker(new CastImagePicker())
        .build();

    return new CastOptions.Builder()
            .setStopReceiverApplicationWhenEndingSession(true)
            .setResumeSavedSession(true)
        .setReceiverApplicationId(context.getString(R.string.cast_app_id))
        .setCastMediaOptions(mediaOptions)
        .build();
  }

  /**
   * Returns null when the metadata is null or holds no images.
   */
  private static class CastImagePicker extends ImagePicker {
    @Override
    public WebImage onPickImage(MediaMetadata mediaMetadata, int type) {
      WebImage image = null;
      
      if (mediaMetadata != null && mediaMetadata.hasImages()) {
        List<WebImage> images = mediaMetadata.getImages();
        // A single image is returned for every type, so index 1 is only read when at least two
        // images exist.
        if (images.size() == 1) {
          image = images.get(0);
        } else {
          // Image type 0 takes the first image, every other type the second one
          if (type == 0) {
            image = images.get(0);
          } else {
            image = images.get(1);
          }
        }
      }

      return image;
    }
  }
  
}
