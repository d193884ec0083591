// Stand-in for JPush's JPushUPSManager (cn.jpush.android.ups): registerToken starts the SDK; the
// result comes back on the main thread. It fails (returnCode -1) without an app key or while
// JCollectionAuth.setAuth(false) holds.
package cn.jpush.android.ups;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.jpush.android.api.JPushStandIn;

public class JPushUPSManager {
    public static void registerToken(Context context, String appId, String appKey, String appSecret,
                                     UPSRegisterCallBack callBack) {
        final Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            TokenResult result = TextUtils.isEmpty(appId) || !JPushStandIn.isAuthorized()
                    ? new TokenResult(null, -1)
                    : new TokenResult(JPushStandIn.register(app), 0);
            if (callBack != null) callBack.onResult(result);
        });
    }
}
