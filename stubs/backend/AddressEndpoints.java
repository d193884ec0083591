// Backend stand-in (replaces the platform's server): addresses and profile — cities for the city chooser, the
// delivery-range check, the merchant's common addresses (list, save, delete) and the merchant info update.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class AddressEndpoints {
    private AddressEndpoints() {}

    static final String[] ADDRESS_FIELDS = {"contact_name", "contact_tel", "address", "detail", "tag"};

    public static void register(BackendServer s) {
        // 城市列表: grouped by initial letter; search matches the name or the start of its pinyin
        s.on("Api/Area/getAddressCity", r -> {
            String search = r.param("search").trim().toLowerCase(Locale.ROOT);
            Map<String, List<String>> groups = new TreeMap<>();
            for (Map<String, Object> c : r.state.table("cities")) {
                String name = State.str(c.get("name"));
                if (!search.isEmpty() && !name.contains(search) && !State.str(c.get("pinyin")).startsWith(search)) continue;
                groups.computeIfAbsent(State.str(c.get("letter")), k -> new ArrayList<>()).add(name);
            }
            List<Map<String, Object>> out = new ArrayList<>();
            groups.forEach((letter, names) -> out.add(Map.of("letter", letter, "lists", names)));
            return out;
        });

        // 坐标是否在配送范围内: inside one of the service areas of the merchant's team
        s.on("merchant/merchant/checkTagInRange", r -> {
            double[] p = lngLat(r.require("tag", "请选择地址"));
            boolean in = false;
            for (Map<String, Object> a : State.findAll(r.state.table("service_areas"), "team_id", r.account().get("team_id"))) {
                in |= p[0] >= MainEndpoints.parse(a.get("min_lng")) && p[0] <= MainEndpoints.parse(a.get("max_lng"))
                        && p[1] >= MainEndpoints.parse(a.get("min_lat")) && p[1] <= MainEndpoints.parse(a.get("max_lat"));
            }
            return Map.of("inner_range", in ? "1" : "0");
        });

        // 常用地址列表
        s.on("merchant/address/getAddressList", r -> State.findAll(r.state.addresses, "merchant_id", r.account().get("merchant_id")));

        // 保存地址: a new one, or with id an update of one of the merchant's
        s.on("merchant/address/saveAddress", r -> {
            r.require("address", "请选择地址");
            r.require("contact_tel", "请填写联系电话");
            lngLat(r.require("tag", "请选择地址"));
            Map<String, Object> row;
            if (r.param("id").isEmpty()) {
                row = new LinkedHashMap<>();
                row.put("id", State.nextId(r.state.addresses, "id"));
                row.put("merchant_id", State.str(r.account().get("merchant_id")));
                r.state.addresses.add(row);
            } else {
                row = ownAddress(r);
            }
            for (String f : ADDRESS_FIELDS) row.put(f, r.param(f).trim());
            return row;
        });

        // 删除地址
        s.on("merchant/address/deleteAddress", r -> {
            r.state.addresses.remove(ownAddress(r));
            return null;
        });

        // 修改商户信息: the region given by ids that must nest (province > city > area)
        s.on("Api/Merchant/updateMerchant", r -> {
            Map<String, Object> m = r.account();
            String name = r.require("merchant_name", "请填写商户名称");
            String contact = r.require("contact_tel", "请填写联系电话");
            if (contact.length() < 7) throw new ApiError(400, "联系电话输入不正确");
            Map<String, Object> province = child(r.state.areas, r.param("province"));
            Map<String, Object> city = province == null ? null : child(children(province), r.param("city"));
            Map<String, Object> area = city == null ? null : child(children(city), r.param("area"));
            if (area == null && (city == null || !children(city).isEmpty())) throw new ApiError(400, "请选择正确的省市区");
            String address = r.require("address", "请选择地址");
            String tag = r.require("tag", "请选择地址");
            lngLat(tag);
            m.put("merchant_name", name);
            m.put("contact_tel", contact);
            m.put("province", province.get("id"));
            m.put("province_name", province.get("name"));
            m.put("city", city.get("id"));
            m.put("city_name", city.get("name"));
            m.put("area", area == null ? "" : area.get("id"));
            m.put("area_name", area == null ? "" : area.get("name"));
            m.put("address", address);
            m.put("tag", tag);
            m.put("photo", r.param("photo"));
            return null;
        });
    }

    /** "lng,lat" as {lng, lat}; code 400 otherwise. */
    static double[] lngLat(String tag) {
        String[] p = tag.split(",");
        try {
            if (p.length == 2) return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (NumberFormatException ignored) {
        }
        throw new ApiError(400, "坐标格式错误");
    }

    private static Map<String, Object> ownAddress(Request r) {
        Map<String, Object> row = State.find(r.state.addresses, "id", r.require("id", "地址不存在"));
        if (row == null || !State.str(row.get("merchant_id")).equals(State.str(r.account().get("merchant_id")))) {
            throw new ApiError(400, "地址不存在");
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> children(Map<String, Object> node) {
        Object c = node.get("children");
        return c instanceof List ? (List<Map<String, Object>>) c : List.of();
    }

    private static Map<String, Object> child(List<Map<String, Object>> nodes, String id) {
        return id.isEmpty() ? null : State.find(nodes, "id", id);
    }
}
