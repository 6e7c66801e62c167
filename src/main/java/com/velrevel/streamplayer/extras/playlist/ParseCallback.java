package com.velrevel.streamplayer.extras.playlist;

/**
 * Receives parse output, either as a single string or as an id paired with a name.
 */
public interface ParseCallback {

    void onResult(String result);

    void onResultPair(String id, String name);
}
