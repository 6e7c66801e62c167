package com.velrevel.streamplayer.extras;

/**
 * Shared constant values.
 */
public class Constants {

    // The last "mini_download_state" a download or recording reports when it is done
    // (StreamDownloader sends ListItem.MODE_106 instead when it failed)
    public static final int DOWNLOAD_STATE_ENDED = ListItem.MODE_105;
}
