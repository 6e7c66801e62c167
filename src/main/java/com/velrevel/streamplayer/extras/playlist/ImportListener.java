package com.velrevel.streamplayer.extras.playlist;

/**
 * Callbacks for an import run: one start signal, then the number of playlists that will be
 * imported.
 */
public interface ImportListener {
    /**
     * Notify import started
     */
    void onStart();

    /**
     * Notify playlist count to import
     * @param count int
     */
    void onCount(int count);
}
