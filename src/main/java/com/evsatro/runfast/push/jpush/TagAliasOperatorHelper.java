/*
 * Routes push alias and tag operations to JPushInterface and matches their asynchronous results
 * back by sequence number. handleAction records each request in pending before calling the SDK,
 * and the result callbacks look it up and remove it. Alias set and get results post MessageEvents
 * carrying a Boolean. The caller must use a fresh sequence for each call, because a repeated one
 * overwrites the earlier pending entry.
 */
package com.evsatro.runfast.push.jpush;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.evsatro.runfast.global.EventAction;
import com.evsatro.runfast.global.GlobalVariables;
import com.evsatro.runfast.model.MessageEvent;
import com.evsatro.runfast.utils.LogUtil;

import org.greenrobot.eventbus.EventBus;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;

/**
 * 极光别名/标签操作：按 sequence 记下每次操作，结果回来时据此判断别名状态，
 * 以 MessageEvent(SET_PUSH_ALIAS_STATE / PUSH_RESET_ALIAS, Boolean) 通知推送设置页。
 */
public class TagAliasOperatorHelper {
    private static final String TAG = "TagAliasOperatorHelper";

    /**
     * Action codes stored in TagAliasBean.action; ACTION_CLEAN applies only to tags.
     */
    public static final int ACTION_SET = 2;
    public static final int ACTION_DELETE = 3;
    public static final int ACTION_CLEAN = 4;
    public static final int ACTION_GET = 5;

    private static final TagAliasOperatorHelper INSTANCE = new TagAliasOperatorHelper();

    /** 进行中的操作，key 为 sequence */
    private final SparseArray<TagAliasBean> pending = new SparseArray<>();

    private TagAliasOperatorHelper() {
    }

    public static TagAliasOperatorHelper getInstance() {
        return INSTANCE;
    }

    /**
     * One requested operation: isAliasAction selects alias or tag handling, and alias is read only
     * for ACTION_SET.
     */
    public static class TagAliasBean {
        public int action;
        public boolean isAliasAction;
        public String alias;

        @Override
        public String toString() {
            return "TagAliasBean{action=" + action + ", isAliasAction=" + isAliasAction + ", alias='" + alias + "'}";
        }
    }

    public void handleAction(Context context, int sequence, TagAliasBean bean) {
        if (bean == null) {
            return;
        }
        LogUtil.d(TAG, "handleAction " + sequence + " " + bean);
        // Stored before the SDK call so that a result arriving quickly still finds its bean.
        pending.put(sequence, bean);
        if (bean.isAliasAction) {
            switch (bean.action) {
                case ACTION_SET:
                    // An empty alias never reaches the SDK; the failure is reported at once as
                    // PUSH_RESET_ALIAS false.
                    if (TextUtils.isEmpty(bean.alias)) {
                        pending.remove(sequence);
                        EventBus.getDefault().post(new MessageEvent<>(EventAction.PUSH_RESET_ALIAS, false));
                        return;
                    }
                    JPushInterface.setAlias(context, sequence, bean.alias);
                    break;
                case ACTION_DELETE:
                    JPushInterface.deleteAlias(context, sequence);
                    break;
                case ACTION_GET:
                    JPushInterface.getAlias(context, sequence);
                    break;
                default:
                    // Unknown actions are dropped from pending, so no result is waited for.
                    pending.remove(sequence);
                    LogUtil.d(TAG, "unsupported alias action " + bean.action);
            }
        } else if (bean.action == ACTION_CLEAN) {
            // onTagOperatorResult later removes this entry without posting anything.
            JPushInterface.cleanTags(context, sequence);
        } else {
            pending.remove(sequence);
            LogUtil.d(TAG, "unsupported tag action " + bean.action);
        }
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        int sequence = jPushMessage.getSequence();
        TagAliasBean bean = pending.get(sequence);
        // Removed whether or not the operation succeeded, so each sequence is answered once.
        pending.remove(sequence);
        boolean success = jPushMessage.getErrorCode() == 0;
        LogUtil.d(TAG, "alias result seq=" + sequence + " code=" + jPushMessage.getErrorCode()
                + " alias=" + jPushMessage.getAlias());
        // Results for sequences that were never recorded, or were already handled, are only
        // logged.
        if (bean == null) {
            return;
        }
        // Delete results match neither branch and post nothing.
        if (bean.action == ACTION_GET) {
            // 别名正常：查询成功且与服务器下发的别名一致
            String alias = jPushMessage.getAlias();
            // Example: a successful get returning "abc" while GlobalVariables holds "abd" still
            // reports false.
            boolean normal = success && !TextUtils.isEmpty(alias) && alias.equals(GlobalVariables.INSTANCE.getAlias());
            EventBus.getDefault().post(new MessageEvent<>(EventAction.SET_PUSH_ALIAS_STATE, normal));
        } else if (bean.action == ACTION_SET) {
            // A set result posts two events: one answering the reset request and one updating the
            // alias state.
            EventBus.getDefault().post(new MessageEvent<>(EventAction.PUSH_RESET_ALIAS, success));
            EventBus.getDefault().post(new MessageEvent<>(EventAction.SET_PUSH_ALIAS_STATE, success));
        }
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        // Tag results only clear pending and log; no event is posted.
        pending.remove(jPushMessage.getSequence());
        LogUtil.d(TAG, "tag result seq=" + jPushMessage.getSequence() + " code=" + jPushMessage.getErrorCode());
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        pending.remove(jPushMessage.getSequence());
        LogUtil.d(TAG, "check tag result seq=" + jPushMessage.getSequence() + " code=" + jPushMessage.getErrorCode());
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
        pending.remove(jPushMessage.getSequence());
        LogUtil.d(TAG, "mobile number result seq=" + jPushMessage.getSequence() + " code=" + jPushMessage.getErrorCode());
    }
}
