/*
 * An OkHttp interceptor that peeks at JSON responses for the token-invalid code, clears the
 * session and opens the login screen by class name, while passing the response on unchanged.
 */
package com.evsatro.runfast.network.interceptors

import android.content.Intent
import com.alibaba.fastjson.JSON
import com.evsatro.runfast.application.KeloopApplication
import com.evsatro.runfast.global.GlobalVariables
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 登录失效（返回体 code 为 TOKEN_INVALID）时退出登录并回到登录页，清空原有页面栈。
 * 返回体照常交给调用方，其 onFail 提示服务端的消息。
 */
class LogoutInterceptor : Interceptor {

    companion object {
        const val TOKEN_INVALID = 401

        // 按类名打开登录页：网络层不依赖界面类
        private const val LOGIN_ACTIVITY = "com.evsatro.runfast.ui.login.LoginActivity"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val type = response.body()?.contentType()
        // Non-JSON bodies, such as agreement HTML, skip the check.
        if (type == null || type.subtype() != "json") return response
        val code = try {
            // peekBody copies up to 1 MiB without consuming the body, so the converter can still
            // read it; a larger body is cut short, fails to parse and counts as having no code.
            JSON.parseObject(response.peekBody(1024 * 1024).string())?.getIntValue("code")
        } catch (e: Exception) {
            null
        }
        // 只在仍处于登录状态时处理一次，并发的其他失效请求不再重复打开登录页
        if (code == TOKEN_INVALID && GlobalVariables.token.isNotEmpty()) {
            GlobalVariables.logout()
            val app = KeloopApplication.instance
            app.startActivity(
                Intent().setClassName(app, LOGIN_ACTIVITY)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }
        return response
    }
}
