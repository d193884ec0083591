// Backend stand-in (replaces the platform's server): the main screen's endpoints — order lists per tab with
// their counts, stores, unread messages, areas, device info, grey-release strategy (and its package), index
// tips, overdue and meal-timeout checks, batch cancel.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class MainEndpoints {
    private MainEndpoints() {}

    /** Order lists of the home tabs and the statuses each shows (1 待发单, 2 待接单, 4 待取件, 10 已到店, 5 配送中, 6 已完成, 7 已取消). */
    static final String[] TAB_PATHS = {"merchant/order/getWaitSendOrders", "merchant/order/getWaitGetOrders",
            "merchant/order/getWaitTakeOrders", "merchant/order/getSendOrders", "merchant/order/getOverOrders",
            "merchant/order/getRepealOrders"};
    static final List<List<String>> TAB_STATUS = List.of(List.of("1"), List.of("2"), List.of("4", "10"), List.of("5"),
            List.of("6"), List.of("7"));
    static final String[] STAT_KEYS = {"wait_send", "wait_get", "wait_take", "send", "over", "repeal"};
    /** Sent to delivery and not yet delivered. */
    static final List<String> UNDELIVERED = List.of("2", "4", "10", "5");
    /** Not yet picked up by a courier: these can be cancelled. */
    static final List<String> CANCELLABLE = List.of("1", "2", "4", "10");
    /** An instant order is due this long after it was placed, its meal MEAL_SECONDS after. */
    static final long DELIVERY_SECONDS = 3600, MEAL_SECONDS = 20 * 60;
    /** Meals due within this time count as about to time out. */
    static final long MEAL_WARN_SECONDS = 5 * 60;
    /** Reserve fund below this asks for a top-up. */
    static final double LOW_FUND = 10;

    public static void register(BackendServer s) {
        for (int i = 0; i < TAB_PATHS.length; i++) {
            int tab = i;
            s.on(TAB_PATHS[i], r -> orderList(r, tab));
        }

        // 门店列表
        s.on("merchant/store/getStoreList", r -> State.findAll(r.state.stores, "merchant_id", r.account().get("merchant_id")));

        // 未读信息数量
        s.on("merchant/merchant/getNoReadMsgCount", r -> {
            long n = State.findAll(r.state.table("notices"), "merchant_id", r.account().get("merchant_id")).stream()
                    .filter(n1 -> !"1".equals(State.str(n1.get("is_read")))).count();
            return Map.of("count", String.valueOf(n));
        });

        // 省市区树
        s.on("api/area/getAreaTree", r -> r.state.areas);

        // 上报登录设备: one row per merchant and device, its login time renewed
        s.on("merchant/merchant/saveDeviceInfo", r -> {
            String merchantId = State.str(r.account().get("merchant_id"));
            String deviceId = r.require("device_id", "设备号不能为空");
            List<Map<String, Object>> devices = r.state.table("devices");
            Map<String, Object> row = null;
            for (Map<String, Object> d : devices) {
                if (merchantId.equals(State.str(d.get("merchant_id"))) && deviceId.equals(State.str(d.get("device_id")))) row = d;
            }
            if (row == null) {
                row = new LinkedHashMap<>();
                row.put("merchant_id", merchantId);
                row.put("device_id", deviceId);
                devices.add(row);
            }
            row.put("brand", r.param("brand"));
            row.put("model", r.param("model"));
            row.put("login_time", State.now());
            return null;
        });

        // 灰度升级: a strategy of the app and device type whose team alias is the merchant's team's and whose
        // version is newer than the app's (header Version "8.3.3" = code 833); its package is served at url.
        s.on("api/GrayStrategy/checkIsInGrayStrategy", r -> {
            Map<String, Object> team = State.find(r.state.teams, "team_id", r.account().get("team_id"));
            String alias = team == null ? "" : State.str(team.get("alias"));
            long appCode = versionCode(r.header("Version"));
            for (Map<String, Object> g : r.state.table("gray_strategies")) {
                long code = Long.parseLong(State.str(g.get("version_code")));
                if (State.str(g.get("app_type")).equals(r.param("app_type"))
                        && State.str(g.get("device_type")).equals(r.param("device_type"))
                        && !alias.isEmpty() && alias.equals(State.str(g.get("team_alias"))) && code > appCode) {
                    String path = State.str(g.get("url"));
                    byte[] apk = apk(code);
                    s.open(path, q -> new BackendServer.Raw("application/vnd.android.package-archive", apk));
                    return Map.of("url", BackendServer.BASE_URL + path, "info", State.str(g.get("info")),
                            "version", versionName(code));
                }
            }
            return Map.of("url", "", "info", "", "version", "");
        });

        // 首页提示: none is a success with an empty list; otherwise code 202 with the tips as data
        s.on("merchant/merchant/checkIndexTips", r -> {
            Map<String, Object> m = r.account();
            List<Map<String, Object>> tips = new ArrayList<>();
            if (parse(m.get("package_balance")) <= 0) {
                tips.add(tip("1", "套餐单量不足", "您的套餐剩余单量为0，购买套餐后才能继续发单"));
            }
            Map<String, Object> fund = State.find(r.state.funds, "merchant_id", m.get("merchant_id"));
            if (fund != null && parse(fund.get("balance")) < LOW_FUND) {
                tips.add(tip("9", "储备金不足", "储备金余额" + State.str(fund.get("balance")) + "元，请及时充值"));
            }
            // 推送异常: pushes to the merchant's alias that its device did not receive
            if (parse(m.get("push_fails")) > 0) {
                tips.add(tip("6", "推送异常", "最近" + State.str(m.get("push_fails")) + "条推送未送达，请检查推送设置"));
            }
            if (tips.isEmpty()) return tips;
            throw new ApiError(202, "您有待处理的事项", tips);
        });

        // 是否有超时未送达的订单
        s.on("merchant/order/checkOverTimeOrder", r -> {
            long now = State.now();
            boolean any = ordersOf(r).stream().anyMatch(o -> UNDELIVERED.contains(State.str(o.get("status"))) && dueTime(o) < now);
            return Map.of("has_over_time_order", any ? "1" : "0");
        });

        // 是否有即将出餐超时的订单
        s.on("merchant/order/checkMealOutOverTime", r -> {
            long now = State.now();
            boolean any = ordersOf(r).stream().anyMatch(o -> CANCELLABLE.contains(State.str(o.get("status")))
                    && waitMeal(o) && mealTime(o) - now <= MEAL_WARN_SECONDS);
            return Map.of("is_prepared_timeout", any ? "1" : "0");
        });

        // 批量取消: orders not yet picked up are cancelled, the others fail
        s.on("merchant/order/batchRepealOrders", r -> {
            String merchantId = State.str(r.account().get("merchant_id"));
            String[] ids = r.require("order_ids", "请选择订单").split(",");
            int success = 0;
            List<Map<String, Object>> fails = new ArrayList<>();
            for (String id : ids) {
                Map<String, Object> o = State.find(r.state.orders, "order_id", id.trim());
                String reason = o == null || !merchantId.equals(State.str(o.get("merchant_id"))) ? "订单不存在"
                        : CANCELLABLE.contains(State.str(o.get("status"))) ? null : "订单" + State.str(o.get("status_desc")) + "，不能取消";
                if (reason == null) {
                    o.put("status", "7");
                    o.put("status_desc", "已取消");
                    o.put("cancel_time", State.now());
                    success++;
                } else {
                    fails.add(Map.of("order_id", id.trim(), "fail_msg", reason));
                }
            }
            return batchResult(ids.length, success, fails);
        });
    }

    /** A batch's answer: how many orders it had, how many succeeded and failed, and why each failure. */
    static Map<String, Object> batchResult(int total, int success, List<Map<String, Object>> fails) {
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("total_count", String.valueOf(total));
        res.put("success_count", String.valueOf(success));
        res.put("fail_count", String.valueOf(total - success));
        res.put("fail_list", fails);
        return res;
    }

    /**
     * One tab's orders of the merchant (store_id: one store, empty: all), placed within time_select
     * (0 all, 1 last 2 hours, 2 today, 3..7 the last 2..6 days), filtered by order_time_type (0 all, 1 instant,
     * 2 appointment, 3 meal not ready, 4 self delivery); with the order count of every tab and of every filter.
     */
    static Map<String, Object> orderList(Request r, int tab) {
        String storeId = r.param("store_id");
        long from = since(r.param("time_select"));
        String filter = r.param("order_time_type");
        List<Map<String, Object>> inRange = new ArrayList<>();
        for (Map<String, Object> o : ordersOf(r)) {
            if ((storeId.isEmpty() || storeId.equals(State.str(o.get("store_id")))) && time(o, "order_time") >= from) inRange.add(o);
        }
        Map<String, Object> stat = new LinkedHashMap<>();
        for (int i = 0; i < STAT_KEYS.length; i++) {
            List<String> statuses = TAB_STATUS.get(i);
            stat.put(STAT_KEYS[i], inRange.stream().filter(o -> statuses.contains(State.str(o.get("status")))).count());
        }
        int[] down = new int[5];
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> o : inRange) {
            if (!TAB_STATUS.get(tab).contains(State.str(o.get("status")))) continue;
            boolean[] is = {true, time(o, "pre_times") == 0, time(o, "pre_times") > 0, waitMeal(o),
                    "1".equals(State.str(o.get("is_self_delivery")))};
            for (int i = 0; i < is.length; i++) if (is[i]) down[i]++;
            int f = filter.isEmpty() ? 0 : Integer.parseInt(filter);
            if (f < is.length && is[f]) list.add(orderView(r.state, o, tab));
        }
        list.sort((a, b) -> Long.compare(time(b, "order_time"), time(a, "order_time")));
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> o : list) ids.add(State.str(o.get("order_id")));
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("order_stat", stat);
        res.put("orders", list);
        res.put("order_dow_count", Map.of("all", down[0], "instant", down[1], "appointment", down[2],
                "wait_meal", down[3], "self_delivery", down[4]));
        res.put("ids", String.join(",", ids));
        return res;
    }

    /** The order as model.Order reads it: its courier and the two lines of time text. */
    static Map<String, Object> orderView(State state, Map<String, Object> o, int tab) {
        Map<String, Object> v = new LinkedHashMap<>(o);
        Map<String, Object> courier = State.find(state.table("couriers"), "courier_id", o.get("courier_id"));
        if (courier != null) v.put("courier", courier);
        long orderTime = time(o, "order_time"), preTimes = time(o, "pre_times"), now = State.now();
        Map<String, Object> top = preTimes == 0 ? text("立即送达 ", format("HH:mm", orderTime) + "下单")
                : text("送达", format("MM-dd HH:mm", preTimes));
        Map<String, Object> bottom;
        if (tab >= 4) {
            bottom = text("下单时间 ", format("MM-dd HH:mm", orderTime));
        } else if (dueTime(o) < now) {
            bottom = text("已超时 ", ((now - dueTime(o)) / 60) + "分钟");
        } else {
            bottom = text("期望送达 ", format("HH:mm", dueTime(o)));
        }
        v.put("order_times_text_desc", Map.of("orderTimesTop", top, "orderTimesBottom", bottom));
        return v;
    }

    static List<Map<String, Object>> ordersOf(Request r) {
        return State.findAll(r.state.orders, "merchant_id", r.account().get("merchant_id"));
    }

    static long dueTime(Map<String, Object> o) {
        long pre = time(o, "pre_times");
        return pre > 0 ? pre : time(o, "order_time") + DELIVERY_SECONDS;
    }

    static boolean waitMeal(Map<String, Object> o) {
        return "0".equals(State.str(o.get("prepared_status")));
    }

    /** The meal is due 30 minutes before an appointment, or MEAL_SECONDS after an instant order. */
    static long mealTime(Map<String, Object> o) {
        long pre = time(o, "pre_times");
        return pre > 0 ? pre - 1800 : time(o, "order_time") + MEAL_SECONDS;
    }

    static long since(String timeSelect) {
        int t = timeSelect.isEmpty() ? 0 : Integer.parseInt(timeSelect);
        if (t == 0) return Long.MIN_VALUE;
        if (t == 1) return State.now() - 2 * 3600;
        return LocalDate.now().minusDays(Math.max(0, t - 2)).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    static long time(Map<String, Object> o, String field) {
        String v = State.str(o.get(field));
        return v.isEmpty() ? 0 : Long.parseLong(v);
    }

    static double parse(Object v) {
        try {
            return Double.parseDouble(State.str(v));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String format(String pattern, long seconds) {
        return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
    }

    static Map<String, Object> text(String desc, String time) {
        return Map.of("desc", desc, "time", time);
    }

    static Map<String, Object> tip(String type, String desc, String info) {
        return Map.of("type", type, "desc", desc, "info", info);
    }

    /** "8.3.3" -> 833 */
    static long versionCode(String name) {
        String digits = name.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    static String versionName(long code) {
        return String.join(".", Arrays.asList(String.valueOf(code).split("")));
    }

    /** The release package: a zip whose entry names its version, padded so a download shows progress. */
    static byte[] apk(long versionCode) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.setLevel(0);
                zip.putNextEntry(new ZipEntry("version.txt"));
                zip.write(("version_code=" + versionCode + "\n").getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry("classes.dex"));
                zip.write(new byte[256 * 1024]);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
