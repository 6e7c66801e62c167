// Stand-in for Android-HttpDownloadManager 1.6.x's com.coolerfall.download.DownloadCallback (not served by
// Maven Central): the callbacks of one download, all delivered on the main thread; override what you need.
package com.coolerfall.download;

public class DownloadCallback {
    public void onStart(int downloadId, long totalBytes) {
    }

    public void onRetry(int downloadId) {
    }

    public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
    }

    public void onSuccess(int downloadId, String filePath) {
    }

    // statusCode is the HTTP status of a refused request, or -1 when the transfer or the file failed.
    public void onFailure(int downloadId, int statusCode, String errMsg) {
    }
}
