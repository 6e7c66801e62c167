package com.velrevel.streamplayer.extras;

import com.alibaba.fastjson.JSON;
import com.velrevel.library.json.FFmpegProbeResult;
import com.velrevel.library.json.FFmpegStream;
import com.velrevel.streamplayer.extras.json.StreamInfo;
import com.velrevel.streamplayer.extras.json.YtdlMediaFormat;
import com.velrevel.streamplayer.extras.json.YtdlMediaInfo;
import com.velrevel.streamplayer.model.MediaStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Reads the JSON the extractor and the MediaToolBox plugin answer with.
 */
public class StreamParser {

    /**
     * An extraction result as StreamInfo(title, thumbnail, playable url, allow_cached). The url is
     * that of the format the stream was saved with (its realUrl holds the format id), else of the
     * primary format, else the result's own url or its first format's. Unreadable JSON gives a
     * StreamInfo whose url is null.
     */
    public static StreamInfo parseStreamInfo(String json, MediaStream stream) {
        YtdlMediaInfo info;
        try {
            info = JSON.parseObject(json, YtdlMediaInfo.class);
        } catch (RuntimeException e) {
            info = null;
        }
        if (info == null) {
            return new StreamInfo(null, null, null, false);
        }
        String formatId = stream != null ? stream.getRealUrl() : null;
        YtdlMediaFormat chosen = null;
        for (YtdlMediaFormat format : info.getFormats()) {
            if (formatId != null && formatId.equals(format.getFormat_id())) {
                chosen = format;
                break;
            }
            if (chosen == null && format.isPrimary()) {
                chosen = format;
            }
        }
        if (chosen == null && info.getUrl() == null && !info.getFormats().isEmpty()) {
            chosen = info.getFormats().get(0);
        }
        if (chosen != null) {
            return new StreamInfo(info.getTitle(), info.getThumbnail(), chosen.getUrl(), chosen.isAllow_cached());
        }
        return new StreamInfo(info.getTitle(), info.getThumbnail(), info.getUrl(), info.isAllow_cached());
    }

    /**
     * ffprobe's JSON output (-print_format json -show_format -show_streams), or null when it
     * cannot be read.
     */
    public static FFmpegProbeResult parseProbeResult(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(json);
            FFmpegProbeResult result = new FFmpegProbeResult();
            JSONObject error = root.optJSONObject("error");
            if (error != null) {
                result.error = error.optString("string", "error " + error.optInt("code"));
            }
            JSONObject format = root.optJSONObject("format");
            if (format != null) {
                result.format = new FFmpegProbeResult.FFmpegFormat();
                // ffprobe writes these numbers as strings
                result.format.size = format.optLong("size");
                result.format.duration = format.optDouble("duration", 0);
            }
            JSONArray streams = root.optJSONArray("streams");
            if (streams != null) {
                result.streams = new ArrayList<>();
                for (int i = 0; i < streams.length(); i++) {
                    JSONObject s = streams.getJSONObject(i);
                    FFmpegStream stream = new FFmpegStream();
                    stream.codec_name = s.optString("codec_name", null);
                    try {
                        stream.codec_type = FFmpegStream.CodecType.valueOf(s.optString("codec_type").toUpperCase(Locale.US));
                    } catch (IllegalArgumentException e) {
                        stream.codec_type = null;
                    }
                    result.streams.add(stream);
                }
            }
            return result;
        } catch (JSONException e) {
            return null;
        }
    }
}
