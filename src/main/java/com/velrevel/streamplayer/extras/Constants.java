package com.velrevel.streamplayer.extras;

/**
 * Shared constant values.
 */
public class Constants {

    // The last "mini_download_state" a download or recording reports (StreamDownloader sends
    // ListItem.MODE_105 when it is done, also after a failed recording chain)
    public static final int DOWNLOAD_STATE_ENDED = ListItem.MODE_105;
}
