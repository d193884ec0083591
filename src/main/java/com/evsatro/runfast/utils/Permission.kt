/*
 * Builds an intent for the system's details screen of this app's own package and starts it;
 * FLAG_ACTIVITY_NEW_TASK lets the caller pass a non-activity context such as the application.
 */
package com.evsatro.runfast.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * 打开本应用的系统设置页（权限被拒绝后让用户手动开启）
 */
fun goAppPermissionDetail(context: Context) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        .setData(Uri.fromParts("package", context.packageName, null))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}
