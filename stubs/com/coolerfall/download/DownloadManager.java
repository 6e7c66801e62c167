// Stand-in for Android-HttpDownloadManager 1.6.x's com.coolerfall.download.DownloadManager (not served by
// Maven Central): add() queues a request and returns its id at once; a pool of threadPoolSize threads
// downloads each URL over OkHttp into "<destination>.tmp" and renames it to the destination when done.
// onStart, onProgress (at most once per progress interval), then onSuccess or onFailure reach the
// request's callback on the main thread; a cancelled request gets no further callbacks.
package com.coolerfall.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class DownloadManager {
    private final OkHttpDownloader downloader;
    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

    private DownloadManager(Builder b) {
        downloader = b.downloader != null ? b.downloader : OkHttpDownloader.create(new OkHttpClient());
        executor = Executors.newFixedThreadPool(b.threadPoolSize);
    }

    public int add(DownloadRequest request) {
        Task task = new Task(nextId.getAndIncrement(), request);
        tasks.put(task.id, task);
        executor.execute(task);
        return task.id;
    }

    public void cancelAll() {
        for (Task task : tasks.values()) {
            task.cancel();
        }
        tasks.clear();
    }

    public void release() {
        cancelAll();
        executor.shutdownNow();
    }

    private final class Task implements Runnable {
        final int id;
        final DownloadRequest request;
        volatile boolean cancelled;
        volatile Call call;

        Task(int id, DownloadRequest request) {
            this.id = id;
            this.request = request;
        }

        void cancel() {
            cancelled = true;
            Call c = call;
            if (c != null) {
                c.cancel();
            }
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            File dest = new File(request.destinationFilePath);
            File tmp = new File(request.destinationFilePath + ".tmp");
            call = downloader.newCall(request.url);
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) {
                    finish(response.code(), "HTTP " + response.code() + " " + response.message());
                    return;
                }
                ResponseBody body = response.body();
                final long total = body.contentLength();
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        request.downloadCallback.onStart(id, total);
                    }
                });
                if (dest.getParentFile() != null) {
                    dest.getParentFile().mkdirs();
                }
                long written = 0;
                long lastReport = System.currentTimeMillis();
                byte[] buffer = new byte[8192];
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (cancelled) {
                            throw new IOException("cancelled");
                        }
                        out.write(buffer, 0, n);
                        written += n;
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= request.progressIntervalMs) {
                            lastReport = now;
                            reportProgress(written, total);
                        }
                    }
                }
                reportProgress(written, total);
                if (dest.exists()) {
                    dest.delete();
                }
                if (!tmp.renameTo(dest)) {
                    throw new IOException("cannot rename " + tmp + " to " + dest);
                }
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        tasks.remove(id);
                        request.downloadCallback.onSuccess(id, request.destinationFilePath);
                    }
                });
            } catch (IOException e) {
                tmp.delete();
                // A failed or cancelled transfer ends the request here with onFailure. The library
                // instead retries a failed request up to its retry count and calls onRetry before
                // each new try, while this stub never retries and never calls onRetry.
                finish(-1, e.getMessage());
            }
        }

        private void reportProgress(final long written, final long total) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    request.downloadCallback.onProgress(id, written, total);
                }
            });
        }

        private void finish(final int statusCode, final String message) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    tasks.remove(id);
                    request.downloadCallback.onFailure(id, statusCode, message);
                }
            });
        }

        private void deliver(final Runnable r) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        r.run();
                    }
                }
            });
        }
    }

    public static final class Builder {
        private OkHttpDownloader downloader;
        private int threadPoolSize = 3;

        // The context is accepted for the library's API; this stand-in does not need it.
        public Builder context(Context context) {
            return this;
        }

        public Builder downloader(OkHttpDownloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public Builder threadPoolSize(int threadPoolSize) {
            this.threadPoolSize = threadPoolSize;
            return this;
        }

        public DownloadManager build() {
            return new DownloadManager(this);
        }
    }
}
