// Backend stand-in (replaces the platform's server): an order's detail with its courier, the courier's position,
// and the merchant's courier blacklist (block, unblock, list).
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class OrderDetailEndpoints {
    private OrderDetailEndpoints() {}

    /** At most this many couriers in a merchant's blacklist. */
    static final int BLACKLIST_MAX = 10;

    public static void register(BackendServer s) {
        // 订单信息：其配送员带 is_black（是否在本商户的黑名单中）
        s.on("merchant/order/getOrder", r -> {
            Map<String, Object> o = order(r);
            int tab = 0;
            for (int i = 0; i < MainEndpoints.TAB_STATUS.size(); i++) {
                if (MainEndpoints.TAB_STATUS.get(i).contains(State.str(o.get("status")))) tab = i;
            }
            Map<String, Object> v = MainEndpoints.orderView(r.state, o, tab);
            Map<String, Object> courier = courier(r, State.str(o.get("courier_id")));
            if (courier != null) {
                Map<String, Object> c = new LinkedHashMap<>(courier);
                c.put("is_black", blacklisted(r, State.str(courier.get("courier_id"))) != null ? "1" : "0");
                v.put("courier", c);
            }
            return v;
        });

        // 订单配送员的位置 tag "经度,纬度"
        s.on("merchant/courier/getCourierTag", r -> {
            Map<String, Object> courier = courier(r, State.str(order(r).get("courier_id")));
            String tag = courier == null ? "" : State.str(courier.get("tag"));
            Map<String, Object> res = new LinkedHashMap<>();
            res.put("tag", tag);
            res.put("tag_state", tag.isEmpty() ? "0" : "1");
            res.put("tag_remind", courier == null ? "暂无配送员" : tag.isEmpty() ? "配送员暂未上报位置" : "");
            return res;
        });

        s.on("merchant/courier/addCourierBlacklist", r -> {
            String courierId = r.require("courier_id", "配送员不能为空");
            if (courier(r, courierId) == null) throw new ApiError(400, "配送员不存在");
            if (blacklisted(r, courierId) != null) throw new ApiError(400, "该配送员已在黑名单中");
            if (blacklist(r).size() >= BLACKLIST_MAX) throw new ApiError(400, "黑名单人数已达上限" + BLACKLIST_MAX + "人");
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("merchant_id", r.account().get("merchant_id"));
            row.put("courier_id", courierId);
            row.put("create_time", State.now());
            r.state.table("blacklists").add(row);
            return new ArrayList<>();
        });

        s.on("merchant/courier/detachCourierBlacklist", r -> {
            Map<String, Object> row = blacklisted(r, r.require("courier_id", "配送员不能为空"));
            if (row == null) throw new ApiError(400, "该配送员不在黑名单中");
            r.state.table("blacklists").remove(row);
            return new ArrayList<>();
        });

        // 黑名单列表，新加入的在前
        s.on("merchant/courier/getCourierBlacklists", r -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> b : blacklist(r)) {
                Map<String, Object> c = courier(r, State.str(b.get("courier_id")));
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("courier_id", State.str(b.get("courier_id")));
                item.put("courier_name", c == null ? "" : c.get("courier_name"));
                item.put("courier_tel", c == null ? "" : c.get("courier_tel"));
                item.put("create_time", MainEndpoints.format("yyyy-MM-dd HH:mm", MainEndpoints.time(b, "create_time")));
                list.add(0, item);
            }
            return Map.of("list", list);
        });
    }

    /** The merchant's order named by order_id. */
    static Map<String, Object> order(Request r) {
        Map<String, Object> o = State.find(MainEndpoints.ordersOf(r), "order_id", r.require("order_id", "订单号不能为空"));
        if (o == null) throw new ApiError(400, "订单不存在");
        return o;
    }

    static Map<String, Object> courier(Request r, String courierId) {
        return courierId.isEmpty() ? null : State.find(r.state.table("couriers"), "courier_id", courierId);
    }

    static List<Map<String, Object>> blacklist(Request r) {
        return State.findAll(r.state.table("blacklists"), "merchant_id", r.account().get("merchant_id"));
    }

    static Map<String, Object> blacklisted(Request r, String courierId) {
        return State.find(blacklist(r), "courier_id", courierId);
    }
}
