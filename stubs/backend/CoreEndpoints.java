// Backend stand-in (replaces the platform's server): merchant info, push alias topics and image upload.
package backend;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public final class CoreEndpoints {
    private CoreEndpoints() {}

    public static void register(BackendServer s) {
        // 获取商户信息
        s.on("merchant/merchant/getInfo", r -> r.state.merchantView(r.account()));

        // 获取商户监听团队: the push alias first, then the team's topic
        s.on("Api/Subscribe/getMerchantTopic", r -> {
            Map<String, Object> m = r.account();
            List<String> topics = new ArrayList<>();
            String alias = State.str(m.get("alias"));
            if (!alias.isEmpty()) topics.add(alias);
            topics.add("team_" + State.str(m.get("team_id")));
            return topics;
        });

        // 上传图片: field img = "data:image/...;base64,<data>"; answers the URL where the file is served
        s.on("api/tool/uploadImg", r -> {
            String img = r.require("img", "请选择图片");
            int comma = img.indexOf(',');
            if (!img.startsWith("data:image/") || comma < 0) throw new ApiError(400, "图片格式错误");
            byte[] bytes;
            try {
                bytes = Base64.getMimeDecoder().decode(img.substring(comma + 1));
            } catch (IllegalArgumentException e) {
                throw new ApiError(400, "图片格式错误");
            }
            if (bytes.length == 0) throw new ApiError(400, "图片格式错误");
            String ext = img.substring("data:image/".length(), img.indexOf(';') > 0 ? img.indexOf(';') : comma);
            String name = "img" + (r.state.uploads.size() + 1) + "_" + State.now() + "." + ext;
            r.state.uploads.put(name, bytes);
            String type = "image/" + ext;
            s.open("uploads/" + name, q -> {
                byte[] b = q.state.uploads.get(name);
                if (b == null) throw new ApiError(404, "文件不存在");
                return new BackendServer.Raw(type, b);
            });
            return BackendServer.BASE_URL + "uploads/" + name;
        });
    }
}
