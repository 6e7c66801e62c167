// Stand-in for ijkplayer 0.8.x's tv.danmaku.ijk.media.player.misc.IMediaDataSource (not served by Maven
// Central): random-access media bytes supplied by the app.
package tv.danmaku.ijk.media.player.misc;

import java.io.IOException;

public interface IMediaDataSource {
    int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

    long getSize() throws IOException;

    void close() throws IOException;
}
