/*
 * Base RxJava observer for API calls: subclasses supply onSuccess and may override onFinish and
 * onFail. Errors are normalised to NetErrorException with a numeric code. Unclassified errors also
 * upload their stack trace to Aliyun log before onFail, which by default shows a toast with the
 * message.
 */
package com.evsatro.runfast.network.observers

import com.aliyun.sls.android.sdk.model.Log
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import com.evsatro.runfast.network.exception.NetErrorException
import com.evsatro.runfast.utils.AliyunLogUtil
import com.evsatro.runfast.utils.CommonUtils
import com.evsatro.runfast.utils.ToastUtils
import io.reactivex.observers.ResourceObserver
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONException

abstract class ApiSubscriber<T> : ResourceObserver<T>() {

    /**
     * onFinish follows onSuccess here but precedes onFail in onError.
     */
    override fun onNext(res: T & Any) {
        onSuccess(res)
        onFinish()
    }

    override fun onError(e: Throwable) {
        onFinish()
        val exception: NetErrorException
        // For example, a SocketTimeoutException becomes code 6, an unknown host 1, and any Gson or
        // org.json parse failure 0. An existing NetErrorException is copied with its code and
        // response.
        when (e) {
            is NetErrorException -> exception = NetErrorException(e.message, e.errorCode, e.response)
            is UnknownHostException -> exception = NetErrorException(e, 1)
            is JSONException, is JsonParseException, is JsonSyntaxException -> exception =
                NetErrorException(e, 0)
            is SocketTimeoutException -> exception = NetErrorException(e, 6)
            is ConnectException -> exception = NetErrorException(e, 7)
            else -> exception = NetErrorException(e, -99)
        }
        try {
            // Only code -99 is uploaded. A failure while building or sending the log is swallowed,
            // so onFail still runs.
            if (exception.errorCode == -99) {
                val logContent = Log()
                logContent.PutContent("time", CommonUtils.getTime())
                val builder = StringBuilder()
                for (element in e.stackTrace) {
                    builder.append("\tat ").append(element.toString()).append("\n")
                }
                logContent.PutContent("exception", builder.toString())
                logContent.PutContent("phone_version", CommonUtils.getPhoneVersion())
                logContent.PutContent("app_info", CommonUtils.getAppInfo())
                AliyunLogUtil.uploadHTTPExceptionLog(logContent)
            }
        } catch (ex: Exception) {
        }
        onFail(exception)
    }

    /**
     * Completion does nothing, so a stream that completes without emitting never reaches onFinish.
     */
    override fun onComplete() {

    }

    protected abstract fun onSuccess(res: T)

    protected open fun onFinish() {}

    protected open fun onFail(error: NetErrorException) {
        ToastUtils.toast(error.message)
    }
}
