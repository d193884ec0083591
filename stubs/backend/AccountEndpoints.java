// Backend stand-in (replaces the platform's server): the account and settings screens' endpoints — the
// aggregation account's logs (by balance kind, date range, type, paged), the filings number, the team's
// qualification and the merchant's login devices.
package backend;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AccountEndpoints {
    private AccountEndpoints() {}

    /** Rows of one page of a log. */
    static final int PAGE_SIZE = 10;

    public static void register(BackendServer s) {
        // 聚合账户流水: money_type 1 available / 2 unavailable; start_date..end_date (yyyy-MM-dd, both days
        // included; empty: any); change_type 0 all, else that type; newest first, page from 1. expend and
        // income add up every row that matches, not only the page's.
        s.on("merchant/fund/getAggregationAccountLogs", r -> {
            String merchantId = State.str(r.account().get("merchant_id"));
            String moneyType = r.param("money_type").isEmpty() ? "1" : r.param("money_type");
            String changeType = r.param("change_type");
            LocalDate start = date(r.param("start_date")), end = date(r.param("end_date"));
            int page = Math.max(1, integer(r.param("page"), 1));
            List<Map<String, Object>> rows = new ArrayList<>();
            double income = 0, expend = 0;
            for (Map<String, Object> log : r.state.table("aggregation_logs")) {
                if (!merchantId.equals(State.str(log.get("merchant_id")))
                        || !moneyType.equals(State.str(log.get("money_type")))) continue;
                if (!changeType.isEmpty() && !"0".equals(changeType) && !changeType.equals(State.str(log.get("change_type")))) continue;
                LocalDate day = day(MainEndpoints.time(log, "create_time"));
                if ((start != null && day.isBefore(start)) || (end != null && day.isAfter(end))) continue;
                double money = MainEndpoints.parse(log.get("money"));
                if (money >= 0) income += money; else expend -= money;
                rows.add(log);
            }
            rows.sort((a, b) -> Long.compare(MainEndpoints.time(b, "create_time"), MainEndpoints.time(a, "create_time")));
            List<Map<String, Object>> items = new ArrayList<>();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(rows.size(), page * PAGE_SIZE); i++) {
                Map<String, Object> item = new LinkedHashMap<>(rows.get(i));
                item.put("create_time", MainEndpoints.format("yyyy-MM-dd HH:mm:ss", MainEndpoints.time(rows.get(i), "create_time")));
                items.add(item);
            }
            Map<String, Object> res = new LinkedHashMap<>();
            res.put("expend", String.format("%.2f", expend));
            res.put("income", String.format("%.2f", income));
            res.put("items", items);
            return res;
        });

        // 备案号: the config table's filings_number
        s.open("api/Config/getFilingsNumber", r -> {
            Map<String, Object> row = State.find(r.state.table("config"), "key", "filings_number");
            return Map.of("filings_number", row == null ? "" : State.str(row.get("value")));
        });

        // 团队资质: the team's qualification (status "1" = certified); logo and licence as the team stored them
        s.on("api/Team/getTeamAuth", r -> {
            Map<String, Object> team = State.find(r.state.teams, "team_id", r.require("team_id", "团队不存在"));
            if (team == null) throw new ApiError(400, "团队不存在");
            Map<String, Object> res = new LinkedHashMap<>();
            res.put("status", State.str(team.get("auth_status")));
            res.put("photo", State.str(team.get("auth_photo")));
            res.put("team_name", State.str(team.get("team_name")));
            res.put("address", State.str(team.get("auth_address")));
            String licence = State.str(team.get("business_img"));
            res.put("business_img", licence.isEmpty() || licence.startsWith("http") ? licence : BackendServer.BASE_URL + licence);
            res.put("backup_contact_tel", State.str(team.get("backup_contact_tel")));
            return res;
        });

        // 最近登录设备: the merchant's devices, the latest login first, its day as yyyy-MM-dd
        s.on("merchant/merchant/getDeviceList", r -> {
            List<Map<String, Object>> devices = State.findAll(r.state.table("devices"), "merchant_id", r.account().get("merchant_id"));
            devices.sort((a, b) -> Long.compare(MainEndpoints.time(b, "login_time"), MainEndpoints.time(a, "login_time")));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> d : devices) {
                Map<String, Object> row = new LinkedHashMap<>(d);
                row.remove("merchant_id");
                row.put("login_time", MainEndpoints.format("yyyy-MM-dd", MainEndpoints.time(d, "login_time")));
                out.add(row);
            }
            return out;
        });
    }

    static LocalDate date(String text) {
        try {
            return text.isEmpty() ? null : LocalDate.parse(text);
        } catch (java.time.format.DateTimeParseException e) {
            throw new ApiError(400, "日期格式错误");
        }
    }

    static LocalDate day(long seconds) {
        return Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    static int integer(String text, int fallback) {
        try {
            return text.isEmpty() ? fallback : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
