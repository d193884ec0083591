/*
 * Sends HTTP exception logs to the Aliyun Log Service asynchronously. The client is built lazily
 * on the first upload from the application instance. Each call posts one log and records the
 * outcome only in the debug log.
 */
package com.evsatro.runfast.utils

import com.aliyun.sls.android.sdk.ClientConfiguration
import com.aliyun.sls.android.sdk.LOGClient
import com.aliyun.sls.android.sdk.LogException
import com.aliyun.sls.android.sdk.core.auth.PlainTextAKSKCredentialProvider
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback
import com.aliyun.sls.android.sdk.model.Log
import com.aliyun.sls.android.sdk.model.LogGroup
import com.aliyun.sls.android.sdk.request.PostLogRequest
import com.aliyun.sls.android.sdk.result.PostLogResult
import com.evsatro.runfast.application.KeloopApplication

/**
 * 网络请求异常日志上传到阿里云日志服务（与推送日志同一项目，库 app_http_exception_log）
 */
object AliyunLogUtil {

    private const val TAG = "AliyunLogUtil"

    /**
     * Connect and socket timeouts are 15 seconds each, at most 5 requests run at once, and a
     * failed post is retried up to 2 times.
     */
    private val logClient: LOGClient by lazy {
        val conf = ClientConfiguration()
        conf.setConnectionTimeout(1000 * 15)
        conf.setSocketTimeout(1000 * 15)
        conf.setMaxConcurrentRequest(5)
        conf.setMaxErrorRetry(2)
        LOGClient(
            KeloopApplication.getInstance(),
            "cn-hangzhou.log.aliyuncs.com",
            PlainTextAKSKCredentialProvider("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET"),
            conf
        )
    }

    @JvmStatic
    fun uploadHTTPExceptionLog(log: Log) {
        // Each upload wraps the single log in its own group, labelled "httpException" from
        // "Android".
        val logGroup = LogGroup("httpException", "Android")
        logGroup.PutLog(log)
        val request = PostLogRequest("keloop-cn-courier-android", "app_http_exception_log", logGroup)
        logClient.asyncPostLog(request, object : CompletedCallback<PostLogRequest, PostLogResult> {
            override fun onSuccess(request: PostLogRequest?, result: PostLogResult?) {
                LogUtil.d(TAG, "http exception log uploaded")
            }

            override fun onFailure(request: PostLogRequest?, exception: LogException?) {
                LogUtil.d(TAG, "http exception log upload failed: ${exception?.message}")
            }
        })
    }
}
