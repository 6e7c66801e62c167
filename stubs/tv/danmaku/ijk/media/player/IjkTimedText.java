// Stand-in for ijkplayer 0.8.x's tv.danmaku.ijk.media.player.IjkTimedText (not served by Maven Central):
// one subtitle text and where it is shown.
package tv.danmaku.ijk.media.player;

import android.graphics.Rect;

public final class IjkTimedText {
    private final Rect bounds;
    private final String text;

    public IjkTimedText(Rect bounds, String text) {
        this.bounds = bounds;
        this.text = text;
    }

    public Rect getBounds() {
        return bounds;
    }

    public String getText() {
        return text;
    }
}
