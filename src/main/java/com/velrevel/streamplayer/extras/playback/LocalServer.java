/*
 * Serves one chosen file over HTTP from the device's Wi-Fi IPv4 address on port 19015, using an
 * embedded NanoHTTPD server. The constructor resolves the address and creates the server, start
 * and stop control its listener, and buildFileUrl records the file to share and returns the URL a
 * client should fetch. Each request is checked against that file's name and then resolved inside
 * the file's parent folder, with byte-range requests answered as partial content. buildFileUrl has
 * to run before the first request arrives, because serve builds a File from the recorded path.
 */
package com.velrevel.streamplayer.extras.playback;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.velrevel.streamplayer.MyApp;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.StringTokenizer;

public class LocalServer {
    private String localAddress;
    private int port;
    private FileServer server;
    /**
     * Absolute path of the shared file, set by buildFileUrl and read on every request.
     */
    private String servedFile;

    private class FileServer extends NanoHTTPD {
        public FileServer(String host, int port) {
            super(host, port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            // The base implementation's return value is discarded; only the checks below decide
            // the answer.
            super.serve(session);
            Properties properties = new Properties();
            // NanoHTTPD keeps header names in lower case, which is why serveFile looks up range
            // rather than Range.
            properties.putAll(session.getHeaders());
            File file = new File(LocalServer.this.servedFile);
            // Only the shared file itself is served, never its folder or the other files in it
            if (!session.getUri().equals("/" + file.getName())) {
                return newTextResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
            }
            // The parent folder becomes the document root, so the request path /name resolves back
            // to the shared file.
            return serveFile(session.getUri(), properties, new File(file.getAbsoluteFile().getParent()), true);
        }

        public Response serveFile(String uri, Properties headers, File homeDir, boolean allowDirectoryListing) {
            // A null response means no check has decided the answer yet; each later step runs only
            // while it is still null, so the first step to set it wins.
            Response response = null;
            if (!homeDir.isDirectory()) {
                response = newTextResponse(Response.Status.INTERNAL_ERROR, "text/plain",
                        "INTERNAL ERRROR: serveFile(): given homeDir is not a directory.");
            }
            if (response == null) {
                // Backslashes become forward slashes and any query string is dropped, so
                // /clip.mkv?t=5 becomes /clip.mkv.
                String path = uri.trim().replace(File.separatorChar, '/');
                if (path.indexOf('?') >= 0) {
                    path = path.substring(0, path.indexOf('?'));
                }
                // Rejects paths that begin or end with .. or contain ../ anywhere; the later steps
                // are skipped because the response is already set.
                if (!path.startsWith("..") && !path.endsWith("..") && path.indexOf("../") < 0) {
                    uri = path;
                } else {
                    response = newTextResponse(Response.Status.FORBIDDEN, "text/plain",
                            "FORBIDDEN: Won't serve ../ for security reasons.");
                    uri = path;
                }
            }
            File file = new File(homeDir, uri);
            // Comparing canonical paths is a second guard that catches any path still resolving
            // outside the root.
            if (response == null && !isInsideDirectory(homeDir, file)) {
                response = newTextResponse(Response.Status.FORBIDDEN, "text/plain",
                        "FORBIDDEN: Won't serve ../ for security reasons.");
            }
            if (response == null && !file.exists()) {
                response = newTextResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
            }
            if (response == null && file.isDirectory()) {
                // A folder requested without a trailing slash is redirected to the slashed form,
                // so relative links in its listing resolve under it.
                if (!uri.endsWith("/")) {
                    uri = uri + "/";
                    response = newTextResponse(Response.Status.REDIRECT, "text/html",
                            "<html><body>Redirected: <a href=\"" + uri + "\">" + uri + "</a></body></html>");
                    response.addHeader("Location", uri);
                }
                if (response == null) {
                    if (new File(file, "index.html").exists()) {
                        // uri already ends with a slash, so this yields a doubled separator, which
                        // java.io.File collapses.
                        file = new File(homeDir, uri + "/index.html");
                    } else if (new File(file, "index.htm").exists()) {
                        file = new File(homeDir, uri + "/index.htm");
                    } else if (allowDirectoryListing && file.canRead()) {
                        String[] names = file.list();
                        String html = "<html><body><h1>Directory " + uri + "</h1><br/>";
                        // The root /, of length 1, gets no parent link.
                        if (uri.length() > 1) {
                            // Link to the parent directory
                            String withoutSlash = uri.substring(0, uri.length() - 1);
                            // For /a/b/ the trimmed form is /a/b, its last slash is at index 2,
                            // and the link points to /a/.
                            int lastSlash = withoutSlash.lastIndexOf('/');
                            if (lastSlash >= 0 && lastSlash < withoutSlash.length()) {
                                html = html + "<b><a href=\"" + uri.substring(0, lastSlash + 1) + "\">..</a></b><br/>";
                            }
                        }
                        if (names != null) {
                            for (int i = 0; i < names.length; i++) {
                                File entry = new File(file, names[i]);
                                boolean directory = entry.isDirectory();
                                if (directory) {
                                    html = html + "<b>";
                                    // Folder names get a trailing slash so their links land on the
                                    // slashed form and skip the redirect.
                                    names[i] = names[i] + "/";
                                }
                                // line carries the whole page built so far, and html is reassigned
                                // from it after each entry.
                                String line = html + "<a href=\"" + encodeUri(uri + names[i]) + "\">" + names[i] + "</a>";
                                if (entry.isFile()) {
                                    long length = entry.length();
                                    String sizePrefix = line + " &nbsp;<font size=2>(";
                                    // Sizes use integer arithmetic: 1536 bytes gives 1 and
                                    // 512/10%100 = 51, shown as 1.51 KB, and 2621440 bytes gives 2
                                    // and 524288/10%100 = 28, shown as 2.28 MB.
                                    line = (length < 1024L ? sizePrefix + length + " bytes"
                                            : length < 1048576L
                                            ? sizePrefix + length / 1024L + "." + length % 1024L / 10L % 100L + " KB"
                                            : sizePrefix + length / 1048576L + "." + length % 1048576L / 10L % 100L + " MB")
                                            + ")</font>";
                                }
                                html = line + "<br/>";
                                if (directory) {
                                    html = html + "</b>";
                                }
                            }
                        }
                        String page = html + "</body></html>";
                        response = newTextResponse(Response.Status.OK, "text/html", page);
                    } else {
                        response = newTextResponse(Response.Status.FORBIDDEN, "text/plain",
                                "FORBIDDEN: No directory listing.");
                    }
                }
            }
            if (response == null) {
                try {
                    file.getCanonicalPath().lastIndexOf('.');
                    // The MIME type comes from NanoHTTPD's lookup by file extension.
                    String mimeType = getMimeTypeForFile(file.getCanonicalPath());
                    long start = 0L;
                    long end = -1L;
                    String range = headers.getProperty("range");
                    // Only the bytes= unit is parsed; a range header in any other unit leaves
                    // range non-null with start 0, so it is still answered as partial content from
                    // the first byte.
                    if (range != null && range.startsWith("bytes=")) {
                        range = range.substring("bytes=".length());
                        int minus = range.indexOf('-');
                        // The dash has to be past index 0, so a suffix form such as bytes=-500
                        // keeps start 0 and end -1.
                        if (minus > 0) {
                            try {
                                start = Long.parseLong(range.substring(0, minus));
                                // For bytes=100- the start parses but the empty end throws,
                                // leaving start 100 and end -1.
                                end = Long.parseLong(range.substring(minus + 1));
                            } catch (NumberFormatException e) {
                                // An open or malformed range keeps the defaults
                            }
                        }
                    } else {
                        start = 0L;
                    }
                    long fileLength = file.length();
                    if (range != null && start >= 0L) {
                        // A start at or beyond the end of the file gets a 416 response whose
                        // Content-Range is bytes 0-0 with the real length.
                        if (start >= fileLength) {
                            response = newTextResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                            response.addHeader("Content-Range", "bytes 0-0/" + fileLength);
                        } else {
                            // An open end runs to the last byte, so bytes=100- on a 1000-byte file
                            // becomes 100-999, a length of 900.
                            if (end < 0L) {
                                end = fileLength - 1L;
                            }
                            long newLength = end - start + 1L;
                            // An end before the start would give a negative count, so the count is
                            // floored at zero.
                            if (newLength < 0L) {
                                newLength = 0L;
                            }
                            final long dataLength = newLength;
                            FileInputStream stream = new FileInputStream(file) {
                                @Override
                                public int available() {
                                    // available() reports the requested range length instead of
                                    // the bytes left in the file.
                                    return (int) dataLength;
                                }
                            };
                            // Positions the stream at the first requested byte before it is handed
                            // to the response.
                            stream.skip(start);
                            response = newStreamResponse(Response.Status.PARTIAL_CONTENT, mimeType, stream, fileLength);
                            response.addHeader("Content-Length", "" + newLength);
                            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + fileLength);
                        }
                    } else {
                        // Without a range header the whole file is sent with status 200.
                        response = newStreamResponse(Response.Status.OK, mimeType, new FileInputStream(file), fileLength);
                        response.addHeader("Content-Length", "" + fileLength);
                    }
                } catch (IOException e) {
                    // Any I/O failure while resolving or opening the file is reported as 403
                    // rather than 500.
                    response = newTextResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: Reading file failed.");
                }
            }
            response.addHeader("Accept-Ranges", "bytes");
            return response;
        }

        private boolean isInsideDirectory(File dir, File file) {
            try {
                String base = dir.getCanonicalPath();
                String target = file.getCanonicalPath();
                // The separator is appended so that a sibling such as /data/movies2 does not pass
                // as inside /data/movies.
                String prefix = base.endsWith(File.separator) ? base : base + File.separator;
                return target.equals(base) || target.startsWith(prefix);
            } catch (IOException e) {
                // A path that cannot be made canonical counts as outside, which serveFile turns
                // into 403.
                return false;
            }
        }

        /**
         * Both response helpers add the same two headers: Accept-Ranges advertises byte-range
         * support, and Access-Control-Allow-Origin * lets pages from any origin read the body.
         */
        private Response newStreamResponse(Response.Status status, String mimeType, InputStream inputStream, long length) {
            Response response = newFixedLengthResponse((Response.IStatus) status, mimeType, inputStream, length);
            response.addHeader("Accept-Ranges", "bytes");
            response.addHeader("Access-Control-Allow-Origin", "*");
            return response;
        }

        private Response newTextResponse(Response.Status status, String mimeType, String text) {
            Response response = newFixedLengthResponse((Response.IStatus) status, mimeType, text);
            response.addHeader("Accept-Ranges", "bytes");
            response.addHeader("Access-Control-Allow-Origin", "*");
            return response;
        }

        protected String encodeUri(String uri) {
            String encoded = "";
            // Slashes and spaces come back as their own tokens because returnDelims is true, and
            // spaces become %20 instead of URLEncoder's +, so /My Movies/a&b.mkv becomes
            // /My%20Movies/a%26b.mkv.
            StringTokenizer stringTokenizer = new StringTokenizer(uri, "/ ", true);
            while (stringTokenizer.hasMoreTokens()) {
                String nextToken = stringTokenizer.nextToken();
                if (nextToken.equals("/")) {
                    encoded = encoded + "/";
                } else if (nextToken.equals(" ")) {
                    encoded = encoded + "%20";
                } else {
                    encoded = encoded + URLEncoder.encode(nextToken);
                }
            }
            return encoded;
        }
    }

    public LocalServer(Context context) {
        // The port is fixed, and buildFileUrl puts it in every URL it returns.
        this.port = 19015;
        createServer(this.port);
    }

    private void createServer(int port) {
        this.localAddress = getLocalIpAddress();
        MyApp.logWithSource(this, "Local wifi address == " + this.localAddress);
        // The server is created only once; a later call keeps the existing instance.
        if (this.localAddress != null && this.server == null) {
            this.server = new FileServer(this.localAddress, port);
        }
    }

    public String getLocalIpAddress() {
        int ipAddress = ((WifiManager) MyApp.getInstance().getApplicationContext().getSystemService("wifi")).getConnectionInfo().getIpAddress();
        // WifiInfo gives the IPv4 address with the first octet in the low byte, so the bytes are
        // printed lowest first and 0x0A01A8C0 becomes 192.168.1.10. Without a Wi-Fi address the
        // value is 0, which formats as 0.0.0.0.
        this.localAddress = String.format("%d.%d.%d.%d", new Object[]{Integer.valueOf(ipAddress & 255), Integer.valueOf((ipAddress >> 8) & 255), Integer.valueOf((ipAddress >> 16) & 255), Integer.valueOf((ipAddress >> 24) & 255)});
        return this.localAddress;
    }

    public boolean start() {
        boolean started = false;
        if (this.server != null) {
            try {
                // A server that is already running counts as started, so repeated calls return
                // true without binding again.
                if (!this.server.isAlive()) {
                    this.server.start();
                }
                started = true;
            } catch (BindException e) {
                MyApp.logWithSource(this, "BInd error " + e);
            } catch (IOException e) {
                MyApp.logWithSource(this, "Webserver error " + e);
            }
        }
        return started;
    }

    public void stop() {
        if (this.server != null && this.server.isAlive()) {
            this.server.stop();
        }
    }

    public boolean fileExists(String path) {
        MyApp.logWithSource(this, "file url " + path);
        return new File(path).exists();
    }

    public String buildFileUrl(String path) {
        this.servedFile = path;
        File file = new File(path);
        String url = String.format("http://%s:%s/%s", new Object[]{this.localAddress, Integer.valueOf(this.port), file.getName()});
        MyApp.logWithSource(this, "Local web server url " + url);
        return url;
    }
}
