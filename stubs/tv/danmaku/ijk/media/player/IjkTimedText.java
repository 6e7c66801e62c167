// Stand-in for ijkplayer 0.8.x's tv.danmaku.ijk.media.player.IjkTimedText (not served by Maven Central):
// one subtitle text, the type of the app's timed-text listener.
package tv.danmaku.ijk.media.player;

public final class IjkTimedText {
}
