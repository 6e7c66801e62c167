/*
 * Keeps an in-memory set of blocked host names, read line by line from a bundled asset, and
 * answers whether a URL's host or any parent domain of it is in that set. Until loadHostList has
 * filled the set, every lookup returns false.
 */
package com.velrevel.streamplayer.extras.playback;

import android.content.Context;
import android.text.TextUtils;

import io.reactivex.Observable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import okhttp3.HttpUrl;

import okio.BufferedSource;
import okio.Okio;

public class AdBlocker {
    private static final Set<String> hosts = new HashSet<>();

    public static void loadHostList(final Context context) {
        // The callable runs when subscribe() is called below, and the true it returns is never
        // consumed.
        Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws IOException {
                AdBlocker.readHostList(context);
                return true;
            }
        }).observeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
    }

    private static void readHostList(Context context) throws IOException {
        InputStream stream = context.getAssets().open("pgl.yoyo.org.txt");
        BufferedSource source = Okio.buffer(Okio.source(stream));
        while (true) {
            String line = source.readUtf8Line();
            if (line != null) {
                // Each line is stored exactly as read, without trimming, so a match needs the
                // exact host text.
                hosts.add(line);
            } else {
                source.close();
                stream.close();
                return;
            }
        }
    }

    public static boolean isAdHost(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        // A string that HttpUrl cannot parse gives an empty host, which never matches.
        return matchesHostSuffix(httpUrl != null ? httpUrl.host() : "");
    }

    // Checks the host and then each of its parent domains against the host list.
    private static boolean matchesHostSuffix(String host) {
        boolean matched = false;
        if (!TextUtils.isEmpty(host)) {
            int indexOf = host.indexOf(".");
            // A host with no dot is never matched, even if it is listed: for ads.example.com the
            // check tries that host, then example.com, then stops at com with false.
            if (indexOf < 0) {
                return false;
            }
            if (hosts.contains(host)) {
                matched = true;
            } else if (indexOf + 1 >= host.length() || !matchesHostSuffix(host.substring(indexOf + 1))) {
                return false;
            } else {
                matched = true;
            }
        }
        return matched;
    }
}
