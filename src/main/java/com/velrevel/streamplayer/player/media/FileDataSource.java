package com.velrevel.streamplayer.player.media;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

/**
 * A local file as the player's data source.
 */
public class FileDataSource implements IMediaDataSource {

    private final RandomAccessFile file;

    public FileDataSource(File file) throws IOException {
        this.file = new RandomAccessFile(file, "r");
    }

    // Up to size bytes from position; -1 at the end of the file
    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if (size == 0) {
            return 0;
        }
        if (position >= file.length()) {
            return -1;
        }
        file.seek(position);
        return file.read(buffer, offset, size);
    }

    @Override
    public long getSize() throws IOException {
        return file.length();
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
