// Backend stand-in (replaces the platform's server, which can't be had): an HTTP server on JDK's
// com.sun.net.httpserver at 127.0.0.1:18833 (the app's base_url) answering the app's endpoints with
// the envelope {code, message, data}, computed from an in-memory State seeded from seed.json.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class BackendServer {
    public static final int PORT = 18833;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";

    public interface Handler {
        /** Returns the envelope's data (or a {@link Raw} body); throws {@link ApiError} for other codes. */
        Object handle(Request req) throws Exception;
    }

    /** A body sent as it is, outside the envelope (HTML pages, images). */
    public static class Raw {
        public final String contentType;
        public final byte[] bytes;

        public Raw(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private static final class Route {
        final Handler handler;
        final boolean open;

        Route(Handler handler, boolean open) {
            this.handler = handler;
            this.open = open;
        }
    }

    private static BackendServer instance;

    public static synchronized BackendServer get() {
        if (instance == null) instance = new BackendServer();
        return instance;
    }

    public final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Map<String, Route> routes = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile State state = State.load();
    /** The states before the resets, by the tokens of their sessions. */
    private final Map<String, State> earlier = new ConcurrentHashMap<>();
    private HttpServer server;
    /** The last request served (tests read its headers). */
    public volatile Request lastRequest;

    private BackendServer() {
        CoreEndpoints.register(this);
        LoginEndpoints.register(this);
        MainEndpoints.register(this);
        RiderEndpoints.register(this);
        OrderDetailEndpoints.register(this);
        AddressEndpoints.register(this);
        FundEndpoints.register(this);
        AccountEndpoints.register(this);
        SendEndpoints.register(this);
    }

    /** Paths match case-insensitively, with doubled slashes collapsed. */
    static String normalise(String path) {
        String p = path.replaceAll("/+", "/").toLowerCase(Locale.ROOT);
        if (p.startsWith("/")) p = p.substring(1);
        if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    /** A route that needs a valid token (answers State.TOKEN_INVALID otherwise). */
    public BackendServer on(String path, Handler handler) {
        routes.put(normalise(path), new Route(handler, false));
        return this;
    }

    /** A route open without login (login, captcha, SMS, agreements...). */
    public BackendServer open(String path, Handler handler) {
        routes.put(normalise(path), new Route(handler, true));
        return this;
    }

    /** The handler of a route (a batch endpoint serves each order through the single one). */
    Handler handler(String path) {
        return routes.get(normalise(path)).handler;
    }

    public State state() {
        return state;
    }

    /** Reseeds the state from seed.json (sessions, outbox and uploads go too). */
    public synchronized void reset() {
        for (String token : state.sessions.keySet()) earlier.put(token, state);
        state = State.load();
    }

    public synchronized void start() {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (IOException e) {
            throw new IllegalStateException("backend: port " + PORT + " unavailable", e);
        }
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::serve);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private void serve(HttpExchange ex) throws IOException {
        Object out;
        try {
            // a call made with a session of before a reset is still on its way: it is served from the state it was made in
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            State current = state;
            Request req = new Request(ex, auth == null ? current : earlier.getOrDefault(auth.replace("Bearer ", "").trim(), current));
            if (req.state == current) lastRequest = req;
            Route route = routes.get(req.path);
            if (route == null) throw new ApiError(404, "接口不存在: " + req.path);
            if (!route.open) req.account();
            Object data;
            synchronized (req.state) {
                data = route.handler.handle(req);
            }
            out = data instanceof Raw ? data : envelope(200, "success", data);
        } catch (ApiError e) {
            out = envelope(e.code, e.getMessage(), e.data);
        } catch (Exception e) {
            out = envelope(500, "服务器错误: " + e, null);
        }
        Raw raw = out instanceof Raw ? (Raw) out
                : new Raw("application/json; charset=utf-8", gson.toJson(out).getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", raw.contentType);
        ex.sendResponseHeaders(200, raw.bytes.length == 0 ? -1 : raw.bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(raw.bytes);
        }
    }

    private static Map<String, Object> envelope(int code, String message, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("message", message);
        m.put("data", data);
        return m;
    }
}
