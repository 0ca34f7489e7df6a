// Stands in for the app's backend: the replacement server the app talks to at base_url
// (http://127.0.0.1:8686). The JDK's HttpServer, Gson, state in memory (State), reference data from
// stubs/server/data.json; this file holds the start, the routing, the HTTP plumbing, the served
// files (with Range) and the Java API tests use.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    interface Handler {
        Object handle(Request r); // a Map answered as JSON, or a String answered as an HTML page
    }

    private static class Route {
        String method;
        String[] parts; // "*" matches one path segment
        Handler handler;
    }

    private static Backend running;

    public final int port;
    public final State state;
    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private Backend(int port) throws IOException {
        this.port = port;
        this.state = State.load("http://127.0.0.1:" + port);
        AccountApi.register(this, state);
        VideoApi.register(this, state);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.out.println("[stubserver] listening on " + state.baseUrl + ", files in " + state.filesDir);
    }

    /** Starts the server on the port, or returns the one already running in this JVM. */
    public static synchronized Backend start(int port) {
        if (running == null) {
            try {
                running = new Backend(port);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return running;
    }

    /** Starts on the port of base_url (src/main/res/values/config.xml), or args[0], and keeps running. */
    public static void main(String[] args) throws Exception {
        int port = 8686;
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        } else {
            Path config = Paths.get("src/main/res/values/config.xml");
            if (Files.exists(config)) {
                Matcher m = Pattern.compile("base_url\"[^>]*>\\s*https?://[^:<]+:(\\d+)")
                        .matcher(new String(Files.readAllBytes(config), StandardCharsets.UTF_8));
                if (m.find()) {
                    port = Integer.parseInt(m.group(1));
                }
            }
        }
        start(port);
        while (true) {
            Thread.sleep(Long.MAX_VALUE);
        }
    }

    // ---- Java API for tests ----

    /** The last code "sent" to a mobile or email (any purpose), or null. */
    public String lastCode(String mobileOrEmail) {
        synchronized (state) {
            for (State.Code c : State.newestFirst(state.outbox)) {
                if (c.target.equals(mobileOrEmail)) {
                    return c.code;
                }
            }
            return null;
        }
    }

    /** Adds to a user's balance with a flow, as the backend's payouts would. */
    public void credit(String userId, float amount, String content) {
        synchronized (state) {
            State.User u = state.users.get(userId);
            if (u == null) {
                throw new IllegalArgumentException("no user " + userId);
            }
            u.balance = State.money(u.balance + amount);
            state.flow(userId, amount, content);
        }
    }

    /**
     * Sets what GET /update answers. A code above 122 without a file gets a generated package file
     * served under /files/, so version.file is never null then.
     */
    public void setLatestVersion(int code, String name, String file, String intro, boolean force) {
        synchronized (state) {
            State.Version v = new State.Version();
            v.code = code;
            v.name = name;
            v.intro = intro;
            v.force = force;
            v.released = State.now();
            v.file = file;
            if (v.file == null && code > 122) {
                String stored = "enlu-" + code + ".apk";
                byte[] bytes = ("Enlu " + name + " (" + code + ")").getBytes(StandardCharsets.UTF_8);
                try {
                    Files.write(state.filesDir.resolve(stored), bytes);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                v.file = state.fileUrl(stored);
                v.length = bytes.length;
            }
            state.data.version = v;
        }
    }

    // ---- routing ----

    void route(String method, String pattern, Handler handler) {
        Route r = new Route();
        r.method = method;
        r.parts = pattern.substring(1).split("/");
        r.handler = handler;
        routes.add(r);
    }

    private Route match(Request req) {
        String[] parts = req.path.substring(1).split("/", -1);
        boolean pathKnown = false;
        for (Route r : routes) {
            if (r.parts.length != parts.length) {
                continue;
            }
            List<String> vars = new ArrayList<>();
            boolean ok = true;
            for (int i = 0; i < parts.length && ok; i++) {
                if (r.parts[i].equals("*")) {
                    ok = !parts[i].isEmpty();
                    vars.add(parts[i]);
                } else {
                    ok = r.parts[i].equals(parts[i]);
                }
            }
            if (!ok) {
                continue;
            }
            pathKnown = true;
            if (r.method.equals(req.method)) {
                req.vars = vars;
                return r;
            }
        }
        throw new Request.Fail(pathKnown ? 405 : 404, "接口不存在");
    }

    // ---- HTTP plumbing ----

    private void exchange(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase();
        String path = decodePath(ex.getRequestURI().getRawPath());
        try {
            if (path.startsWith("/files/") && (method.equals("GET") || method.equals("HEAD"))) {
                serveFile(ex, path.substring("/files/".length()), method.equals("HEAD"));
                return;
            }
            Request req = new Request(method, path);
            req.parseQuery(ex.getRequestURI().getRawQuery());
            req.parseBody(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody(), state);
            Object result;
            synchronized (state) {
                req.session = sessionToken(ex.getRequestHeaders());
                req.user = req.session == null ? null : state.user(state.sessions.get(req.session));
                result = match(req).handler.handle(req);
            }
            if (req.setCookie != null) {
                ex.getResponseHeaders().add("Set-Cookie", req.setCookie);
            }
            if (result instanceof String) {
                send(ex, 200, "text/html; charset=utf-8", ((String) result).getBytes(StandardCharsets.UTF_8));
            } else {
                sendJson(ex, 200, result);
            }
            System.out.println("[stubserver] " + method + " " + path + " -> 200");
        } catch (Request.Fail f) {
            System.out.println("[stubserver] " + method + " " + path + " -> " + f.status + " " + f.getMessage());
            sendJson(ex, f.status, State.obj("message", f.getMessage()));
        } catch (Throwable t) {
            t.printStackTrace();
            sendJson(ex, 500, State.obj("message", "服务器错误，请稍后再试"));
        } finally {
            ex.close();
        }
    }

    private static String decodePath(String raw) {
        try {
            return URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return raw;
        }
    }

    private static String sessionToken(Headers headers) {
        List<String> cookies = headers.get("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String line : cookies) {
            for (String part : line.split(";")) {
                String p = part.trim();
                if (p.startsWith("SESSION=")) {
                    return p.substring("SESSION=".length());
                }
            }
        }
        return null;
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** A stored file; a Range header gets 206 with Content-Range (the players seek that way). */
    private void serveFile(HttpExchange ex, String name, boolean head) throws IOException {
        Path file = state.filesDir.resolve(name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")
                || !Files.isRegularFile(file)) {
            sendJson(ex, 404, State.obj("message", "文件不存在"));
            return;
        }
        long total = Files.size(file);
        long start = 0, end = total - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                start = Math.max(0, total - Long.parseLong(m.group(2)));
            } else {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) {
                    end = Math.min(end, Long.parseLong(m.group(2)));
                }
            }
            if (start >= total || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                sendJson(ex, 416, State.obj("message", "请求范围无效"));
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        long length = end - start + 1;
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", contentType(name));
        h.set("Accept-Ranges", "bytes");
        if (head || length <= 0) {
            h.set("Content-Length", String.valueOf(Math.max(length, 0)));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, length);
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r");
             OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[64 * 1024];
            long left = length;
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                left -= n;
            }
        } catch (IOException e) {
            // the player closed the connection while seeking
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".3gp")) return "video/3gpp";
        if (n.endsWith(".webm")) return "video/webm";
        if (n.endsWith(".mov")) return "video/quicktime";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }
}
