package com.velrevel.library.json;

import java.util.List;

/**
 * ffprobe's JSON output (-show_format -show_streams): the error ffprobe reports, the container
 * format and the streams.
 */
public class FFmpegProbeResult {

    public static class FFmpegFormat {
        public long size;
        // seconds
        public double duration;
    }

    public String error;
    public FFmpegFormat format;
    public List<FFmpegStream> streams;

    public boolean hasError() {
        return error != null;
    }

    public FFmpegFormat getFormat() {
        return format;
    }

    public List<FFmpegStream> getStreams() {
        return streams;
    }
}
