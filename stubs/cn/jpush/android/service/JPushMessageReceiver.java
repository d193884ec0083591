// Stand-in for JPush's JPushMessageReceiver (cn.jpush.android.service): the base of the app's
// receiver; onReceive hands each message from the service (JPushStandIn) to its callback.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.JPushStandIn;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String kind = intent.getStringExtra(JPushStandIn.EXTRA_KIND);
        Object value = intent.getSerializableExtra(JPushStandIn.EXTRA_VALUE);
        // Only the kinds JPushStandIn sends reach a callback, and a missing or unknown kind is
        // dropped, so onMultiActionClicked, onNotifyMessageDismiss, onCheckTagOperatorResult and
        // onMobileNumberOperatorResult are never called by this stub, unlike the JPush SDK, which
        // calls them on those events.
        if (kind == null) return;
        switch (kind) {
            case "register": onRegister(context, (String) value); break;
            case "connected": onConnected(context, (Boolean) value); break;
            case "settings_check": onNotificationSettingsCheck(context, (Boolean) value, 0); break;
            case "command": onCommandResult(context, (CmdMessage) value); break;
            case "alias": onAliasOperatorResult(context, (JPushMessage) value); break;
            case "tag": onTagOperatorResult(context, (JPushMessage) value); break;
            case "message": onMessage(context, (CustomMessage) value); break;
            case "notify_arrived": onNotifyMessageArrived(context, (NotificationMessage) value); break;
            case "notify_opened": onNotifyMessageOpened(context, (NotificationMessage) value); break;
            default: break;
        }
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onMultiActionClicked(Context context, Intent intent) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onConnected(Context context, boolean isConnected) {
    }

    public void onCommandResult(Context context, CmdMessage cmdMessage) {
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onNotificationSettingsCheck(Context context, boolean isOn, int source) {
    }
}
