// Stand-in for Aliyun SLS's SLSLog (com.aliyun.sls.android.sdk): the SDK's own logcat output,
// off until enableLog().
package com.aliyun.sls.android.sdk;

import android.util.Log;

public class SLSLog {
    private static volatile boolean enabled;

    public static void enableLog() {
        enabled = true;
    }

    static void logD(String msg) {
        if (enabled) Log.d("SLSLog", msg);
    }
}
