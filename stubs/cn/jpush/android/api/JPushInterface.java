// Stand-in for JPush's JPushInterface (cn.jpush.android.api): the calls the app makes; answers
// come back asynchronously to the app's JPushMessageReceiver through JPushStandIn.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    private static volatile boolean debugMode;
    private static volatile boolean smartPushEnable = true;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void setSmartPushEnable(Context context, boolean enable) {
        smartPushEnable = enable;
    }

    /** Answered as onCommandResult cmd 2004, msg "connected" or "not connect". */
    public static boolean getConnectionState(Context context) {
        JPushStandIn.connectionState(context);
        return JPushStandIn.isConnected();
    }

    public static void setAlias(Context context, int sequence, String alias) {
        JPushStandIn.aliasOperation(context, sequence, alias, true, false);
    }

    public static void deleteAlias(Context context, int sequence) {
        JPushStandIn.aliasOperation(context, sequence, null, false, true);
    }

    public static void getAlias(Context context, int sequence) {
        JPushStandIn.aliasOperation(context, sequence, null, false, false);
    }

    public static void cleanTags(Context context, int sequence) {
        JPushStandIn.cleanTags(context, sequence);
    }
}
