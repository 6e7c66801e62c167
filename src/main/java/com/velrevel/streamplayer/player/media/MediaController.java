package com.velrevel.streamplayer.player.media;

import android.support.v7.app.ActionBar;

/**
 * Playback controls shown over the video (AndroidMediaController), with the activity's action bar
 * shown and hidden together with them.
 */
public interface MediaController {

    void setEnabled(boolean enabled);

    void show();

    void show(int timeout);

    void hide();

    void setSupportActionBar(ActionBar actionBar);
}
