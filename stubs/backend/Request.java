// Backend stand-in (replaces the platform's server): one request with its merged parameters, headers and account.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Request {
    public final String method;
    /** Normalised path: lower case, no leading/trailing or doubled slashes. */
    public final String path;
    /** Query string, form body and top-level JSON body fields, merged (body wins). */
    public final Map<String, String> params = new LinkedHashMap<>();
    public final byte[] body;
    public final State state;
    private final HttpExchange exchange;

    Request(HttpExchange exchange, State state) throws IOException {
        this.exchange = exchange;
        this.state = state;
        this.method = exchange.getRequestMethod();
        this.path = BackendServer.normalise(exchange.getRequestURI().getPath());
        this.body = readAll(exchange.getRequestBody());
        parseForm(exchange.getRequestURI().getRawQuery());
        String type = header("Content-Type");
        String text = new String(body, StandardCharsets.UTF_8);
        if (type.contains("json")) {
            JsonElement json = JsonParser.parseString(text.isEmpty() ? "{}" : text);
            if (json.isJsonObject()) {
                JsonObject o = json.getAsJsonObject();
                for (String k : o.keySet()) {
                    JsonElement v = o.get(k);
                    params.put(k, v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            }
        } else if (type.contains("x-www-form-urlencoded") || (type.isEmpty() && text.contains("="))) {
            parseForm(text);
        }
    }

    private void parseForm(String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = decode(i < 0 ? pair : pair.substring(0, i));
            params.put(k, i < 0 ? "" : decode(pair.substring(i + 1)));
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** First value of a header, "" when absent. */
    public String header(String name) {
        List<String> v = exchange.getRequestHeaders().get(name);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    /** A parameter, "" when absent. */
    public String param(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    /** A parameter that must be given: code 400 with the message otherwise. */
    public String require(String name, String message) {
        String v = param(name).trim();
        if (v.isEmpty()) throw new ApiError(400, message);
        return v;
    }

    public String token() {
        String auth = header("Authorization");
        return auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
    }

    /** The account of the request's token, or null. */
    public Map<String, Object> accountOrNull() {
        return state.accountOf(token());
    }

    /** The account of the request's token; the token-invalid answer otherwise. */
    public Map<String, Object> account() {
        Map<String, Object> a = accountOrNull();
        if (a == null) throw new ApiError(State.TOKEN_INVALID, "登录已失效，请重新登录");
        return a;
    }
}
