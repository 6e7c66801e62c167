package com.velrevel.streamplayer.player.ytdl;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.Settings;
import com.velrevel.streamplayer.extras.json.YtdlMediaInfo;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the extraction server (Settings ytdl_host, ytdl_port, timeout ytdl_timeout in seconds) for
 * the media on a page: GET http://HOST:PORT/extract?url=PAGE answers youtube-dl's JSON with 200,
 * 404 when no stream was found, 415 when the site is not supported.
 * Every callback arrives on the main thread: onExtractStarted when a request goes out; on success
 * onExtractResult(json) with the raw result (the engines parse it) and then onMediaInfo with the parsed
 * result (the extract dialog); on any failure only onExtractFailed(ListItem.MODE_331) for an
 * unsupported site, else onExtractFailed(ListItem.MODE_330).
 */
public class YtdlClient {

    private static final OkHttpClient HTTP = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private YtdlListener listener;
    private Call call;

    public void setListener(YtdlListener listener) {
        this.listener = listener;
    }

    public void extract(String pageUrl) {
        cancel();
        Settings settings = new Settings();
        String host = settings.getYtdlHost();
        int timeout = settings.getInt(Settings.ytdlTimeoutKey);
        HttpUrl url = HttpUrl.parse("http://" + host + ":" + settings.getInt(Settings.ytdlPortKey) + "/extract");
        if (url == null || pageUrl == null) {
            deliver(call, null, null, ListItem.MODE_330);
            return;
        }
        OkHttpClient client = HTTP.newBuilder()
                .readTimeout(timeout > 0 ? timeout : 60, TimeUnit.SECONDS)
                .build();
        final Call current = client.newCall(new Request.Builder()
                .url(url.newBuilder().addQueryParameter("url", pageUrl).build()).build());
        call = current;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (call == current && listener != null) listener.onExtractStarted();
            }
        });
        current.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                deliver(c, null, null, ListItem.MODE_330);
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                String json = response.body() != null ? response.body().string() : "";
                int code = response.code();
                response.close();
                YtdlMediaInfo info = null;
                if (code == 200) {
                    try {
                        info = JSON.parseObject(json, YtdlMediaInfo.class);
                    } catch (RuntimeException e) {
                        info = null;
                    }
                }
                deliver(c, info != null ? json : null, info, code == 415 ? ListItem.MODE_331 : ListItem.MODE_330);
            }
        });
    }

    // Answers on the main thread unless the request was cancelled or replaced meanwhile
    private void deliver(final Call c, final String json, final YtdlMediaInfo info, final int failure) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (call != c) return;
                call = null;
                if (listener == null) return;
                if (info != null) {
                    listener.onExtractResult(json);
                    if (listener != null) listener.onMediaInfo(info);
                } else {
                    listener.onExtractFailed(failure);
                }
            }
        });
    }

    public void cancel() {
        if (call != null) {
            call.cancel();
            call = null;
        }
    }

    public void release() {
        cancel();
        listener = null;
    }

    public void destroy() {
        release();
    }
}
