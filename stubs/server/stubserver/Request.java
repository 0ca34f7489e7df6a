// Stands in for the app's backend: one parsed HTTP request (query, urlencoded or multipart body,
// session user, path parts) as the replacement server's handlers see it.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Request {

    /** An answer other than 2xx: the status and the Chinese message shown to the user. */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A file part of a multipart body, already stored under the served files directory. */
    static class Upload {
        String filename; // the client's file name
        String name;     // the stored name, served as /files/<name>
        long size;
    }

    final String method;
    final String path;
    final Map<String, String> params = new LinkedHashMap<>();
    final Map<String, Upload> files = new LinkedHashMap<>();
    List<String> vars = new ArrayList<>(); // the {id} parts of the matched route
    String session;                        // the SESSION cookie's token
    State.User user;                       // its user, null without a session
    String setCookie;                      // a Set-Cookie header for the answer

    Request(String method, String path) {
        this.method = method;
        this.path = path;
    }

    String var(int i) {
        return vars.get(i);
    }

    String param(String key) {
        return params.get(key);
    }

    /** The trimmed param, or a 400 with the message when it is missing or empty. */
    String need(String key, String message) {
        String v = params.get(key);
        if (v == null || v.trim().isEmpty()) {
            throw new Fail(400, message);
        }
        return v.trim();
    }

    int intParam(String key, int def) {
        try {
            return Integer.parseInt(params.get(key).trim());
        } catch (Exception e) {
            return def;
        }
    }

    long longParam(String key, long def) {
        try {
            return Long.parseLong(params.get(key).trim());
        } catch (Exception e) {
            return def;
        }
    }

    State.User needUser() {
        if (user == null) {
            throw new Fail(401, "请先登录");
        }
        return user;
    }

    // ---- parsing ----

    void parseQuery(String query) {
        parseUrlencoded(query);
    }

    void parseUrlencoded(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Reads the body by its content type: urlencoded or multipart/form-data; others are ignored. */
    void parseBody(String contentType, InputStream in, State state) throws IOException {
        byte[] body = readAll(in);
        if (contentType == null || body.length == 0) {
            return;
        }
        String ct = contentType.toLowerCase();
        if (ct.startsWith("application/x-www-form-urlencoded")) {
            parseUrlencoded(new String(body, StandardCharsets.UTF_8));
        } else if (ct.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (m.find()) {
                parseMultipart(body, m.group(1).trim(), state);
            }
        }
    }

    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private void parseMultipart(byte[] body, String boundary, State state) throws IOException {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            pos += delim.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                break; // closing delimiter
            }
            int headStart = pos + 2; // skip CRLF
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (headEnd < 0) {
                break;
            }
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int start = headEnd + 4;
            int end = indexOf(body, next, start);
            if (end < 0) {
                break;
            }
            String disposition = "";
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    disposition = line.substring(line.indexOf(':') + 1);
                }
            }
            Matcher nm = NAME.matcher(disposition);
            if (nm.find()) {
                String name = nm.group(1);
                Matcher fm = FILENAME.matcher(disposition);
                if (fm.find()) {
                    Upload u = new Upload();
                    u.filename = fm.group(1);
                    u.name = state.newFileName(u.filename);
                    u.size = end - start;
                    Files.write(state.filesDir.resolve(u.name), java.util.Arrays.copyOfRange(body, start, end));
                    files.put(name, u);
                } else {
                    params.put(name, new String(body, start, end - start, StandardCharsets.UTF_8));
                }
            }
            pos = end + 2; // at the next "--boundary"
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
