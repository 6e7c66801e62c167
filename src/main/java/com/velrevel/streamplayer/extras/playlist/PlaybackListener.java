/*
 * Progress callbacks from PlaylistLoader: started, finished with a new-entry count, failed.
 */
package com.velrevel.streamplayer.extras.playlist;

/**
 * Playlist related events
 */
public interface PlaybackListener {
    void onLoading();
    void onLoaded(int count);
    void onError();
}
