// Stand-in for the Cast SDK's com.google.android.gms.cast.MediaMetadata (not served by Maven
// Central; a Google service not rebuilt here): typed string fields and images of a media item.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";
    public static final String KEY_ALBUM_ARTIST = "com.google.android.gms.cast.metadata.ALBUM_ARTIST";
    public static final String KEY_ALBUM_TITLE = "com.google.android.gms.cast.metadata.ALBUM_TITLE";

    private final Map<String, String> fields = new HashMap<>();
    private final List<WebImage> images = new ArrayList<>();

    /**
     * The media type is dropped here, unlike the library, which keeps it for getMediaType.
     */
    public MediaMetadata(int mediaType) {
    }

    /**
     * Any key is stored here, unlike the library, which throws IllegalArgumentException when a
     * predefined key does not hold a string.
     */
    public void putString(String key, String value) {
        fields.put(key, value);
    }

    public String getString(String key) {
        return fields.get(key);
    }

    public void addImage(WebImage image) {
        images.add(image);
    }

    public boolean hasImages() {
        return !images.isEmpty();
    }

    public List<WebImage> getImages() {
        return images;
    }
}
