/*
 * Splits a stream URL that carries extra HTTP headers, written after the address as
 * http-name="value" pairs, into the plain address and a header map.
 */
package com.velrevel.streamplayer.extras.parse;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HeaderParser {

    Pattern firstTokenPattern = Pattern.compile("^(.*?)[ +]");
    Pattern httpAttrPattern = Pattern.compile(".*?http-(.*?)=[\"'](.*?)[\"']", Pattern.CASE_INSENSITIVE);

    public boolean isHttpHeaderUrl(String streamUrl) {

        if (streamUrl == null) {
            return false;
        }

        // Both conditions must hold: an http or https scheme and at least one http- marker
        // somewhere in the string.
        return (streamUrl.startsWith("http://") || streamUrl.startsWith("https://"))
                && streamUrl.contains("http-");
    }

    public String extractFirstToken(String httpHeaderUrl) {

        String firstToken = "";
        Matcher matcher = firstTokenPattern.matcher(httpHeaderUrl + " ");
        while (matcher.find()) {
            firstToken = matcher.group(1).trim();
        }

        return firstToken;
    }

    public Map<String, String> parseHeaders(String httpHeaderUrl) {

        Map<String, String> headerMap = new HashMap<>();

        Matcher matcher = httpAttrPattern.matcher(httpHeaderUrl);
        while (matcher.find()) {
            // Keys are the text between http- and the equals sign, and values get a leading space;
            // the example above maps referer to " r". A repeated key keeps its last value, and the
            // quotes may be single or double.
            headerMap.put(matcher.group(1).trim(), " " + matcher.group(2).trim());
        }

        return headerMap;
    }
}
