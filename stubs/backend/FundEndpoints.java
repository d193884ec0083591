// Backend stand-in (replaces the platform's server): the reserve fund and order-count packages — balance and
// minimum, recharge plans, the pay URL and pay status of a recharge or a package (billing: always unpaid), the
// reserve-fund log and the order-count log with their type filters and paging.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class FundEndpoints {
    private FundEndpoints() {}

    /** The least a recharge may be (yuan). */
    static final double MIN_FUND_MONEY = 100;
    /** Log rows per page. */
    static final int PAGE_SIZE = 10;
    /** Reserve-fund log types the filter names one by one (1..6); others are "其他类型" (-1). */
    static final List<String> FUND_LOG_TYPES = List.of("1", "2", "3", "4", "5", "6");
    /** A pay log's status until the billing service reports it paid. */
    static final String UNPAID = "-1";

    public static void register(BackendServer s) {
        // 储备金余额与最低充值金额
        s.on("merchant/fund/getBalance", r -> {
            Map<String, Object> fund = State.find(r.state.funds, "merchant_id", r.account().get("merchant_id"));
            return Map.of("balance", fund == null ? "0.00" : State.str(fund.get("balance")), "min_fund_money", MIN_FUND_MONEY);
        });

        // 充值方案列表、单个方案
        s.on("merchant/fund/getFundCases", r -> {
            r.account();
            return r.state.table("fund_cases");
        });
        s.on("merchant/fund/getFundCase", r -> {
            r.account();
            return fundCase(r, r.require("case_id", "请选择充值方案"));
        });

        // 订单条数套餐
        s.on("merchant/fund/getPackages", r -> {
            r.account();
            return r.state.table("packages");
        });

        // 在线支付链接: a pay log for a recharge (money, or a plan's money) or a package (its price)
        s.on("merchant/fund/getAppPayUrl", r -> {
            Map<String, Object> m = r.account();
            if ("0".equals(State.str(m.get("wechat_pay")))) throw new ApiError(400, "团队未开启在线支付");
            String packageId = r.param("package_id");
            String caseId = r.param("case_id");
            String money;
            if (!packageId.isEmpty()) {
                Map<String, Object> p = State.find(r.state.table("packages"), "id", packageId);
                if (p == null) throw new ApiError(400, "套餐不存在");
                money = State.str(p.get("package_price"));
            } else {
                money = caseId.isEmpty() ? r.require("money", "请输入充值金额") : State.str(fundCase(r, caseId).get("money"));
                double value;
                try {
                    value = Double.parseDouble(money);
                } catch (NumberFormatException e) {
                    throw new ApiError(400, "充值金额格式错误");
                }
                if (value < MIN_FUND_MONEY) throw new ApiError(400, "充值金额不可低于" + State.str(MIN_FUND_MONEY) + "元");
            }
            List<Map<String, Object>> logs = r.state.table("pay_logs");
            Map<String, Object> log = new LinkedHashMap<>();
            log.put("log_id", State.nextId(logs, "log_id"));
            log.put("merchant_id", State.str(m.get("merchant_id")));
            log.put("money", money);
            log.put("case_id", caseId);
            log.put("package_id", packageId);
            log.put("status", UNPAID);
            log.put("create_time", State.now());
            logs.add(log);
            return Map.of("log_id", log.get("log_id"), "money", money,
                    "pay_url", BackendServer.BASE_URL + "merchant/pay/payPage?log_id=" + log.get("log_id"));
        });

        // 支付页（支付服务的页面）：金额与状态
        s.open("merchant/pay/payPage", r -> {
            Map<String, Object> log = State.find(r.state.table("pay_logs"), "log_id", r.param("log_id"));
            String body = log == null ? "<p>支付单不存在</p>"
                    : "<p>支付金额 ￥" + State.str(log.get("money")) + "</p><p>"
                    + (UNPAID.equals(State.str(log.get("status"))) ? "待支付" : "已支付") + "</p>";
            return new BackendServer.Raw("text/html; charset=utf-8",
                    ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
        });

        // 支付结果: status "-1" 未支付
        s.on("merchant/pay/checkPayLogStatus", r -> {
            Map<String, Object> log = State.find(r.state.table("pay_logs"), "log_id", r.require("log_id", "支付单不存在"));
            if (log == null || !State.str(r.account().get("merchant_id")).equals(State.str(log.get("merchant_id")))) {
                throw new ApiError(400, "支付单不存在");
            }
            return Map.of("status", State.str(log.get("status")));
        });

        // 储备金流水: type 0 全部，-1 其他类型
        s.on("merchant/fund/getLogs", r -> {
            String type = r.param("type");
            Predicate<String> match = type.isEmpty() || type.equals("0") ? t -> true
                    : type.equals("-1") ? t -> !FUND_LOG_TYPES.contains(t) : type::equals;
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> row : page(r, "fund_logs", match)) {
                Map<String, Object> v = view(row);
                v.put("money", Double.parseDouble(State.str(row.get("money"))));
                out.add(v);
            }
            return out;
        });

        // 订单条数流水: type 0 全部
        s.on("merchant/fund/getPackageLogs", r -> {
            String type = r.param("type");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> row : page(r, "package_logs", t -> type.isEmpty() || type.equals("0") || type.equals(t))) {
                out.add(view(row));
            }
            return out;
        });
    }

    static Map<String, Object> fundCase(Request r, String caseId) {
        Map<String, Object> c = State.find(r.state.table("fund_cases"), "case_id", caseId);
        if (c == null) throw new ApiError(400, "充值方案不存在");
        return c;
    }

    /** The merchant's rows of a log table whose type matches, newest first, one page (page from 1). */
    static List<Map<String, Object>> page(Request r, String table, Predicate<String> type) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : State.findAll(r.state.table(table), "merchant_id", r.account().get("merchant_id"))) {
            if (type.test(State.str(row.get("type")))) rows.add(row);
        }
        rows.sort((a, b) -> Long.compare(MainEndpoints.time(b, "create_time"), MainEndpoints.time(a, "create_time")));
        int page;
        try {
            page = Math.max(1, Integer.parseInt(r.param("page")));
        } catch (NumberFormatException e) {
            page = 1;
        }
        int from = Math.min(rows.size(), (page - 1) * PAGE_SIZE);
        return rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE));
    }

    /** A log row as the app reads it: its fields as strings, the time as "yyyy-MM-dd HH:mm:ss". */
    static Map<String, Object> view(Map<String, Object> row) {
        Map<String, Object> v = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.entrySet()) v.put(e.getKey(), State.str(e.getValue()));
        v.remove("merchant_id");
        v.put("create_time", MainEndpoints.format("yyyy-MM-dd HH:mm:ss", MainEndpoints.time(row, "create_time")));
        return v;
    }
}
