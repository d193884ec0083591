// Part of the stand-in for JPush (cn.jpush.android, a push service that can't be reached here):
// not JPush API. It holds the state the push service would hold (auth, connection, registration
// id, alias) and delivers the service's answers to the app's JPushMessageReceiver (the
// receiver the manifest declares for cn.jpush.android.intent.RECEIVER_MESSAGE) as broadcasts.
// A test or run drives and reads it: setConnected, getAlias, notificationArrived/Opened, messageArrived.
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.UUID;

public final class JPushStandIn {
    public static final String ACTION = "cn.jpush.android.intent.RECEIVER_MESSAGE";
    public static final String EXTRA_KIND = "standin_kind";
    public static final String EXTRA_VALUE = "standin_value";

    private static volatile boolean authorized = true;
    private static volatile boolean connected;
    private static volatile String alias;

    private JPushStandIn() {
    }

    public static boolean isAuthorized() {
        return authorized;
    }

    public static void setAuthorized(boolean value) {
        authorized = value;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static String getAlias() {
        return alias;
    }

    /** The link to the service comes up or drops; the receiver hears onConnected. */
    public static void setConnected(Context context, boolean value) {
        boolean changed = connected != value;
        connected = value;
        if (changed) deliver(context, "connected", value);
    }

    /** Registration after the SDK starts: a stable registration id, then the link comes up. */
    public static String register(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("jpush_standin", Context.MODE_PRIVATE);
        String id = prefs.getString("registration_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            prefs.edit().putString("registration_id", id).apply();
        }
        deliver(context, "register", id);
        setConnected(context, true);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        deliver(context, "settings_check", nm == null || nm.areNotificationsEnabled());
        return id;
    }

    /** A notification the server pushed has arrived (extras: the JSON text the server sent). */
    public static void notificationArrived(Context context, NotificationMessage message) {
        deliver(context, "notify_arrived", message);
    }

    /** A custom message (no notification) the server pushed has arrived. */
    public static void messageArrived(Context context, CustomMessage message) {
        deliver(context, "message", message);
    }

    /** The user tapped a notification. */
    public static void notificationOpened(Context context, NotificationMessage message) {
        deliver(context, "notify_opened", message);
    }

    static void aliasOperation(Context context, int sequence, String newAlias, boolean set, boolean clear) {
        JPushMessage m = new JPushMessage();
        m.sequence = sequence;
        if (!connected) {
            m.errorCode = 6002; // timeout: no link to the service
        } else if (set && !validAlias(newAlias)) {
            m.errorCode = 6003; // invalid alias
        } else {
            if (set) alias = newAlias;
            if (clear) alias = null;
            m.alias = alias;
        }
        deliver(context, "alias", m);
    }

    static void cleanTags(Context context, int sequence) {
        JPushMessage m = new JPushMessage();
        m.sequence = sequence;
        if (!connected) {
            m.errorCode = 6002;
        }
        deliver(context, "tag", m); // the app sets no tags, so there are none to clear
    }

    static void connectionState(Context context) {
        CmdMessage m = new CmdMessage();
        m.cmd = 2004;
        m.msg = connected ? "connected" : "not connect";
        deliver(context, "command", m);
    }

    /** Alias rules of the service: 1-40 bytes of letters, digits, _ @ ! # $ & * + = . | or CJK. */
    private static boolean validAlias(String a) {
        return a != null && !a.isEmpty() && a.getBytes(java.nio.charset.StandardCharsets.UTF_8).length <= 40
                && a.matches("[\\w@!#$&*+=.|\\u4e00-\\u9fa5]+");
    }

    private static void deliver(Context context, String kind, Serializable value) {
        Intent intent = new Intent(ACTION);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra(EXTRA_KIND, kind);
        intent.putExtra(EXTRA_VALUE, value);
        context.sendBroadcast(intent);
    }
}
