// Stand-in for the map SDKs' search servers (AMap and Baidu POI search, input tips): the places of
// stubs/places/places.json (or the file in system property places.file), searched by keyword, city
// and distance, answered on the main thread as the SDKs answer.
package places;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Places {
    private Places() {}

    public static final class Place {
        public final String name, address, district, city, type;
        public final double lat, lng;
        /** Metres from the search's centre (0 without one). */
        public double distance;

        Place(JSONObject o) {
            name = o.optString("name");
            address = o.optString("address");
            district = o.optString("district");
            city = o.optString("city");
            type = o.optString("type");
            lat = o.optDouble("lat");
            lng = o.optDouble("lng");
        }
    }

    private static List<JSONObject> all;

    private static synchronized List<JSONObject> all() {
        if (all == null) {
            all = new ArrayList<>();
            try {
                JSONArray a = new JSONArray(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
                for (int i = 0; i < a.length(); i++) all.add(a.getJSONObject(i));
            } catch (Exception e) {
                throw new IllegalStateException("places: cannot read " + file(), e);
            }
        }
        return all;
    }

    private static File file() {
        String p = System.getProperty("places.file");
        if (p != null) return new File(p);
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, "stubs/places/places.json");
            if (f.isFile()) return f;
        }
        return new File("stubs/places/places.json");
    }

    /**
     * Places of the city (any city when empty) whose name, address, district or type holds the keyword
     * (any of several separated by '$'; all when empty). With a centre, nearest first, and only those
     * within radius metres when radius > 0. At most limit places.
     */
    public static List<Place> search(String keyword, String city, Double lat, Double lng, int radius, int limit) {
        List<Place> out = new ArrayList<>();
        for (JSONObject o : all()) {
            Place p = new Place(o);
            if (city != null && !city.isEmpty() && !p.city.startsWith(city)) continue;
            if (!matches(p, keyword)) continue;
            if (lat != null && lng != null) {
                p.distance = distance(lat, lng, p.lat, p.lng);
                if (radius > 0 && p.distance > radius) continue;
            }
            out.add(p);
        }
        if (lat != null && lng != null) out.sort(Comparator.comparingDouble(p -> p.distance));
        return out.size() > limit ? new ArrayList<>(out.subList(0, limit)) : out;
    }

    private static boolean matches(Place p, String keyword) {
        if (keyword == null || keyword.trim().isEmpty()) return true;
        for (String k : keyword.split("\\$")) {
            k = k.trim();
            if (!k.isEmpty() && (p.name.contains(k) || p.address.contains(k) || p.district.contains(k) || p.type.contains(k))) {
                return true;
            }
        }
        return false;
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    /** Runs the answer on the main thread, after the caller has returned. */
    public static void answer(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
