/*
 * Splits an RTMP address followed by key=value options, separated by spaces or plus signs, into
 * the stream URL and the app, playpath, swfurl and pageurl values. parse appends a space, then
 * runs one regex per field over that same string and stores the results in a fresh RtmpParams,
 * which is also kept in the info field.
 */
package com.velrevel.streamplayer.extras.parse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RtmpParser {

    Pattern streamUrlPattern = Pattern.compile("^(.*?)[ +]");
    Pattern appPattern = Pattern.compile(".*?app=(.*?)[ +]", Pattern.CASE_INSENSITIVE);
    /**
     * A value ends at its first space or plus, so a value containing either one is cut short
     * there.
     */
    Pattern playPathPattern = Pattern.compile(".*?playpath=(.*?)[ +]", Pattern.CASE_INSENSITIVE);
    Pattern swfUrlPattern = Pattern.compile(".*?swfurl=(.*?)[ +]", Pattern.CASE_INSENSITIVE);
    Pattern pageUrlPattern = Pattern.compile(".*?pageurl=(.*?)[ +]", Pattern.CASE_INSENSITIVE);

    private RtmpParams info;

    public static class RtmpParams {
        public String url;
        public String app;
        public String playPath;
        public String swfUrl;
        public String pageUrl;
    }

    public boolean hasRtmpParams(String rawUrl) {
        // The check is case-sensitive and looks only for playpath, swfurl and pageurl, not app.
        return rawUrl.contains("playpath")
                || rawUrl.contains("swfurl")
                || rawUrl.contains("pageurl");
    }

    public RtmpParams parse(String rawUrl) {

        rawUrl += " ";

        info = new RtmpParams();
        info.url = extractStreamUrl(rawUrl);
        info.app = extractApp(rawUrl);
        info.playPath = extractPlayPath(rawUrl);
        info.swfUrl = extractSwfUrl(rawUrl);
        info.pageUrl = extractPageUrl(rawUrl);

        return info;

    }

    private String extractStreamUrl(String rawUrl) {

        String streamUrl = "";
        Matcher matcher = streamUrlPattern.matcher(rawUrl);

        while (matcher.find()) {
            streamUrl = matcher.group(1).trim();
        }

        if (streamUrl.contains("rtmp-raw")) {
            streamUrl = streamUrl.split("=")[1];
        }

        return streamUrl;
    }

    private String extractApp(String rawUrl) {

        String app = "";
        Matcher matcher = appPattern.matcher(rawUrl);

        // Options match in any letter case, and when a key repeats the last value wins; a missing
        // key leaves the field empty.
        while (matcher.find()) {
            app = matcher.group(1).trim();
        }

        return app;
    }

    private String extractPlayPath(String rawUrl) {

        String playPath = "";
        Matcher matcher = playPathPattern.matcher(rawUrl);

        while (matcher.find()) {
            playPath = matcher.group(1).trim();
        }

        return playPath;
    }

    private String extractSwfUrl(String rawUrl) {

        String swfUrl = "";
        Matcher matcher = swfUrlPattern.matcher(rawUrl);

        while (matcher.find()) {
            swfUrl = matcher.group(1).trim();
        }

        return swfUrl;
    }

    private String extractPageUrl(String rawUrl) {

        String pageUrl = "";
        Matcher matcher = pageUrlPattern.matcher(rawUrl);

        while (matcher.find()) {
            pageUrl = matcher.group(1).trim();
        }

        return pageUrl;
    }
}
