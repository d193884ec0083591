// Backend stand-in (replaces the platform's server): login, agreements, captcha, SMS, password reset and team endpoints.
package backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import javax.imageio.ImageIO;

public final class LoginEndpoints {
    private LoginEndpoints() {}

    /** Wrong passwords of one phone after which every login of it needs the image captcha. */
    static final int CAPTCHA_AFTER_FAILURES = 2;
    private static final Random RANDOM = new Random();

    public static void register(BackendServer s) {
        // 系统规则权限: the rule ids switched on in the seed's app_rules table
        s.open("merchant/merchant/getAppRuleIds", r -> {
            List<String> ids = new ArrayList<>();
            for (Map<String, Object> rule : r.state.table("app_rules")) ids.add(State.str(rule.get("rule_id")));
            return Map.of("ruleId", ids);
        });

        // 协议列表: type = terminal (2 merchant app); team_id (or merchant_id) adds that team's own agreements;
        // is_origin = 1 adds the platform's; is_login = 1 keeps those shown at login; is_content = 0 drops the text
        s.open("api/TeamAgreement/getAgreements", r -> {
            String teamId = r.param("team_id");
            if (teamId.isEmpty() && !r.param("merchant_id").isEmpty()) {
                teamId = State.str(State.find(r.state.merchants, "merchant_id", r.param("merchant_id")).get("team_id"));
            }
            boolean origin = !"0".equals(r.param("is_origin")) || teamId.isEmpty();
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> a : r.state.agreements) {
                String team = State.str(a.get("team_id"));
                if (!(team.isEmpty() ? origin : team.equals(teamId))) continue;
                if (!r.param("type").isEmpty() && !r.param("type").equals(State.str(a.get("terminal")))) continue;
                if ("1".equals(r.param("is_login")) && !"1".equals(State.str(a.get("is_login")))) continue;
                Map<String, Object> row = new LinkedHashMap<>(a);
                if ("0".equals(r.param("is_content"))) row.remove("content");
                out.add(row);
            }
            return out;
        });

        // 单个协议: the page (its HTML content) as raw HTML (by id, else the team's agreement of that type, else the platform's)
        s.open("api/TeamAgreement/getOneAgreement", r -> {
            Map<String, Object> a = r.param("id").isEmpty() ? null : State.find(r.state.agreements, "id", r.param("id"));
            for (Map<String, Object> row : State.findAll(r.state.agreements, "agreement_type", r.param("type"))) {
                String team = State.str(row.get("team_id"));
                if (a == null && team.equals(r.param("team_id"))) a = row;
            }
            if (a == null) {
                for (Map<String, Object> row : State.findAll(r.state.agreements, "agreement_type", r.param("type"))) {
                    if (a == null && State.str(row.get("team_id")).isEmpty()) a = row;
                }
            }
            if (a == null) throw new ApiError(404, "协议不存在");
            return new BackendServer.Raw("text/html; charset=utf-8", State.str(a.get("content")).getBytes(StandardCharsets.UTF_8));
        });

        // 图形验证码: four digits drawn into a PNG; the code is kept in the outbox under its vid
        s.open("Api/Verify/getImageVerify", r -> {
            String code = String.format("%04d", RANDOM.nextInt(10000));
            String vid = UUID.randomUUID().toString().replace("-", "");
            r.state.outbox.captcha(vid, code);
            return Map.of("vid", vid, "image", "data:image/png;base64," + Base64.getEncoder().encodeToString(drawDigits(code)));
        });

        // 短信验证码 (登录 mess_type 6, 找回密码 mess_type 2): signed request, the code goes to the outbox
        s.open("Api/Verify/sendMessageV2", r -> {
            String tel = r.require("tel", "请填写手机号");
            String messType = r.param("mess_type");
            String signed = "login_terminal=2&mess_type=" + messType + "&once=" + r.param("once") + "&tel=" + tel
                    + "&timestamp=" + r.param("timestamp");
            String sign = r.param("sign").isEmpty() ? r.param("signature") : r.param("sign");
            if (!md5(md5(signed)).equals(sign)) throw new ApiError(400, "签名错误");
            if (Math.abs(State.now() - parseLong(r.param("timestamp"))) > 300) throw new ApiError(400, "请求已过期");
            String phone = phone(tel);
            if ("2".equals(messType) && accounts(r.state, tel).isEmpty()) throw new ApiError(400, "账号不存在");
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            r.state.outbox.sms(phone, code);
            return Map.of("tel", phone);
        });

        // 该手机号所在的团队与登录账号
        s.open("merchant/merchant/checkMultiTeam", r -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> m : State.findAll(r.state.merchants, "tel", r.param("tel"))) {
                Map<String, Object> team = State.find(r.state.teams, "team_id", m.get("team_id"));
                out.add(Map.of("team_id", State.str(m.get("team_id")), "team_name", State.str(team.get("team_name")),
                        "login_name", State.str(m.get("login_name"))));
            }
            return out;
        });

        // 手机号是否为商户
        s.open("merchant/merchant/checkMerchant", r -> {
            int n = State.findAll(r.state.merchants, "tel", r.require("tel", "请填写手机号")).size();
            if (n == 0) throw new ApiError(400, "该手机号未注册");
            return Map.of("count", n);
        });

        // 登录 (passwords are kept as md5(md5(password))): login_type 1 密码, 3 短信验证码 (an unknown phone registers under the team of team_tel)
        s.open("merchant/merchant/login2", r -> {
            State st = r.state;
            String tel = r.require("tel", "请填写手机号");
            String phone = phone(tel);
            Map<String, Object> failures = row(st.table("login_failures"), "tel", phone);
            int failed = (int) parseLong(State.str(failures.get("count")));
            if (failed >= CAPTCHA_AFTER_FAILURES) {
                // each captcha answers one try
                String code = st.outbox.captchas.get(r.param("vid"));
                boolean used = State.find(st.table("used_captchas"), "vid", r.param("vid")) != null;
                st.table("used_captchas").add(new LinkedHashMap<>(Map.of("vid", r.param("vid"))));
                if (code == null || used || !code.equals(r.param("image_code"))) throw new ApiError(207, "请输入正确的图形验证码");
            }
            List<Map<String, Object>> matched = new ArrayList<>();
            if ("3".equals(r.param("login_type"))) {
                String code = st.outbox.lastSms(phone);
                if (code == null || !code.equals(r.param("code"))) throw new ApiError(400, "验证码错误");
                matched.addAll(accounts(st, tel));
                if (matched.isEmpty()) matched.add(register(st, phone, r.param("team_tel")));
            } else {
                for (Map<String, Object> m : accounts(st, tel)) {
                    if (State.str(m.get("password")).equals(md5(md5(r.param("password"))))) matched.add(m);
                }
                if (matched.isEmpty()) {
                    failures.put("count", failed + 1);
                    if (failed + 1 >= CAPTCHA_AFTER_FAILURES) throw new ApiError(207, "密码错误次数过多，请输入图形验证码");
                    throw new ApiError(400, "账号或密码错误");
                }
            }
            failures.put("count", 0);
            if (matched.size() > 1) {
                // several teams: a token that only chooses one of the matched accounts
                String token = UUID.randomUUID().toString().replace("-", "");
                List<String> ids = new ArrayList<>();
                for (Map<String, Object> m : matched) ids.add(State.str(m.get("merchant_id")));
                st.table("team_tokens").add(new LinkedHashMap<>(Map.of("token", token, "tel", phone, "merchant_ids", ids)));
                throw new ApiError(208, "该手机号已加入多个团队，请选择团队", Map.of("token", token));
            }
            return login(st, matched.get(0));
        });

        // 多团队登录: the 208 token picks one of its accounts by login name
        s.open("merchant/merchant/chooseTeamLogin", r -> {
            Map<String, Object> pending = State.find(r.state.table("team_tokens"), "token", r.token());
            if (pending == null || !State.str(pending.get("tel")).equals(r.param("tel"))) {
                throw new ApiError(State.TOKEN_INVALID, "登录已失效，请重新登录");
            }
            for (Object id : (List<?>) pending.get("merchant_ids")) {
                Map<String, Object> m = State.find(r.state.merchants, "merchant_id", id);
                if (State.str(m.get("login_name")).equals(r.param("login_name"))) {
                    r.state.table("team_tokens").remove(pending);
                    return login(r.state, m);
                }
            }
            throw new ApiError(400, "请选择正确的团队");
        });

        // 找回密码: the SMS code of "tel" or "tel@login_name" gives a token that may only set the password
        s.open("merchant/merchant/findPwd", r -> {
            String tel = r.require("tel", "请填写手机号");
            String code = r.state.outbox.lastSms(phone(tel));
            if (code == null || !code.equals(r.param("code"))) throw new ApiError(400, "验证码错误");
            List<Map<String, Object>> found = accounts(r.state, tel);
            if (found.size() != 1) throw new ApiError(400, found.isEmpty() ? "账号不存在" : "请填写登录账号");
            String token = UUID.randomUUID().toString().replace("-", "");
            r.state.table("reset_tokens").add(new LinkedHashMap<>(Map.of("token", token,
                    "merchant_id", State.str(found.get(0).get("merchant_id")))));
            return Map.of("token", token);
        });

        // 修改密码: with a findPwd token or a login; the account's other logins end
        s.open("merchant/merchant/modifyPassword", r -> {
            String password = r.require("password", "请输入新密码");
            Map<String, Object> reset = State.find(r.state.table("reset_tokens"), "token", r.token());
            Map<String, Object> m = reset != null ? State.find(r.state.merchants, "merchant_id", reset.get("merchant_id"))
                    : r.account();
            r.state.table("reset_tokens").remove(reset);
            m.put("password", md5(md5(password)));
            r.state.sessions.values().removeIf(id -> id.equals(State.str(m.get("merchant_id"))));
            return Map.of("merchant_id", State.str(m.get("merchant_id")));
        });
    }

    /** The accounts a login name stands for: "tel" (all of its teams) or "tel@login_name". */
    static List<Map<String, Object>> accounts(State st, String tel) {
        List<Map<String, Object>> all = State.findAll(st.merchants, "tel", phone(tel));
        if (!tel.contains("@")) return all;
        List<Map<String, Object>> one = new ArrayList<>();
        for (Map<String, Object> m : all) {
            if (State.str(m.get("login_name")).equals(tel.substring(tel.indexOf('@') + 1))) one.add(m);
        }
        return one;
    }

    static String phone(String tel) {
        return tel.contains("@") ? tel.substring(0, tel.indexOf('@')) : tel;
    }

    private static Map<String, Object> login(State st, Map<String, Object> m) {
        return Map.of("token", st.newToken(m), "merchant", st.merchantView(m));
    }

    /** A new account under the team whose phone is team_tel, with an empty profile shaped like the others. */
    private static Map<String, Object> register(State st, String phone, String teamTel) {
        Map<String, Object> team = State.find(st.teams, "team_tel", teamTel);
        if (teamTel.isEmpty() || team == null) throw new ApiError(400, "该手机号未注册，请填写所属团队的手机号");
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : st.merchants.get(0).entrySet()) {
            m.put(e.getKey(), e.getValue() instanceof String ? "" : e.getValue());
        }
        m.put("merchant_id", State.nextId(st.merchants, "merchant_id"));
        m.put("tel", phone);
        m.put("login_name", phone);
        m.put("merchant_name", "商户" + phone.substring(Math.max(0, phone.length() - 4)));
        m.put("team_id", State.str(team.get("team_id")));
        st.merchants.add(m);
        return m;
    }

    private static Map<String, Object> row(List<Map<String, Object>> table, String field, String value) {
        Map<String, Object> row = State.find(table, field, value);
        if (row == null) {
            row = new LinkedHashMap<>();
            row.put(field, value);
            table.add(row);
        }
        return row;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 3x5 digit glyphs, one row of three bits each. */
    private static final int[][] GLYPHS = {
            {7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
            {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7}};

    private static byte[] drawDigits(String code) throws Exception {
        int scale = 5;
        BufferedImage img = new BufferedImage(code.length() * 4 * scale + scale, 7 * scale, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < img.getWidth(); x++) for (int y = 0; y < img.getHeight(); y++) img.setRGB(x, y, 0xF2F2F2);
        for (int i = 0; i < code.length(); i++) {
            int[] g = GLYPHS[code.charAt(i) - '0'];
            for (int row = 0; row < 5; row++) for (int col = 0; col < 3; col++) {
                if ((g[row] >> (2 - col) & 1) == 0) continue;
                for (int dx = 0; dx < scale; dx++) for (int dy = 0; dy < scale; dy++) {
                    img.setRGB((i * 4 + col + 1) * scale + dx, (row + 1) * scale + dy, 0x1E88E5);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
