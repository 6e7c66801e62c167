// Stand-in for Android-HttpDownloadManager 1.6.x's com.coolerfall.download.OkHttpDownloader (not served by
// Maven Central): the HTTP side of the download manager, GET requests made with the given OkHttpClient.
package com.coolerfall.download;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class OkHttpDownloader {
    private final OkHttpClient client;

    private OkHttpDownloader(OkHttpClient client) {
        this.client = client;
    }

    public static OkHttpDownloader create(OkHttpClient client) {
        return new OkHttpDownloader(client);
    }

    Call newCall(String url) {
        return client.newCall(new Request.Builder().url(url).build());
    }
}
