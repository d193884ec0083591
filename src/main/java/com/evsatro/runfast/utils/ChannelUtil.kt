/*
 * Reads the application's CHANNEL meta-data value and caches it in channel for later calls.
 */
package com.evsatro.runfast.utils

import android.content.Context
import android.content.pm.PackageManager

/**
 * 渠道号：AndroidManifest 中 application 的 meta-data "CHANNEL"，没有配置时为 null
 */
object ChannelUtil {

    private var channel: String? = null

    @JvmStatic
    fun getChannel(context: Context): String? {
        // A null result is not cached, so when the value is absent every call queries the package
        // manager again.
        if (channel == null) {
            channel = try {
                context.packageManager
                    .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                    .metaData?.get("CHANNEL")?.toString()
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
        }
        return channel
    }
}
