package com.velrevel.streamplayer.extras;

import android.graphics.Bitmap;

/**
 * Process-wide bitmap cache holding pairs of bitmaps per key, sized in bytes.
 */
public final class BitmapCache {
    private static final BitmapCache INSTANCE = new BitmapCache();

    private final android.support.v4.util.LruCache<String, Bitmap[]> cache;

    public static BitmapCache getInstance() {
        return INSTANCE;
    }

    private BitmapCache() {
        // A quarter of the maximum heap size, in bytes
        final int maxMemory = (int) Math.min(Integer.MAX_VALUE,
                (Runtime.getRuntime().maxMemory() / 4));

        // Cap the cache at 12 MB
        final int cacheSize = Math.min(12 * 1024 * 1024, maxMemory);

        cache = new android.support.v4.util.LruCache<String, Bitmap[]>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap[] value) {
                // The cache size will be measured in bytes rather than number of items.
                return value[0].getByteCount() + value[1].getByteCount();
            }
        };
    }

    public Bitmap getBitmap(String key) {
        Bitmap[] bm = cache.get(key);
        // Only the first bitmap of the pair is handed out; a missing key gives null.
        return (bm == null) ? null : bm[0];
    }
}
