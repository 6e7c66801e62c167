// Stand-in for the Cast SDK's com.google.android.gms.cast.MediaStatus (not served by Maven Central;
// a Google service not rebuilt here): the player-state and idle-reason codes RemoteMediaClient
// reports (the app compares them as the numbers 1-4).
package com.google.android.gms.cast;

public class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;

    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_CANCELED = 2;
}
