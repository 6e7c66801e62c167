package com.velrevel.streamplayer.extras;

/**
 * Keys of intent extras, bundles and fragment arguments, the empty-view tags of the lists and the
 * codes exchanged with the MediaToolBox plugin. Each value is distinct so a sender and its reader
 * meet on one key.
 */
public class IntentKeys {

    // Intent extras, bundle and session-extras keys
    public static final String streamIdKey = "stream_id";
    public static final String streamNameKey = "stream_name";
    public static final String streamUrlKey = "stream_url";
    public static final String streamLogoKey = "stream_logo";
    public static final String streamTypeKey = "stream_type";
    public static final String streamSubnameKey = "stream_subname";
    public static final String streamDurationKey = "stream_duration";
    public static final String recordParentIdKey = "record_parent_id";
    public static final String playlistIdKey = "playlist_id";
    public static final String categoryIdKey = "category_id";

    // Empty-view tags of the list screens (EmptyRecyclerView picks its texts by them)
    public static final String favoriteTab = "favorite_tab";
    public static final String allTab = "all_tab";
    public static final String radioTab = "radio_tab";
    public static final String playlistTab = "playlist_tab";
    public static final String categoryTab = "category_tab";

    // Ad unit ids of the interstitials (only loaded when the remote config turns ads on)
    public static final String interstitialAdUnitId = "";
    public static final String videoInterstitialAdUnitId = "";

    // MediaToolBox job types ("JOB_TYPE"): probe, record / copy, screenshot
    public static final int jobTypeProbe = 1;
    public static final int jobTypeRecord = 2;
    public static final int jobTypeScreenshot = 3;

    // MediaToolBox job states ("STATE"): started, progress, error, done
    public static final int jobStateStarted = 0;
    public static final int jobStateProgress = 1;
    public static final int jobStateError = 2;
    public static final int jobStateDone = 3;
}
