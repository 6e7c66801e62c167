/*
 * Bundles a stream's title, cover, url and allow_cached flag in public fields that the constructor
 * fills and any caller may reassign.
 */
package com.velrevel.streamplayer.extras.json;

/**
 * Carries the meta data of a stream.
 */

public class StreamInfo {

    public String title;
    public String cover;
    public String url;
    public boolean allow_cached;

    public StreamInfo(String title, String cover, String url, boolean allow_cached) {
        this.title = title;
        this.cover = cover;
        this.url = url;
        this.allow_cached = allow_cached;
    }
}
