/*
 * Stamps every outgoing request with auth, device, version, package, OEM, channel and grey-level
 * headers before passing it down the chain.
 */
package com.evsatro.runfast.network.interceptors

import android.text.TextUtils
import com.evsatro.runfast.application.KeloopApplication
import com.evsatro.runfast.global.GlobalVariables
import com.evsatro.runfast.global.SPConst
import com.evsatro.runfast.storage.SharedPreferenceUtil
import com.evsatro.runfast.utils.ChannelUtil
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The token is reloaded from SharedPreferences only while the in-memory copy is empty, so
        // the first request that loads it fills GlobalVariables.token for later ones.
        if (TextUtils.isEmpty(GlobalVariables.token)) {
            GlobalVariables.token = SharedPreferenceUtil.getString(SPConst.TOKEN)
        }
        // addHeader appends rather than replaces, so any same-named header already on the request
        // stays alongside.
        val builder = request.newBuilder()
            .addHeader("Authorization", "Bearer " + GlobalVariables.token)
            .addHeader("Device", "Android")
            .addHeader("Version", GlobalVariables.versionName)
            .addHeader("PackageName", GlobalVariables.packageName)
            .addHeader("OEM", GlobalVariables.OEM)
            .addHeader(
                "phoneModel",
                ChannelUtil.getChannel(KeloopApplication.instance) ?: ""
            )
            .addHeader("CanaryKeloopApp", SharedPreferenceUtil.getString(SPConst.GREY_LEVEL_FLG))
        return chain.proceed(builder.build())
    }
}
