// Backend stand-in (replaces the platform's server): the merchant's own riders for self delivery (paged list,
// add, edit, delete, default).
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RiderEndpoints {
    private RiderEndpoints() {}

    static final int PAGE_SIZE = 10;

    public static void register(BackendServer s) {
        // 配送员列表: the default rider first, then by id; an empty page ends the list
        s.on("merchant/courier/getSelfCouriers", r -> {
            List<Map<String, Object>> list = ridersOf(r);
            list.sort(Comparator.comparing((Map<String, Object> m) -> !"1".equals(State.str(m.get("is_default"))))
                    .thenComparingLong(m -> Long.parseLong(State.str(m.get("id")))));
            int page = Math.max(1, Integer.parseInt(r.param("page").isEmpty() ? "1" : r.param("page")));
            int from = Math.min(list.size(), (page - 1) * PAGE_SIZE);
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> m : list.subList(from, Math.min(list.size(), from + PAGE_SIZE))) out.add(riderView(m));
            return out;
        });

        s.on("merchant/courier/addSelfCourier", r -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", State.nextId(r.state.riders, "id"));
            m.put("merchant_id", State.str(r.account().get("merchant_id")));
            save(r, m);
            r.state.riders.add(m);
            return List.of();
        });

        s.on("merchant/courier/editSelfCourier", r -> save(r, rider(r)));

        s.on("merchant/courier/delSelfCourier", r -> {
            r.state.riders.remove(rider(r));
            return List.of();
        });

        s.on("merchant/courier/setDefaultSelfCourier", r -> {
            setDefault(r, rider(r));
            return List.of();
        });
    }

    static List<Map<String, Object>> ridersOf(Request r) {
        return State.findAll(r.state.riders, "merchant_id", r.account().get("merchant_id"));
    }

    /** The merchant's rider of the request's id; 400 when there is none. */
    static Map<String, Object> rider(Request r) {
        String id = r.require("id", "请选择配送员");
        for (Map<String, Object> m : ridersOf(r)) {
            if (id.equals(State.str(m.get("id")))) return m;
        }
        throw new ApiError(400, "配送员不存在");
    }

    /** Name and phone are required; is_default "1" makes it the only default. */
    static Object save(Request r, Map<String, Object> m) {
        String name = r.param("courier_name").trim(), tel = r.param("courier_tel").trim();
        if (name.isEmpty() || tel.isEmpty()) throw new ApiError(400, "请填写配送员信息");
        m.put("courier_name", name);
        m.put("courier_tel", tel);
        boolean isDefault = "1".equals(r.param("is_default"));
        if (isDefault) setDefault(r, m);
        m.put("is_default", isDefault ? "1" : "0");
        return List.of();
    }

    static void setDefault(Request r, Map<String, Object> rider) {
        for (Map<String, Object> m : ridersOf(r)) m.put("is_default", m == rider ? "1" : "0");
    }

    static Map<String, Object> riderView(Map<String, Object> m) {
        Map<String, Object> v = new LinkedHashMap<>(m);
        v.remove("merchant_id");
        return v;
    }
}
