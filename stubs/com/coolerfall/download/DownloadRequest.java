// Stand-in for Android-HttpDownloadManager 1.6.x's com.coolerfall.download.DownloadRequest (not served by
// Maven Central): what to download (url), where to (destinationFilePath), how often to report progress,
// and the callback.
package com.coolerfall.download;

import java.util.concurrent.TimeUnit;

/**
 * Unlike the library's request, this one holds no retry count or retry interval, so a failed
 * download cannot be set to retry.
 */
public final class DownloadRequest {
    final String url;
    final String destinationFilePath;
    final long progressIntervalMs;
    final DownloadCallback downloadCallback;

    private DownloadRequest(Builder b) {
        url = b.url;
        destinationFilePath = b.destinationFilePath;
        progressIntervalMs = b.progressIntervalMs;
        downloadCallback = b.downloadCallback != null ? b.downloadCallback : new DownloadCallback();
    }

    public static final class Builder {
        private String url;
        private String destinationFilePath;
        private long progressIntervalMs = 100;
        private DownloadCallback downloadCallback;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder destinationFilePath(String destinationFilePath) {
            this.destinationFilePath = destinationFilePath;
            return this;
        }

        public Builder progressInterval(long interval, TimeUnit unit) {
            progressIntervalMs = unit.toMillis(interval);
            return this;
        }

        public Builder downloadCallback(DownloadCallback downloadCallback) {
            this.downloadCallback = downloadCallback;
            return this;
        }

        public DownloadRequest build() {
            if (url == null || destinationFilePath == null) {
                throw new IllegalArgumentException("url and destinationFilePath are required");
            }
            return new DownloadRequest(this);
        }
    }
}
