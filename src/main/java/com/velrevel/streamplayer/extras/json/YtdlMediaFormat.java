package com.velrevel.streamplayer.extras.json;

/**
 * One playable format of an extraction result (youtube-dl shaped JSON, read with fastjson).
 */
public class YtdlMediaFormat {

    private String url;
    private String format_id;
    private String label;
    private boolean video;
    private boolean allow_cached;
    private boolean primary;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFormat_id() {
        return format_id;
    }

    public void setFormat_id(String format_id) {
        this.format_id = format_id;
    }

    // The text the format list shows: the label, else the format id
    public String getLabel() {
        return label != null ? label : format_id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public boolean isAllow_cached() {
        return allow_cached;
    }

    public void setAllow_cached(boolean allow_cached) {
        this.allow_cached = allow_cached;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }
}
