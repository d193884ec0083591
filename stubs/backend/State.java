// Backend stand-in (replaces the platform's server): the in-memory state, seeded from stubs/backend/seed.json.
// Each top-level array of the seed file is a table: a plain list of maps that endpoint files read and change.
package backend;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class State {
    /** Envelope code of a missing, unknown or expired token; the app's LogoutInterceptor acts on it. */
    public static final int TOKEN_INVALID = 401;

    public final Map<String, List<Map<String, Object>>> tables;
    public final List<Map<String, Object>> merchants, teams, stores, orders, riders, coupons, addresses,
            funds, agreements, areas;
    /** token -> merchant_id of the logged-in account. */
    public final Map<String, String> sessions = new LinkedHashMap<>();
    /** What the server "sent" to the outside (SMS gateway, image captcha). */
    public final Outbox outbox = new Outbox();
    /** Uploaded files by name, served back under uploads/. */
    public final Map<String, byte[]> uploads = new LinkedHashMap<>();

    private State(Map<String, List<Map<String, Object>>> tables) {
        this.tables = tables;
        merchants = table("merchants");
        teams = table("teams");
        stores = table("stores");
        orders = table("orders");
        riders = table("riders");
        coupons = table("coupons");
        addresses = table("addresses");
        funds = table("funds");
        agreements = table("agreements");
        areas = table("areas");
    }

    static State load() {
        File f = seedFile();
        try {
            String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            Map<String, List<Map<String, Object>>> t = new GsonBuilder()
                    .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
                    .fromJson(json, new TypeToken<LinkedHashMap<String, List<LinkedHashMap<String, Object>>>>() {}.getType());
            long now = now();
            for (List<Map<String, Object>> table : t.values()) {
                for (Map<String, Object> row : table) {
                    for (Map.Entry<String, Object> e : row.entrySet()) {
                        if (isTime(e.getKey()) && e.getValue() instanceof Number) {
                            long v = ((Number) e.getValue()).longValue();
                            if (v != 0 && Math.abs(v) < 100_000_000L) e.setValue(now + v);
                        }
                    }
                }
            }
            return new State(t);
        } catch (IOException e) {
            throw new IllegalStateException("backend: cannot read " + f, e);
        }
    }

    /** Seed times (fields *_time and pre_times) given as small numbers are seconds from the moment of loading. */
    private static boolean isTime(String field) {
        return field.endsWith("_time") || field.equals("pre_times");
    }

    /** System property backend.seed, else stubs/backend/seed.json in the working directory or a parent. */
    private static File seedFile() {
        String p = System.getProperty("backend.seed");
        if (p != null) return new File(p);
        File dir = new File("").getAbsoluteFile();
        while (dir != null) {
            File f = new File(dir, "stubs/backend/seed.json");
            if (f.isFile()) return f;
            dir = dir.getParentFile();
        }
        return new File("stubs/backend/seed.json");
    }

    /** A table by name (created empty when the seed has none). */
    public List<Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** First row whose field equals value (compared as strings), or null. */
    public static Map<String, Object> find(List<Map<String, Object>> table, String field, Object value) {
        for (Map<String, Object> row : table) {
            if (Objects.equals(str(row.get(field)), str(value))) return row;
        }
        return null;
    }

    public static List<Map<String, Object>> findAll(List<Map<String, Object>> table, String field, Object value) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : table) {
            if (Objects.equals(str(row.get(field)), str(value))) out.add(row);
        }
        return out;
    }

    /** A field as a string ("" for null; whole numbers without ".0"). */
    public static String str(Object v) {
        if (v == null) return "";
        if (v instanceof Double && ((Double) v) == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
        return String.valueOf(v);
    }

    /** One more than the largest numeric id in the field, as a string. */
    public static String nextId(List<Map<String, Object>> table, String field) {
        long max = 0;
        for (Map<String, Object> row : table) {
            try {
                max = Math.max(max, Long.parseLong(str(row.get(field))));
            } catch (NumberFormatException ignored) {
            }
        }
        return String.valueOf(max + 1);
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- accounts and sessions

    /** Starts a session for the account and returns its new token. */
    public String newToken(Map<String, Object> merchant) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, str(merchant.get("merchant_id")));
        return token;
    }

    public Map<String, Object> accountOf(String token) {
        String id = token == null ? null : sessions.get(token);
        return id == null ? null : find(merchants, "merchant_id", id);
    }

    /** The merchant as the app's model.Merchant reads it: the account row without its secrets, with its team. */
    public Map<String, Object> merchantView(Map<String, Object> m) {
        Map<String, Object> v = new LinkedHashMap<>(m);
        v.remove("password");
        v.remove("team_id");
        Map<String, Object> team = new LinkedHashMap<>(Objects.requireNonNull(find(teams, "team_id", m.get("team_id"))));
        v.put("team", team);
        return v;
    }

    /** The SMS codes and image captchas the server "sent", readable by tests and runs. */
    public static class Outbox {
        public final List<String[]> sms = new ArrayList<>();
        public final Map<String, String> captchas = new LinkedHashMap<>();

        public void sms(String tel, String code) {
            sms.add(new String[]{tel, code});
        }

        /** The last code sent to the number, or null. */
        public String lastSms(String tel) {
            for (int i = sms.size() - 1; i >= 0; i--) {
                if (sms.get(i)[0].equals(tel)) return sms.get(i)[1];
            }
            return null;
        }

        public void captcha(String vid, String code) {
            captchas.put(vid, code);
        }

        /** The code of the last captcha drawn, or null. */
        public String lastCaptcha() {
            String last = null;
            for (String c : captchas.values()) last = c;
            return last;
        }
    }
}
