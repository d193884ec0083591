/*
 * Receives JPush callbacks and turns a few of them into app actions; the rest are only logged. On
 * notification arrival it posts an order refresh on EventBus, picks a sound or an in-app dialog
 * from the event field of the JSON extras, and saves a LogEvent record. Opening a notification
 * restarts MainActivity in a fresh task and stops any playing sound. A static Ringtone is shared
 * between the playing and stopping paths. Command results publish the push connection state and
 * restart push when not connected, and tag, alias and mobile number results go to
 * TagAliasOperatorHelper.
 */
package com.evsatro.runfast.push.jpush;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.alibaba.fastjson.JSON;
import com.evsatro.runfast.R;
import com.evsatro.runfast.application.KeloopApplication;
import com.evsatro.runfast.global.EventAction;
import com.evsatro.runfast.global.GlobalVariables;
import com.evsatro.runfast.model.LogEvent;
import com.evsatro.runfast.model.MessageEvent;
import com.evsatro.runfast.push.PushHelper;
import com.evsatro.runfast.ui.main.MainActivity;
import com.evsatro.runfast.utils.CommonUtils;
import com.evsatro.runfast.utils.LogUtil;
import com.evsatro.runfast.utils.ThreadUtils;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

/**
 * 自定义 JPush 消息接收器
 */
public class PushMessageReceiver extends JPushMessageReceiver {

    private static final String TAG = "PushMessageReceiver";
    /**
     * Static, so it outlives individual receiver instances. playSendSound replaces it on each
     * sound and onNotifyMessageOpened stops it. It is null until the first sound plays in this
     * process.
     */
    private static Ringtone mRingtone;

    /**
     * Custom messages are only logged; they cause no refresh, no sound and no saved record.
     */
    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        LogUtil.d(TAG, "[onMessage] " + customMessage);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        LogUtil.d(TAG, "[onNotifyMessageOpened] " + notificationMessage);


        Intent mainIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a receiver's non-activity context. Combined
        // with CLEAR_TASK, it finishes whatever was in the existing task first, so MainActivity
        // becomes the only activity there.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(mainIntent);

        // Tapping the notification silences a sound still playing from its arrival. The null check
        // covers the case where no sound has played yet.
        if (mRingtone != null && mRingtone.isPlaying()) mRingtone.stop();


    }

    @Override
    public void onMultiActionClicked(Context context, Intent intent) {
        LogUtil.d(TAG, "[onMultiActionClicked] 用户点击了通知栏按钮");
        Bundle bundle = intent.getExtras();
        String nActionExtra = bundle.getString("cn.jpush.android.NOTIFIACATION_ACTION_EXTRA");

        //开发者根据不同 Action 携带的 extra 字段来分配不同的动作。
        if (nActionExtra == null) {
            Log.d(TAG, "ACTION_NOTIFICATION_CLICK_ACTION nActionExtra is null");
            return;
        }
        // The action extra is matched against fixed names, and every branch, including the
        // fallback for unknown names, only logs.
        if (nActionExtra.equals("my_extra1")) {
            LogUtil.d(TAG, "[onMultiActionClicked] 用户点击通知栏按钮一");
        } else if (nActionExtra.equals("my_extra2")) {
            LogUtil.d(TAG, "[onMultiActionClicked] 用户点击通知栏按钮二");
        } else if (nActionExtra.equals("my_extra3")) {
            LogUtil.d(TAG, "[onMultiActionClicked] 用户点击通知栏按钮三");
        } else {
            LogUtil.d(TAG, "[onMultiActionClicked] 用户点击通知栏按钮未定义");
        }
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        LogUtil.d(TAG, "[onNotifyMessageArrived] " + notificationMessage);

        //获取event值
        String notificationExtras = notificationMessage.notificationExtras;
        // Extras that are missing or not a JSON object carry no event; the refresh is still posted
        // and the arrival logged below.
        String event = null;
        try {
            event = JSON.parseObject(notificationExtras).getString("event");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String notificationTitle = notificationMessage.notificationTitle;
        String notificationContent = notificationMessage.notificationContent;

        // Posted for every arrival, before the event is inspected. Subscribers to
        // PUSH_REFRESH_ORDERS therefore reload even when the extras could not be parsed.
        EventBus.getDefault().post(new MessageEvent<>(EventAction.PUSH_REFRESH_ORDERS));

        // Events other than M1 to M4 and M6, and a missing event, play nothing.
        switch (Objects.toString(event, "")) {
            // Objects.toString maps a null event to the empty string, because switching on a null
            // String throws NullPointerException. For example, extras without an event key give
            // null, which becomes the empty string and matches no case.
            case "M1": {
                playSendSound(context, R.raw.incoming_order);
                break;
            }
            case "M2": {
                playSendSound(context, R.raw.m2jiedan);
                break;
            }
            case "M3": {
                playSendSound(context, R.raw.m3songda);
                break;
            }
            case "M4": {
                playSendSound(context, R.raw.update);
                break;
            }
            case "M6": {
                // M6 shows the title and content in an application dialog instead of playing a
                // sound. It is posted through ThreadUtils.runOnUiThread so the dialog is built on
                // the main thread. The two strings were read into locals earlier so the lambda can
                // capture them.
                ThreadUtils.runOnUiThread(() -> {
                    KeloopApplication.Companion.getInstance().showDialog(notificationTitle, notificationContent);
                });
                break;
            }
        }

        //记录
        LogEvent logEvent = new LogEvent();
        logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
        logEvent.setAppInfo(CommonUtils.getAppInfo());
        // When no merchant is set, the phone field is stored as an empty string.
        logEvent.setUserTel(GlobalVariables.INSTANCE.getMerchant() == null ? "" : GlobalVariables.INSTANCE.getMerchant().getTel());
        String topics = GlobalVariables.INSTANCE.getAlias();
        logEvent.setTopics(topics);
        // The raw extras string is stored after a tab, even when it failed to parse, so the record
        // keeps exactly what arrived.
        logEvent.setEvent("onNotifyMessageArrived\t" + notificationExtras);
        logEvent.setTime(CommonUtils.getTime());
        logEvent.setDate(CommonUtils.getDate());
        logEvent.save();
    }

    @Override
    public void onNotifyMessageDismiss(Context context, NotificationMessage notificationMessage) {
        LogUtil.d(TAG, "[onNotifyMessageDismiss] " + notificationMessage);
    }

    @Override
    public void onRegister(Context context, String registrationId) {
        LogUtil.d(TAG, "[onRegister] " + registrationId);
    }

    @Override
    public void onConnected(Context context, boolean isConnected) {
        LogUtil.d(TAG, "[onConnected] " + isConnected);

        //记录
        LogEvent logEvent = new LogEvent();
        logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
        logEvent.setAppInfo(CommonUtils.getAppInfo());
        logEvent.setUserTel(GlobalVariables.INSTANCE.getMerchant() == null ? "" : GlobalVariables.INSTANCE.getMerchant().getTel());
        String topics = GlobalVariables.INSTANCE.getAlias();
        logEvent.setTopics(topics);
        // Each connection change is recorded like an arrival, as onConnected, then a tab, then
        // true or false.
        logEvent.setEvent("onConnected\t" + isConnected);
        logEvent.setTime(CommonUtils.getTime());
        logEvent.setDate(CommonUtils.getDate());
        logEvent.save();


    }

    @Override
    public void onCommandResult(Context context, CmdMessage cmdMessage) {
        LogUtil.d(TAG, "[onCommandResult] " + cmdMessage);


        // Only command code 2004 is acted on. A msg of exactly "connected" publishes true. Any
        // other msg publishes false and then calls PushHelper.startPush(false); this includes
        // null, since Objects.equals accepts null.
        if (cmdMessage.cmd == 2004) {
            if (Objects.equals(cmdMessage.msg, "connected")) {
                EventBus.getDefault().post(new MessageEvent<>(EventAction.SET_PUSH_CONNECT_STATE, true));
            } else {
                EventBus.getDefault().post(new MessageEvent<>(EventAction.SET_PUSH_CONNECT_STATE, false));
                PushHelper.INSTANCE.startPush(false);
            }
        }
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        LogUtil.d(TAG, "[onTagOperatorResult] " + jPushMessage);
        // The helper receives the result before the superclass handler runs. The check-tag, alias
        // and mobile number callbacks below follow the same order.
        TagAliasOperatorHelper.getInstance().onTagOperatorResult(context, jPushMessage);
        super.onTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        LogUtil.d(TAG, "[onCheckTagOperatorResult] " + jPushMessage);
        TagAliasOperatorHelper.getInstance().onCheckTagOperatorResult(context, jPushMessage);
        super.onCheckTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        LogUtil.d(TAG, "[onAliasOperatorResult] " + jPushMessage);
        TagAliasOperatorHelper.getInstance().onAliasOperatorResult(context, jPushMessage);
        super.onAliasOperatorResult(context, jPushMessage);
    }

    @Override
    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
        LogUtil.d(TAG, "[onMobileNumberOperatorResult] " + jPushMessage);
        TagAliasOperatorHelper.getInstance().onMobileNumberOperatorResult(context, jPushMessage);
        super.onMobileNumberOperatorResult(context, jPushMessage);
    }

    @Override
    public void onNotificationSettingsCheck(Context context, boolean isOn, int source) {
        super.onNotificationSettingsCheck(context, isOn, source);
        LogUtil.d(TAG, "[onNotificationSettingsCheck] isOn:" + isOn + ",source:" + source);
    }

    /**
     * Each call stops and drops any previous ringtone, then builds a new one from an
     * android.resource URI made of the package name and the resource id. A new arrival therefore
     * cuts off the earlier sound instead of overlapping it. The application context is passed so
     * the ringtone does not hold the receiver's context.
     */
    public synchronized void playSendSound(Context context, int soundResId) {
        if (mRingtone == null) {
            Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundResId);
            mRingtone = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
        } else {
            mRingtone.stop();
            mRingtone = null;
            Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundResId);
            mRingtone = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
        }
        // USAGE_MEDIA with a music content type plays the sound on the media stream, so media
        // volume, not ringer volume, controls how loud it is.
        mRingtone.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());
        // A just-created ringtone is not playing yet, so this check does not block its first play.
        if (!mRingtone.isPlaying()) mRingtone.play();
    }

}
