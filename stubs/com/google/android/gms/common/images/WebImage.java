// Stand-in for Google Play services' com.google.android.gms.common.images.WebImage (not served by
// Maven Central; part of the Cast framework, a Google service not rebuilt here): an image address.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }
}
