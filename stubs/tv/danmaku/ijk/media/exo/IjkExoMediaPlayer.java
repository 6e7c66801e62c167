// Stand-in for ijkplayer-exo 0.8.x's tv.danmaku.ijk.media.exo.IjkExoMediaPlayer (not served by Maven
// Central): the ExoPlayer-backed player; here it plays through android.media.MediaPlayer like the others
// (see AbstractMediaPlayer).
package tv.danmaku.ijk.media.exo;

import android.content.Context;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;

public class IjkExoMediaPlayer extends AbstractMediaPlayer {
    public IjkExoMediaPlayer(Context context) {
    }
}
