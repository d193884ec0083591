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
            Map<String, Object> o = SendEndpoints.order(r, false);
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
                    p.put("delivery_fee", State.str(o.getOrDefault("merchant_pay_fee", "0")));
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
            Map<String, Object> o = SendEndpoints.order(r, false);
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
            SendEndpoints.log(r, o, "已取消配送", taken ? "商家强制取消" : "商家取消配送");
            return List.of();
        });

        // 完成自配送
        s.on("merchant/order/overSelfDeliveryOrder", r -> {
            Map<String, Object> o = SendEndpoints.order(r, false);
            if (!"1".equals(State.str(o.get("is_self_delivery"))) || !"5".equals(State.str(o.get("status")))) {
                throw new ApiError(400, "订单" + State.str(o.get("status_desc")) + "，不能完成配送");
            }
            setStatus(o, "6", "已完成");
            SendEndpoints.log(r, o, "已送达", "商家自配送完成");
            return List.of();
        });

        // 打印订单: type 1 printer 1, 2 printer 2, 3 both; the jobs join the print queue
        s.on("merchant/order/printOrder", r -> {
            Map<String, Object> o = SendEndpoints.order(r, false);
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

        // 批量发单: each order is sent as the aggregation platform's single send would be, paid from the reserve
        // fund and with no coupon; batch self delivery likewise. Each order succeeds or fails on its own.
        s.on("merchant/order/batchSendOrders", r -> {
            Map<String, Object> d = State.find(r.state.table("deliveries"), "channel", SendEndpoints.AGGREGATION);
            r.params.put("order_key", d == null ? "" : State.str(d.get("delivery")));
            r.params.put("pay_type", "3");
            r.params.put("coupon_id", "0");
            return batch(r, s.handler("merchant/order/sendOrder"), d == null ? "" : State.str(d.get("delivery_name")));
        });
        s.on("merchant/order/batchSelfDeliveryOrders", r -> batch(r, s.handler("merchant/order/selfDeliveryOrder"), "商家自配送"));
    }

    /** Runs the single send for each of order_ids; a waiting order that fails keeps why, and when it was tried. */
    static Map<String, Object> batch(Request r, BackendServer.Handler single, String deliveryName) throws Exception {
        String[] ids = r.require("order_ids", "请选择订单").split(",");
        int success = 0;
        List<Map<String, Object>> fails = new ArrayList<>();
        for (String id : ids) {
            r.params.put("order_id", id.trim());
            Map<String, Object> o = State.find(r.state.orders, "order_id", id.trim());
            try {
                single.handle(r);
                o.remove("send_fail_reasons");
                success++;
            } catch (ApiError e) {
                fails.add(Map.of("order_id", id.trim(), "fail_msg", e.getMessage()));
                if (o != null && "1".equals(State.str(o.get("status")))) {
                    o.put("send_fail_reasons", List.of(Map.of("delivery_name", deliveryName, "fail_msg", e.getMessage())));
                    o.put("send_fail_time", String.valueOf(State.now()));
                }
            }
        }
        return MainEndpoints.batchResult(ids.length, success, fails);
    }

    /**
     * 批量询价 (order_id "a,b"): each delivery's quotes of the batch's orders summed, with no coupon; only the
     * aggregation platform and self delivery take a batch, so the others are shown as not available for it.
     */
    static Object batchQuote(Request r) {
        r.params.put("coupon_id", "0");
        List<Map<String, Object>> orders = new ArrayList<>();
        for (String id : r.param("order_id").split(",")) {
            Map<String, Object> o = State.find(r.state.orders, "order_id", id.trim());
            if (o != null && Objects.equals(State.str(o.get("merchant_id")), State.str(r.account().get("merchant_id")))) orders.add(o);
        }
        if (orders.isEmpty()) throw new ApiError(400, "订单不存在");
        List<Map<String, Object>> team = new ArrayList<>(), oneself = new ArrayList<>();
        for (Map<String, Object> d : r.state.table("deliveries")) {
            Map<String, Object> sum = null;
            double fee = 0;
            for (Map<String, Object> o : orders) {
                Map<String, Object> q = SendEndpoints.quote(r, o, d, SendEndpoints.appointment(r, o));
                if (sum == null) sum = q;
                fee += MainEndpoints.parse(q.get("fee"));
            }
            sum.put("fee", SendEndpoints.money(fee));
            sum.put("original_price", SendEndpoints.money(fee));
            String channel = State.str(d.get("channel"));
            if (!SendEndpoints.AGGREGATION.equals(channel) && !SendEndpoints.SELF.equals(channel)) {
                sum.put("status", "204");
                sum.put("desc", "批量发单请选择聚合配送");
            }
            (SendEndpoints.SELF.equals(channel) ? oneself : team).add(sum);
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("order_from", "批量发单");
        res.put("order_mark", orders.size());
        res.put("order_time", State.now());
        res.put("pre_times", 0);
        res.put("is_mt_focus_order", 0);
        res.put("team", team);
        res.put("oneself", oneself);
        res.put("platform", new ArrayList<>());
        return res;
    }

    static void setStatus(Map<String, Object> o, String status, String desc) {
        o.put("status", status);
        o.put("status_desc", desc);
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
