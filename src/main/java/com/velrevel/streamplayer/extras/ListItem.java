/*
 * Carries one event or list entry: an integer code plus the single payload its constructor was
 * given. That payload may be a stream, a playlist, a category, a name, a title and URL pair, or a
 * stream with a view. Senders build an item with a code from the constants below, and readers
 * branch on getType or getCode, then read the matching getter. Any payload the chosen constructor
 * did not set stays null.
 */
package com.velrevel.streamplayer.extras;

import android.view.View;

import com.velrevel.streamplayer.model.Category;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.model.SourceStream;

public class ListItem {
    /**
     * These codes are static but not final, so they are read at run time rather than folded in as
     * compile-time constants, and they cannot be used as case labels in a switch statement.
     */
    public static int MODE_1 = 1;
    public static int MODE_2 = 2;
    public static int MODE_3 = 3;
    public static int MODE_4 = 4;
    public static int MODE_5 = 5;
    public static int MODE_6 = 6;
    public static int ACTION_OPEN = 7;
    public static int MODE_8 = 8;
    public static int MODE_9 = 9;
    public static int MODE_10 = 10;
    public static int MODE_11 = 11;
    public static int MODE_12 = 12;
    public static int MODE_13 = 13;
    public static int ACTION_MENU = 14;

    public static int MODE_44 = 44;
    public static int MODE_45 = 45;

    public static int MODE_50 = 50;
    public static int MODE_51 = 51;
    public static int MODE_52 = 52;

    public static int MODE_100 = 100;
    public static int MODE_101 = 101;
    public static int MODE_102 = 102;
    public static int MODE_103 = 103;
    public static int MODE_104 = 104;
    public static int MODE_105 = 105;
    public static int MODE_106 = 106;
    public static int MODE_107 = 107;
    public static int MODE_108 = 108;

    public static int MODE_200 = 200;
    public static int MODE_201 = 201;
    public static int MODE_202 = 202;

    public static int MODE_300 = 300;
    public static int MODE_301 = 301;
    public static int MODE_302 = 302;
    public static int MODE_303 = 303;
    public static int MODE_310 = 310;
    public static int EXTRACT_URL = 311;
    public static int MODE_330 = 330;
    public static int MODE_331 = 331;

    public static int MODE_400 = 400;
    public static int MODE_401 = 401;
    public static int MODE_402 = 402;
    public static int MODE_SEARCH = 403;
    public static int SET_QUERY = 404;

    public static int MODE_700 = 700;
    public static int MODE_701 = 701;
    public static int MODE_702 = 702;
    public static int MODE_703 = 703;
    public static int MODE_704 = 704;
    public static int MODE_705 = 705;
    public static int MODE_706 = 706;
    public static int MODE_707 = 707;

    public static int MODE_750 = 750;
    public static int MODE_751 = 751;
    public static int MODE_752 = 752;
    public static int MODE_753 = 753;
    public static int MODE_754 = 754;

    public static int SHOW_FAB = 770;
    public static int HIDE_FAB = 771;

    // Names the senders and readers use for the codes above.
    public static int CATEGORY_ADDED = MODE_1;

    /**
     * Each item has one code, fixed by the constructor; no setter changes it.
     */
    private int type;

    private MediaStream stream;
    private SourceStream playlist;
    private String name;
    private Category category;
    private String title;
    private String url;
    private View view;

    private android.support.v4.util.Pair[] sparseArrays = null;

    public ListItem(int type) {
        this.type = type;
    }

    public ListItem(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public ListItem(int type, Category category) {
        this.type = type;
        this.category = category;
    }

    /**
     * Sets title and url together; name, stream, playlist, category and view remain null.
     */
    public ListItem(int type, String title, String url) {
        this.type = type;
        this.title = title;
        this.url = url;
    }

    public ListItem(int type, SourceStream playlist) {
        this.type = type;
        this.playlist = playlist;
    }

    public ListItem(int type, MediaStream stream) {
        this.type = type;
        this.stream = stream;
    }

    /**
     * This is the only constructor that sets view; an item built any other way returns null from
     * getView().
     */
    public ListItem(int type, MediaStream stream, View view) {
        this.type = type;
        this.stream = stream;
        this.view = view;
    }

    public MediaStream getStream() {
        return stream;
    }

    public SourceStream getPlaylist() {
        return playlist;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    public String getUrl() {
        return url;
    }

    public View getView() {
        return view;
    }

    /**
     * getCode, getValue and getMedia read the same fields as getType, getName and getStream. For
     * example, new ListItem(ListItem.ACTION_OPEN, stream) gives 7 from both getType() and
     * getCode(), the stream from getMedia(), and null from getValue().
     */
    public int getCode() {
        return type;
    }

    public String getValue() {
        return name;
    }

    public MediaStream getMedia() {
        return stream;
    }
}
