/*
 * Extends Android's MediaPlayerControl with session, media and state methods. StateListener is the
 * channel through which players report state codes and duration.
 */
package com.velrevel.streamplayer.player;

import android.widget.FrameLayout;
import android.widget.MediaController;

import com.velrevel.streamplayer.model.MediaStream;

public interface PlaybackController extends MediaController.MediaPlayerControl {
  void release();

  boolean isSessionConnected();

  void setLayout(FrameLayout frameLayout);

  int toggleAspectRatio();

  void reset();

  void play(MediaStream stream);

  void setMedia(MediaStream stream);

  void setSavedPosition(int position);

  void setState(int state);
	
	void savePosition();

  /**
   * Receives PlaybackStateCompat-style codes, plus the custom codes a player sets.
   */
  interface StateListener {
    void onStateChanged(int state);

    void onDurationChanged(long duration);
  }
}
