// Stand-in for ijkplayer 0.8.x's tv.danmaku.ijk.media.player.IjkMediaPlayer (not served by Maven Central):
// the FFmpeg player's Java face. Its native decoder cannot load here, so it plays through
// android.media.MediaPlayer (see AbstractMediaPlayer); setOption values are accepted and kept by category,
// and start-on-prepared (on unless set to 0, as in ijk) starts playback once prepared.
package tv.danmaku.ijk.media.player;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

public final class IjkMediaPlayer extends AbstractMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final SparseArray<Map<String, String>> options = new SparseArray<>();

    public void setOption(int category, String name, String value) {
        Map<String, String> map = options.get(category);
        if (map == null) {
            map = new HashMap<>();
            options.put(category, map);
        }
        map.put(name, value);
    }

    public void setOption(int category, String name, long value) {
        setOption(category, name, String.valueOf(value));
    }

    @Override
    protected boolean startOnPrepared() {
        Map<String, String> player = options.get(OPT_CATEGORY_PLAYER);
        return player == null || !"0".equals(player.get("start-on-prepared"));
    }
}
