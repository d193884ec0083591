/*
 * Logs each request, then the response URL, body and elapsed time under tag HTTP, and returns the
 * response untouched.
 */
package com.evsatro.runfast.network.interceptors

import com.evsatro.runfast.utils.LogUtil
import okhttp3.Interceptor
import okhttp3.Response

/**
 * okhttp日志打印拦截器
 */
class LoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The timing spans chain.proceed, so it covers later interceptors as well as the network.
        val t1 = System.currentTimeMillis()
        LogUtil.d(TAG, "发送请求 \n$request")
        val response = chain.proceed(request)
        val t2 = System.currentTimeMillis()
        //这里不能直接使用response.body().string()的方式输出日志
        //因为response.body().string()之后，response中的流会被关闭
        val peekBody = response.peekBody((1024 * 1024).toLong())
        // peekBody copies at most 1024 * 1024 = 1,048,576 bytes, so larger bodies appear cut off
        // in the log.
        LogUtil.d(
            TAG, "\n接收响应：[" + response.request().url() + "]\n" +
                    "返回json:\n" + peekBody.string() + "\n[" + (t2 - t1) + "ms]"
        )
        return response
    }

    companion object {
        private const val TAG = "HTTP"
    }
}
