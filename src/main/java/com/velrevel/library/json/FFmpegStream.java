package com.velrevel.library.json;

/**
 * One entry of ffprobe's "streams" array (the fields the app reads).
 */
public class FFmpegStream {

    public enum CodecType {
        VIDEO, AUDIO, SUBTITLE, DATA, ATTACHMENT
    }

    public String codec_name;
    public CodecType codec_type;
}
