// Stand-in for JCore's JCollectionAuth (cn.jiguang.api.utils): the privacy consent the SDK needs
// before it registers (see JPushUPSManager), and the auto-wakeup switch.
package cn.jiguang.api.utils;

import android.content.Context;

import cn.jpush.android.api.JPushStandIn;

public class JCollectionAuth {
    private static volatile boolean autoWakeup = true;

    public static void setAuth(Context context, boolean auth) {
        JPushStandIn.setAuthorized(auth);
    }

    public static void enableAutoWakeup(Context context, boolean enable) {
        autoWakeup = enable;
    }
}
