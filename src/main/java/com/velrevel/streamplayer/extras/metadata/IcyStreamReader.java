package com.velrevel.streamplayer.extras.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads one ICY metadata block of a stream: asks for it with "Icy-MetaData: 1", skips the
 * icy-metaint bytes of audio before it and parses its key='value'; fields (StreamTitle, ...).
 */
public class IcyStreamReader {

    private static final Pattern FIELD = Pattern.compile("(\\w+)='(.*?)';");

    private URL url;
    private final Map<String, String> fields = new HashMap<>();

    public void setUrl(URL url) {
        this.url = url;
    }

    public void refreshMeta() throws IOException {
        fields.clear();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Icy-MetaData", "1");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            if (metaInt <= 0) {
                return;
            }
            InputStream in = connection.getInputStream();
            readFully(in, new byte[metaInt]);
            int length = in.read() * 16;
            if (length <= 0) {
                return;
            }
            byte[] block = new byte[length];
            readFully(in, block);
            Matcher m = FIELD.matcher(new String(block, "UTF-8").trim());
            while (m.find()) {
                fields.put(m.group(1), m.group(2));
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void readFully(InputStream in, byte[] buffer) throws IOException {
        int done = 0;
        while (done < buffer.length) {
            int n = in.read(buffer, done, buffer.length - done);
            if (n < 0) {
                throw new IOException("stream ended inside the metadata");
            }
            done += n;
        }
    }

    /**
     * The JSON metadata some streams send in a field of the block (URL-encoded, still encoded
     * here), or "" when the block has none.
     */
    public String getMetadata() {
        for (String value : fields.values()) {
            try {
                if (URLDecoder.decode(value, "UTF-8").trim().startsWith("{")) {
                    return value;
                }
            } catch (IllegalArgumentException | IOException ignored) {
                // not URL-encoded text, so not the JSON field
            }
        }
        return "";
    }

    // The StreamTitle field, or "" when the block has none
    public String getStreamTitle() {
        String title = fields.get("StreamTitle");
        return title != null ? title : "";
    }
}
