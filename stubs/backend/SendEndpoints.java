// Backend stand-in (replaces the platform's server): sending an order — quotes of every delivery (priced from
// the order's distance, weight, appointment time and coupon), time slots, coupons, pay methods, send to a team
// (sendDeliveryOrder, also to a courier whose QR code was scanned) or through the aggregation platform
// (sendOrder: reserve fund, settle later, or online payment), self-delivery, pay status (billing: unpaid).
package backend;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SendEndpoints {
    private SendEndpoints() {}

    /** The aggregation platform's channel: coupons and payment apply to it alone. */
    static final String AGGREGATION = "4";
    /** The channel of the merchant's own delivery. */
    static final String SELF = "0";
    static final double APPOINTMENT_FEE = 2;
    static final long SLOT_SECONDS = 1800;
    static final Map<String, String> PAY_NAMES = Map.of("1", "微信支付", "2", "事后结算", "3", "扣储备金", "5", "支付宝支付");

    public static void register(BackendServer s) {
        // 各团队、平台、自配送的报价
        s.on("merchant/calc/getAllDeliveryFeeNew", r -> {
            if (r.param("order_id").contains(",")) return RiderEndpoints.batchQuote(r);
            Map<String, Object> o = order(r, false);
            long pre = appointment(r, o);
            Map<String, Object> res = new LinkedHashMap<>();
            res.put("order_from", o.get("order_from"));
            res.put("order_mark", o.get("order_mark"));
            res.put("order_time", MainEndpoints.time(o, "order_time"));
            res.put("pre_times", pre);
            res.put("is_mt_focus_order", 0);
            List<Map<String, Object>> team = new ArrayList<>(), oneself = new ArrayList<>();
            for (Map<String, Object> d : r.state.table("deliveries")) {
                Map<String, Object> q = quote(r, o, d, pre);
                (SELF.equals(State.str(d.get("channel"))) ? oneself : team).add(q);
            }
            res.put("team", team);
            res.put("oneself", oneself);
            res.put("platform", new ArrayList<>());
            return res;
        });

        // 可预约的送达时间: today from half an hour on, and tomorrow, every half hour
        s.on("merchant/order/getDistributionTime", r -> {
            List<Map<String, Object>> days = new ArrayList<>();
            long now = State.now();
            String[] names = {"今天", "明天"};
            for (int i = 0; i < names.length; i++) {
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DATE, i);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                long start = c.getTimeInMillis() / 1000;
                List<String> times = new ArrayList<>();
                for (long t = start; t < start + 86400; t += SLOT_SECONDS) {
                    if (t >= now + SLOT_SECONDS) times.add(MainEndpoints.format("HH:mm", t));
                }
                if (times.isEmpty()) continue;
                days.add(Map.of("date", MainEndpoints.format("yyyy-MM-dd", start), "day", names[i], "times", times));
            }
            return days;
        });

        // 可用优惠券: the merchant's coupons split by whether the fee reaches their threshold
        s.on("merchant/MerchantCoupon/getUseCoupons", r -> {
            double fee = MainEndpoints.parse(r.param("primary_merchant_pay_fee"));
            List<Map<String, Object>> useful = new ArrayList<>(), unUseful = new ArrayList<>();
            for (Map<String, Object> c : coupons(r)) {
                Map<String, Object> v = new LinkedHashMap<>(c);
                v.put("expire_desc", MainEndpoints.format("yyyy-MM-dd", MainEndpoints.time(c, "expire_time")) + "到期");
                if (fee >= MainEndpoints.parse(c.get("min_fee"))) {
                    useful.add(v);
                } else {
                    v.put("unuseful_reason", "配送费未满" + State.str(c.get("min_fee")) + "元");
                    unUseful.add(v);
                }
            }
            return Map.of("useful", useful, "un_useful", unUseful);
        });

        // 订单可用的支付方式: online, the reserve fund, and settling later where the team allows it
        s.on("merchant/pay/getPayAway", r -> {
            order(r, false);
            String balance = State.str(fund(r).get("balance"));
            List<String> list = new ArrayList<>(List.of("扣储备金", "微信支付", "支付宝支付"));
            if ("2".equals(State.str(team(r).get("payment_type")))) list.add("事后结算");
            boolean reserves = MainEndpoints.parse(balance) > 0;
            return Map.of("pay_list", list, "pay_name", reserves ? "扣储备金" : "微信支付",
                    "pay_away", reserves ? "2" : "1", "balance", balance);
        });

        // 发往配送团队（或平台）; scan_token: the courier whose QR code was scanned takes it at once
        s.on("merchant/order/sendDeliveryOrder", r -> {
            Map<String, Object> o = order(r, true);
            Map<String, Object> d = delivery(r.param("delivery"), r.state);
            if (AGGREGATION.equals(State.str(d.get("channel")))) throw new ApiError(400, "该平台需在线下单");
            Map<String, Object> q = quote(r, o, d, appointment(r, o));
            if (!List.of("200", "311").contains(State.str(q.get("status")))) throw new ApiError(400, State.str(q.get("desc")));
            Map<String, Object> courier = null;
            if (!r.param("scan_token").isEmpty()) {
                courier = State.find(r.state.table("couriers"), "scan_token", r.param("scan_token"));
                if (courier == null) throw new ApiError(400, "未识别的骑手二维码");
                if (!State.str(courier.get("team_id")).equals(State.str(d.get("team_id")))) {
                    throw new ApiError(400, "该骑手不属于" + State.str(d.get("delivery_name")));
                }
            }
            send(r, o, d, q, "0", "2");
            if (courier != null) {
                o.put("status", "4");
                o.put("status_desc", "待取件");
                o.put("courier_id", courier.get("courier_id"));
                log(r, o, "骑手已接单", State.str(courier.get("courier_name")) + " " + State.str(courier.get("courier_tel")));
            }
            return Map.of("order_id", o.get("order_id"));
        });

        // 发往聚合平台: pay_type 3 from the reserve fund (213 when too low), 2 settled later, 1/5 paid online (202)
        s.on("merchant/order/sendOrder", r -> {
            Map<String, Object> o = order(r, true);
            Map<String, Object> d = delivery(r.param("order_key"), r.state);
            if (!AGGREGATION.equals(State.str(d.get("channel")))) throw new ApiError(400, "该配送不支持在线下单");
            Map<String, Object> q = quote(r, o, d, appointment(r, o));
            double total = MainEndpoints.parse(q.get("fee")) + MainEndpoints.parse(r.param("tips"));
            String payType = r.param("pay_type");
            if (total > 0 && "3".equals(payType)) {
                Map<String, Object> fund = fund(r);
                double balance = MainEndpoints.parse(fund.get("balance"));
                if (balance < total) throw new ApiError(213, "储备金余额不足，请充值后重新发配送");
                fund.put("balance", money(balance - total));
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("merchant_id", o.get("merchant_id"));
                row.put("trade_no", "S" + o.get("order_sn"));
                row.put("type", "2");
                row.put("type_desc", "配送费");
                row.put("money", -total);
                row.put("balance", fund.get("balance"));
                row.put("backups", "订单" + State.str(o.get("order_sn")) + "发往" + State.str(d.get("delivery_name")));
                row.put("create_time", State.now());
                r.state.table("fund_logs").add(row);
            } else if (total > 0 && "2".equals(payType)) {
                if (!"2".equals(State.str(team(r).get("payment_type")))) throw new ApiError(400, "当前团队不支持事后结算");
            } else if (total > 0) {
                if (!PAY_NAMES.containsKey(payType)) throw new ApiError(400, "请选择支付方式");
                String logId = "P" + o.get("order_id") + "_" + State.now();
                o.put("pay_log_id", logId);
                Map<String, Object> log = new LinkedHashMap<>();
                log.put("log_id", logId);
                log.put("merchant_id", State.str(r.account().get("merchant_id")));
                log.put("money", money(total));
                log.put("order_id", o.get("order_id"));
                log.put("status", FundEndpoints.UNPAID);
                r.state.table("pay_logs").add(log);
                String page = BackendServer.BASE_URL + "merchant/pay/orderPayPage?order_id=" + o.get("order_id") + "&pay_type=" + payType;
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("order_id", o.get("order_id"));
                data.put("pay_url", page);
                data.put("qr_pay_url", page + "&qr=1");
                data.put("price", money(total));
                throw new ApiError(202, "请支付配送费", data);
            }
            Map<String, Object> c = State.find(coupons(r), "log_id", q.get("coupon_id"));
            if (c != null) c.put("num", String.valueOf((long) MainEndpoints.parse(c.get("num")) - 1));
            send(r, o, d, q, State.str(q.get("discount_fee")), payType);
            return new ArrayList<>();
        });

        // 自配送: the merchant's own rider delivers at once
        s.on("merchant/order/selfDeliveryOrder", r -> {
            Map<String, Object> o = order(r, true);
            String name = r.require("courier_name", "配送员姓名不能为空");
            String tel = r.require("courier_tel", "配送员电话不能为空");
            o.put("status", "5");
            o.put("status_desc", "配送中");
            o.put("is_self_delivery", "1");
            o.put("delivery", "401");
            o.put("delivery_name", "商家自配送");
            o.put("courier", Map.of("courier_id", "", "courier_name", name, "courier_tel", tel));
            o.put("send_time", State.now());
            if (MainEndpoints.parse(r.param("pre_time")) > State.now()) o.put("pre_times", (long) MainEndpoints.parse(r.param("pre_time")));
            log(r, o, "自配送", name + " " + tel);
            return Map.of("message", "自配送下单成功");
        });

        // 支付状态: payment is billing, which stays unpaid here
        s.on("merchant/pay/getPayStatus", r -> {
            order(r, false);
            return Map.of("status", "-1");
        });
        s.on("merchant/pay/refund", r -> {
            order(r, false);
            throw new ApiError(400, "订单未支付，无需退款");
        });
        // 支付页面: hands over to the wallet app
        s.open("merchant/pay/orderPayPage", r -> {
            String scheme = "5".equals(r.param("pay_type")) ? "alipays://platformapi/startapp" : "weixin://wap/pay";
            // the page sends the browser on to the wallet app at once, as a pay page does
            String wallet = scheme + "?order_id=" + r.param("order_id");
            String html = "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + wallet + "\"></head><body><p>订单"
                    + r.param("order_id") + "待支付</p><a href=\"" + wallet + "\">去支付</a></body></html>";
            return new BackendServer.Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        });
    }

    /** The merchant's order of order_id; waiting to be sent when toSend (400 otherwise). */
    static Map<String, Object> order(Request r, boolean toSend) {
        Map<String, Object> o = State.find(r.state.orders, "order_id", r.require("order_id", "订单不存在"));
        if (o == null || !State.str(o.get("merchant_id")).equals(State.str(r.account().get("merchant_id")))) {
            throw new ApiError(400, "订单不存在");
        }
        if (toSend && !"1".equals(State.str(o.get("status")))) throw new ApiError(400, "订单" + State.str(o.get("status_desc")) + "，不能发单");
        return o;
    }

    static Map<String, Object> delivery(String id, State state) {
        Map<String, Object> d = State.find(state.table("deliveries"), "delivery", id);
        if (d == null) throw new ApiError(400, "请选择配送平台");
        return d;
    }

    static Map<String, Object> team(Request r) {
        Map<String, Object> t = State.find(r.state.teams, "team_id", r.account().get("team_id"));
        return t == null ? Map.of() : t;
    }

    static Map<String, Object> fund(Request r) {
        Map<String, Object> f = State.find(r.state.funds, "merchant_id", r.account().get("merchant_id"));
        if (f == null) {
            f = new LinkedHashMap<>(Map.of("merchant_id", r.account().get("merchant_id"), "balance", "0"));
            r.state.funds.add(f);
        }
        return f;
    }

    /** The merchant's coupons still held and not expired. */
    static List<Map<String, Object>> coupons(Request r) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : State.findAll(r.state.coupons, "merchant_id", r.account().get("merchant_id"))) {
            if (MainEndpoints.parse(c.get("num")) > 0 && MainEndpoints.time(c, "expire_time") > State.now()) out.add(c);
        }
        return out;
    }

    /** The appointment asked for (pre_time in the future), else the order's own (0: deliver now). */
    static long appointment(Request r, Map<String, Object> o) {
        long pre = (long) MainEndpoints.parse(r.param("pre_time"));
        return pre > State.now() ? pre : MainEndpoints.time(o, "pre_times");
    }

    /**
     * One delivery's quote for the order: start fee within start_km, per km beyond, per kg above 1 kg, a fee
     * for an appointment; on the aggregation channel less the coupon asked for (coupon_id: "-1" the best
     * usable, "0" none, else that one when usable).
     */
    static Map<String, Object> quote(Request r, Map<String, Object> o, Map<String, Object> d, long pre) {
        double km = distance(State.str(o.get("get_tag")), State.str(o.get("customer_tag")));
        double weight = Math.max(1, r.param("weight").isEmpty() ? MainEndpoints.parse(o.get("weight")) : MainEndpoints.parse(r.param("weight")));
        double startKm = MainEndpoints.parse(d.get("start_km"));
        List<Map<String, Object>> lines = new ArrayList<>();
        line(lines, "1", "起步价", MainEndpoints.parse(d.get("start_fee")), State.str(d.get("start_km")) + "公里内");
        line(lines, "2", "距离费", Math.ceil(Math.max(0, km - startKm)) * MainEndpoints.parse(d.get("per_km")),
                "超出" + State.str(d.get("start_km")) + "公里每公里" + State.str(d.get("per_km")) + "元");
        line(lines, "3", "重量费", Math.ceil(weight - 1) * MainEndpoints.parse(d.get("per_kg")), "超出1kg每kg" + State.str(d.get("per_kg")) + "元");
        if (pre > 0) line(lines, "4", "预约费", APPOINTMENT_FEE, "预约" + MainEndpoints.format("MM-dd HH:mm", pre) + "送达");
        double original = 0;
        for (Map<String, Object> l : lines) original += MainEndpoints.parse(l.get("money"));
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("delivery", d.get("delivery"));
        q.put("delivery_name", d.get("delivery_name"));
        q.put("channel", d.get("channel"));
        String teamId = State.str(d.get("team_id"));
        boolean partner = teamId.isEmpty() || teamId.equals(State.str(r.account().get("team_id")));
        q.put("status", partner ? State.str(d.getOrDefault("quote_status", "200")) : "204");
        q.put("desc", partner ? State.str(d.get("desc")) : "未与该配送团队合作");
        String couponId = "-1", couponText = "无可用券";
        double discount = 0;
        Map<String, Object> coupon = null;
        if (AGGREGATION.equals(State.str(d.get("channel")))) {
            String asked = r.param("coupon_id");
            for (Map<String, Object> c : coupons(r)) {
                if (original < MainEndpoints.parse(c.get("min_fee"))) continue;
                if (couponId.equals("-1")) couponId = "0";
                double off = "1".equals(State.str(c.get("type")))
                        ? original * (10 - MainEndpoints.parse(c.get("amount"))) / 10 : MainEndpoints.parse(c.get("amount"));
                off = Math.min(original, Math.round(off * 100) / 100.0);
                boolean wanted = asked.isEmpty() || asked.equals("-1") ? off > discount : asked.equals(State.str(c.get("log_id")));
                if (wanted) {
                    coupon = c;
                    discount = off;
                }
            }
            if (coupon != null) {
                couponId = State.str(coupon.get("log_id"));
                couponText = State.str(coupon.get("title")) + " 减" + money(discount) + "元";
                line(lines, "5", "优惠券", -discount, State.str(coupon.get("title")));
                q.put("coupon_info", Map.of("type", State.str(coupon.get("type")), "amount", State.str(coupon.get("amount"))));
            } else if (couponId.equals("0")) {
                couponText = "未使用优惠券";
            }
        }
        q.put("coupon_id", couponId);
        q.put("coupon_desc", Map.of("log_id", couponId, "coupon_desc", couponText));
        q.put("original_price", money(original));
        q.put("fee", money(original - discount));
        q.put("discount_fee", money(discount));
        q.put("fee_desc", BackendServer.get().gson.toJson(lines));
        return q;
    }

    static void line(List<Map<String, Object>> lines, String type, String name, double money, String desc) {
        if (money == 0 && !"1".equals(type)) return;
        lines.add(Map.of("type", type, "type_desc", name, "money", money(money), "desc", desc));
    }

    /** The order goes to the delivery: waiting to be accepted, with what the merchant pays. */
    static void send(Request r, Map<String, Object> o, Map<String, Object> d, Map<String, Object> q, String couponAmount, String payType) {
        double tips = MainEndpoints.parse(r.param("tips"));
        o.put("status", "2");
        o.put("status_desc", "待接单");
        o.put("delivery", d.get("delivery"));
        o.put("delivery_name", d.get("delivery_name"));
        if (!r.param("weight").isEmpty()) o.put("weight", r.param("weight"));
        o.put("tips", money(tips));
        o.put("pre_times", appointment(r, o));
        o.put("send_time", State.now());
        o.put("primary_merchant_pay_fee", q.get("original_price"));
        o.put("coupon_amount", couponAmount);
        o.put("third_discount_money", "0");
        o.put("merchant_pay_fee", money(MainEndpoints.parse(q.get("fee")) + tips));
        o.put("pay_type", payType);
        o.put("fee_desc", q.get("fee_desc"));
        log(r, o, "已发单", "等待骑手接单");
    }

    static void log(Request r, Map<String, Object> o, String title, String desc) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("order_id", o.get("order_id"));
        row.put("delivery", o.get("delivery_name"));
        row.put("channel", State.str(delivery(State.str(o.get("delivery")), r.state).get("channel")));
        row.put("title", title);
        row.put("desc", desc);
        row.put("create_time", State.now());
        r.state.table("order_logs").add(row);
    }

    /** Kilometres between two "lng,lat" points (0 when one is missing). */
    static double distance(String from, String to) {
        String[] a = from.split(","), b = to.split(",");
        if (a.length < 2 || b.length < 2) return 0;
        double lat1 = Math.toRadians(Double.parseDouble(a[1])), lat2 = Math.toRadians(Double.parseDouble(b[1]));
        double dLat = lat2 - lat1, dLng = Math.toRadians(Double.parseDouble(b[0]) - Double.parseDouble(a[0]));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** 8.5 -> "8.5", 9.0 -> "9" */
    static String money(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
