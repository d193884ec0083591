/*
 * Shows the health of the push service and lets the user reconnect it, reset its tags, open
 * keep-alive settings or upload stored push logs. Push state comes in as EventBus
 * MessageEvent<Boolean> posts. Three main-thread subscribers filter these by action and paint two
 * status labels, and the label text "正常" then serves as the state that the reconnect and reset
 * buttons check. Log upload reads up to 3000 LogEvent rows from LitePal and sends them through the
 * LOGClient built in initVariables. The async result goes to a main-looper Handler, which shows a
 * toast, clears the local table on success and closes the shared progress dialog.
 */
package com.evsatro.runfast.ui.pushSetting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.aliyun.sls.android.sdk.ClientConfiguration;
import com.aliyun.sls.android.sdk.LOGClient;
import com.aliyun.sls.android.sdk.LogException;
import com.aliyun.sls.android.sdk.SLSLog;
import com.aliyun.sls.android.sdk.core.auth.PlainTextAKSKCredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.model.Log;
import com.aliyun.sls.android.sdk.model.LogGroup;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;
import com.aliyun.sls.android.sdk.utils.IPService;
import com.evsatro.runfast.R;
import com.evsatro.runfast.base.BaseActivityNoP;
import com.evsatro.runfast.databinding.PushSettingActivityBinding;
import com.evsatro.runfast.global.EventAction;
import com.evsatro.runfast.model.LogEvent;
import com.evsatro.runfast.model.MessageEvent;
import com.evsatro.runfast.push.PushHelper;
import com.evsatro.runfast.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

public class PushSettingActivity extends BaseActivityNoP<PushSettingActivityBinding> implements View.OnClickListener {
    /**
     * Built once by setupSLSClient during initVariables, and then used by each uploadLogs call.
     */
    public LOGClient logClient;
    private ProgressDialog progressDialog;
    public static final int HANDLER_MESSAGE_UPLOAD_FAILED = 9;
    public static final int HANDLER_MESSAGE_UPLOAD_SUCCESS = 10;

    /**
     * Filled in asynchronously by the IP lookup message, and stays "" until that message arrives.
     */
    public String source_ip = "";
    /**
     * Bound to the main looper, so messages posted from the log client's callbacks run the toast
     * and dialog code on the UI thread, whatever thread the callback itself runs on.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_MESSAGE_UPLOAD_FAILED:
                    toast("上传失败,请重新上传");
                    progressDialog.dismiss();
                    break;
                case HANDLER_MESSAGE_UPLOAD_SUCCESS:
                    toast("上传成功");
                    // A successful upload deletes every stored LogEvent row, so the next upload
                    // starts from an empty table.
                    LitePal.deleteAll(LogEvent.class);
                    progressDialog.dismiss();
                    break;
                // IP lookup result posted by IPService
                case IPService.HANDLER_MESSAGE_GETIP_CODE:
                    source_ip = (String) msg.obj;
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    @Override
    protected PushSettingActivityBinding getViewBinding() {
        return PushSettingActivityBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        binding.rlHead.tvTitle.setText("推送设置");
        binding.rlHead.btnBack.setOnClickListener(this);
        binding.btnReconnect.setOnClickListener(this);
        binding.btnReset.setOnClickListener(this);
        binding.btnIntoSetting.setOnClickListener(this);
        binding.btnUploadLogs.setOnClickListener(this);

    }

    @Override
    protected void initVariables() {
        EventBus.getDefault().register(this);
        progressDialog = new ProgressDialog(this);
        setupSLSClient();
       IPService.getInstance().asyncGetIp("https://api.ipify.org?format=text", handler);
    }

    @Override
    protected void fetchData() {
        PushHelper.INSTANCE.checkJpushStatus();
        //查看标签
        PushHelper.INSTANCE.getAllTags();
    }

    /**
     * EventBus hands each posted MessageEvent<Boolean> to all three subscribers of that type, so
     * each one acts only on its own action and ignores the rest.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setPushConnectState(MessageEvent<Boolean> messageEvent) {
        if (messageEvent.getAction().equals(EventAction.SET_PUSH_CONNECT_STATE)) {
            // Closes the dialog that the reconnect button opened. The isShowing check turns this
            // into a no-op when the state event arrives with no reconnect pending.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (messageEvent.getValue()) {
                // onClick reads this exact text back as the connection state, so the label strings
                // cannot change without changing those checks.
                binding.tvConnectionState.setText("正常");
                binding.tvConnectionState.setTextColor(getResources().getColor(R.color.green_text));
            } else {
                binding.tvConnectionState.setText("异常");
                binding.tvConnectionState.setTextColor(getResources().getColor(R.color.red_text));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setPushState(MessageEvent<Boolean> messageEvent) {
        if (messageEvent.getAction().equals(EventAction.SET_PUSH_ALIAS_STATE)) {
            if (messageEvent.getValue()) {
                binding.tvAliasState.setText("正常");

                binding.tvAliasState.setTextColor(getResources().getColor(R.color.green_text));
            } else {
                binding.tvAliasState.setText("异常");
                binding.tvAliasState.setTextColor(getResources().getColor(R.color.red_text));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reconnectComplete(MessageEvent<Boolean> messageEvent) {
        // Reports the result of a reset: it closes the reset dialog and updates the alias label,
        // and on failure it also shows a toast.
        if (messageEvent.getAction().equals(EventAction.PUSH_RESET_ALIAS)) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (messageEvent.getValue()) {
                binding.tvAliasState.setText("正常");
                binding.tvAliasState.setTextColor(getResources().getColor(R.color.green_text));
            } else {
                CommonUtils.toast("重连失败");
                binding.tvAliasState.setText("异常");
                binding.tvAliasState.setTextColor(getResources().getColor(R.color.red_text));
            }
        }

    }

    /**
     * Connect and socket timeouts are each 1000 * 15 = 15000 ms, with at most 5 concurrent
     * requests, 2 retries after failure, caching on, and either mobile data or Wi-Fi allowed.
     */
    private void setupSLSClient() {
        String STSAccessKeyId = "YOUR_ACCESS_KEY_ID";
        String STSAccessKeySecret = "YOUR_ACCESS_KEY_SECRET";
        PlainTextAKSKCredentialProvider credentialProvider = new PlainTextAKSKCredentialProvider(STSAccessKeyId, STSAccessKeySecret);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(1000 * 15); // 连接超时
        conf.setSocketTimeout(1000 * 15); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(2);// 失败后最大重试次数
        conf.setCachable(true);
        conf.setConnectType(ClientConfiguration.NetworkPolicy.WWAN_OR_WIFI);
        SLSLog.enableLog();
        logClient = new LOGClient(getApplicationContext(), "cn-hangzhou.log.aliyuncs.com", credentialProvider, conf);
    }

    private void uploadLogs() {
        LogGroup logGroup = new LogGroup("pushTopic", "Android");

        List<LogEvent> eventList = new ArrayList<>();
        // Caps the batch at 3000 rows. For example, 3500 stored rows give offset 3500 − 3000 = 500
        // and limit 3000, which skips the first 500 rows in query order and takes the rest.
        if (LitePal.count(LogEvent.class) > 3000) {
            eventList.addAll(LitePal.limit(3000).offset((int) (LitePal.count(LogEvent.class) - 3000)).find(LogEvent.class));
        } else {
            eventList.addAll(LitePal.findAll(LogEvent.class));
        }

        // With nothing stored, the method returns before the dialog is shown, so nothing is left
        // open.
        if (eventList.size() == 0) {
            CommonUtils.toast("没有日志记录");
            return;
        }

        // Each row becomes one Log with eight string fields; note that the topics value is sent
        // under the "alias" key.
        for (LogEvent logEvent : eventList) {
            Log log = new Log();
            log.PutContent("phone_version", logEvent.getPhoneVersion());
            log.PutContent("phone_battery", logEvent.getPhoneBattery());
            log.PutContent("app_info", logEvent.getAppInfo());
            log.PutContent("user_tel", logEvent.getUserTel());
            log.PutContent("alias", logEvent.getTopics());
            log.PutContent("event", logEvent.getEvent());
            log.PutContent("time", logEvent.getTime());
            log.PutContent("RegistrationID", logEvent.getRegistrationID());
            logGroup.PutLog(log);
        }
        // The dialog is closed later, either by the Handler on either callback result or directly
        // in the catch block below.
        progressDialog.setMessage("上传中……");
        progressDialog.show();
        try {
            PostLogRequest request = new PostLogRequest("keloop-cn-courier-android", "app_push_log", logGroup);
            // The callbacks touch no views. They only post a message code to the main-looper
            // Handler, which does the UI work.
            logClient.asyncPostLog(request, new CompletedCallback<PostLogRequest, PostLogResult>() {
                @Override
                public void onSuccess(PostLogRequest request, PostLogResult result) {
                    Message message = Message.obtain(handler);
                    message.what = HANDLER_MESSAGE_UPLOAD_SUCCESS;
                    message.sendToTarget();
                }

                @Override
                public void onFailure(PostLogRequest request, LogException exception) {
                    Message message = Message.obtain(handler);
                    message.what = HANDLER_MESSAGE_UPLOAD_FAILED;
                    message.obj = exception.getMessage();
                    message.sendToTarget();
                }
            });
        } catch (LogException e) {
            e.printStackTrace();
            CommonUtils.toast("上传失败,请重新上传" + e.getErrorCode() + "\t" + e.getErrorMessage());
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_upload_logs:
                uploadLogs();
                break;
            case R.id.btn_into_setting:
                Intent intent = new Intent(this, KeepAliveSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_reconnect:
                // Reconnect is skipped when the label already reads normal. Otherwise the dialog
                // stays open until a SET_PUSH_CONNECT_STATE event closes it.
                if (binding.tvConnectionState.getText().equals("正常")) {
                    CommonUtils.toast("当前连接正常");
                    return;
                }
                progressDialog.setMessage("重连中……");
                progressDialog.show();
                PushHelper.INSTANCE.startPush(false);
                break;
            case R.id.btn_reset:
                // Reset needs the alias to be abnormal and the connection to be normal, checked in
                // that order, so a case where both are abnormal shows the connection toast.
                if (binding.tvAliasState.getText().equals("正常")) {
                    CommonUtils.toast("当前状态正常");
                    return;
                }
                if (!binding.tvConnectionState.getText().equals("正常")) {
                    CommonUtils.toast("当前连接状态异常");
                    return;
                }
                progressDialog.setMessage("重设中……");
                progressDialog.show();
                PushHelper.INSTANCE.setTags();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so EventBus stops holding and calling this destroyed activity.
        EventBus.getDefault().unregister(this);
    }

}
