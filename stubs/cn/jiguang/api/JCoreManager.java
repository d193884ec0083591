// Stand-in for JCore's JCoreManager (cn.jiguang.api): SDK settings such as heartbeat_interval, kept.
package cn.jiguang.api;

import android.content.Context;
import android.os.Bundle;

public class JCoreManager {
    private static final Bundle configs = new Bundle();

    public static void setSDKConfigs(Context context, Bundle bundle) {
        if (bundle != null) configs.putAll(bundle);
    }
}
