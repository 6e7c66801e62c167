package com.velrevel.streamplayer.extras.json;

/**
 * One entry of the example-playlist index ({"id", "name", "url", "kind"}), read with fastjson.
 * kind is the media type the playlist's streams take.
 */
public class PlaylistInfo {

    private String id;
    private String name;
    private String url;
    private int kind;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }
}
