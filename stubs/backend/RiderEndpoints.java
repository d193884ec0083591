// Backend stand-in (replaces the platform's server): the merchant's own riders for self delivery (paged list,
// add, edit, delete, default) and the order actions around delivery: the order log (process records), cancel
// delivery (219 asks to force once a courier has the order), finish self delivery, print, batch send.
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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

        registerOrderActions(s);
    }

    static void registerOrderActions(BackendServer s) {
        // 订单进程: the order's log rows in runs of one delivery, the latest delivery first and in each the latest
        // record first; the current delivery has the order's status, earlier ones were cancelled
        s.on("merchant/order/getOrderLog", r -> {
            Map<String, Object> o = order(r);
            List<Map<String, Object>> logs = State.findAll(r.state.table("order_logs"), "order_id", o.get("order_id"));
            logs.sort(Comparator.comparingLong(l -> MainEndpoints.time(l, "create_time")));
            List<Map<String, Object>> processes = new ArrayList<>();
            List<Map<String, Object>> records = null;
            String delivery = null;
            for (Map<String, Object> l : logs) {
                if (records == null || !Objects.equals(delivery, State.str(l.get("delivery")))) {
                    delivery = State.str(l.get("delivery"));
                    records = new ArrayList<>();
                    Map<String, Object> p = new LinkedHashMap<>();
                    p.put("channel", State.str(l.get("channel")));
                    p.put("delivery", delivery);
                    p.put("delivery_fee", o.get("delivery_fee") == null ? "0" : State.str(o.get("delivery_fee")));
                    p.put("delivery_num", State.str(o.get("order_sn")));
                    p.put("delivery_time", MainEndpoints.format("MM-dd HH:mm", MainEndpoints.time(l, "create_time")));
                    p.put("status", "已取消");
                    p.put("record", records);
                    processes.add(0, p);
                }
                records.add(0, Map.of("title", State.str(l.get("title")), "desc", State.str(l.get("desc")),
                        "time", MainEndpoints.format("MM-dd HH:mm", MainEndpoints.time(l, "create_time"))));
            }
            if (!processes.isEmpty()) processes.get(0).put("status", State.str(o.get("status_desc")));
            return processes;
        });

        // 取消配送: before pick-up or by force; once a courier has the order it asks first (219)
        s.on("merchant/order/repealOrder", r -> {
            Map<String, Object> o = order(r);
            if (!MainEndpoints.UNDELIVERED.contains(State.str(o.get("status")))) {
                throw new ApiError(400, "订单" + State.str(o.get("status_desc")) + "，不能取消配送");
            }
            boolean taken = !State.str(o.get("courier_id")).isEmpty();
            if (taken && !"1".equals(r.param("force"))) {
                throw new ApiError(219, "骑手已接单，取消配送可能需要承担骑手的损失，确定要取消配送吗？");
            }
            setStatus(o, "7", "已取消");
            o.put("courier_id", "");
            o.put("cancel_time", State.now());
            log(r.state, o, "已取消配送", taken ? "商家强制取消" : "商家取消配送");
            return List.of();
        });

        // 完成自配送
        s.on("merchant/order/overSelfDeliveryOrder", r -> {
            Map<String, Object> o = order(r);
            if (!"1".equals(State.str(o.get("is_self_delivery"))) || !"5".equals(State.str(o.get("status")))) {
                throw new ApiError(400, "订单" + State.str(o.get("status_desc")) + "，不能完成配送");
            }
            setStatus(o, "6", "已完成");
            log(r.state, o, "已送达", "商家自配送完成");
            return List.of();
        });

        // 打印订单: type 1 printer 1, 2 printer 2, 3 both; the jobs join the print queue
        s.on("merchant/order/printOrder", r -> {
            Map<String, Object> o = order(r);
            int type = r.param("type").matches("[123]") ? Integer.parseInt(r.param("type")) : 0;
            if (type == 0) throw new ApiError(400, "请选择打印机类型");
            for (int printer = 1; printer <= 2; printer++) {
                if ((type & printer) == 0) continue;
                Map<String, Object> job = new LinkedHashMap<>();
                job.put("merchant_id", o.get("merchant_id"));
                job.put("order_id", o.get("order_id"));
                job.put("printer", String.valueOf(printer));
                job.put("create_time", State.now());
                r.state.table("print_jobs").add(job);
            }
            return List.of();
        });

        // 批量发单: each waiting order goes to the merchant's team unless its customer is outside the team's service
        // area; a failed order keeps its reasons and time for the list
        s.on("merchant/order/batchSendOrders", r -> {
            Map<String, Object> m = r.account();
            Map<String, Object> team = State.find(r.state.table("deliveries"), "team_id", m.get("team_id"));
            String[] ids = r.require("order_ids", "请选择订单").split(",");
            long preTime = r.param("pre_time").matches("\\d+") ? Long.parseLong(r.param("pre_time")) : 0;
            int success = 0;
            List<Map<String, Object>> fails = new ArrayList<>();
            for (String id : ids) {
                Map<String, Object> o = State.find(r.state.orders, "order_id", id.trim());
                String reason = o == null || !Objects.equals(State.str(m.get("merchant_id")), State.str(o.get("merchant_id"))) ? "订单不存在"
                        : !"1".equals(State.str(o.get("status"))) ? "订单" + State.str(o.get("status_desc")) + "，不能发单"
                        : team == null ? "暂无可用的配送团队"
                        : !inArea(r.state, State.str(m.get("team_id")), State.str(o.get("customer_tag"))) ? "收货地址超出配送范围" : null;
                if (reason == null) {
                    setStatus(o, "2", "待接单");
                    o.put("delivery", team.get("delivery"));
                    o.put("delivery_name", team.get("delivery_name"));
                    o.put("tips", r.param("tips").isEmpty() ? "0" : r.param("tips"));
                    if (preTime > State.now()) o.put("pre_times", preTime);
                    o.remove("send_fail_reasons");
                    o.remove("send_fail_time");
                    log(r.state, o, "已发单", "等待骑手接单");
                    success++;
                } else {
                    if (o != null && team != null && "1".equals(State.str(o.get("status")))) {
                        o.put("send_fail_reasons", List.of(Map.of("delivery_name", team.get("delivery_name"), "fail_msg", reason)));
                        o.put("send_fail_time", String.valueOf(State.now()));
                    }
                    fails.add(Map.of("order_id", id.trim(), "fail_msg", reason));
                }
            }
            Map<String, Object> res = new LinkedHashMap<>();
            res.put("total_count", String.valueOf(ids.length));
            res.put("success_count", String.valueOf(success));
            res.put("fail_count", String.valueOf(ids.length - success));
            res.put("fail_list", fails);
            return res;
        });
    }

    /** The merchant's order of the request's order_id; 400 when there is none. */
    static Map<String, Object> order(Request r) {
        Map<String, Object> o = State.find(r.state.orders, "order_id", r.require("order_id", "请选择订单"));
        if (o == null || !Objects.equals(State.str(o.get("merchant_id")), State.str(r.account().get("merchant_id")))) {
            throw new ApiError(400, "订单不存在");
        }
        return o;
    }

    static void setStatus(Map<String, Object> o, String status, String desc) {
        o.put("status", status);
        o.put("status_desc", desc);
    }

    /** A record of the order's log under its current delivery. */
    static void log(State state, Map<String, Object> o, String title, String desc) {
        Map<String, Object> l = new LinkedHashMap<>();
        l.put("order_id", o.get("order_id"));
        l.put("delivery", State.str(o.get("delivery_name")));
        Map<String, Object> d = State.find(state.table("deliveries"), "delivery", o.get("delivery"));
        l.put("channel", d == null ? "" : State.str(d.get("channel")));
        l.put("title", title);
        l.put("desc", desc);
        l.put("create_time", State.now());
        state.table("order_logs").add(l);
    }

    /** Whether "lng,lat" lies in the team's service area (a team without one serves everywhere). */
    static boolean inArea(State state, String teamId, String tag) {
        Map<String, Object> a = State.find(state.table("service_areas"), "team_id", teamId);
        if (a == null) return true;
        String[] p = tag.split(",");
        if (p.length != 2) return false;
        double lng = Double.parseDouble(p[0].trim()), lat = Double.parseDouble(p[1].trim());
        return lng >= MainEndpoints.parse(a.get("min_lng")) && lng <= MainEndpoints.parse(a.get("max_lng"))
                && lat >= MainEndpoints.parse(a.get("min_lat")) && lat <= MainEndpoints.parse(a.get("max_lat"));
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
