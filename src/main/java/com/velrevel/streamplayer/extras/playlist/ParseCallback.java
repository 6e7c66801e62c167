package com.velrevel.streamplayer.extras.playlist;

/**
 * Receives parse output, either as a single string or as a name paired with a MAC address.
 */
public interface ParseCallback {

    void onResult(String result);

    void onResultPair(String name, String macaddr);
}
