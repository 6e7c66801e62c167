/*
 * Plain bean that fastjson fills from an extraction answer; StreamParser.parseStreamInfo reads its
 * title, thumbnail, url and allow_cached flag and walks its formats to pick a playable url.
 */
package com.velrevel.streamplayer.extras.json;

import java.util.ArrayList;
import java.util.List;

/**
 * An extraction result (youtube-dl shaped JSON, read with fastjson): the media's id, title,
 * thumbnail and url, and its formats.
 */
public class YtdlMediaInfo {

    private String id;
    private String title;
    private String thumbnail;
    private String url;
    private boolean video;
    private boolean allow_cached;
    /**
     * The initializer covers answers that omit the key, since the setter is then never called.
     */
    private List<YtdlMediaFormat> formats = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * StreamParser returns this url only when no format was chosen, and a null here with a
     * non-empty list makes it fall back to the first format.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    /**
     * Read only on that fallback path; a chosen format carries its own flag.
     */
    public boolean isAllow_cached() {
        return allow_cached;
    }

    public void setAllow_cached(boolean allow_cached) {
        this.allow_cached = allow_cached;
    }

    // Never null: an answer without formats gives an empty list
    public List<YtdlMediaFormat> getFormats() {
        return formats;
    }

    public void setFormats(List<YtdlMediaFormat> formats) {
        // An explicit "formats": null is replaced by an empty list as well.
        this.formats = formats != null ? formats : new ArrayList<YtdlMediaFormat>();
    }
}
