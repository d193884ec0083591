/*
 * Groups static helpers for Java and Kotlin callers; each method stands alone, reading the
 * application instance, GlobalVariables or Build rather than keeping state of its own.
 */
package com.evsatro.runfast.utils

import android.app.ActivityManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.widget.Toast
import com.evsatro.runfast.R
import com.evsatro.runfast.application.KeloopApplication
import com.evsatro.runfast.global.GlobalVariables
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 通用工具：提示、拨号、设备与应用信息、日志用的时间字符串
 */
object CommonUtils {

    @JvmStatic
    fun toast(msg: String?) {
        ToastUtils.toast(msg)
    }

    /**
     * 屏幕中间显示的提示
     */
    @JvmStatic
    fun centerToast(msg: String?) {
        // Null or empty messages show nothing.
        if (TextUtils.isEmpty(msg)) return
        ThreadUtils.runOnUiThread {
            val toast = Toast.makeText(KeloopApplication.getInstance(), msg, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel: at density 3, 10.2dp gives 30.6 +
     * 0.5 = 31.1, which becomes 31px.
     */
    @JvmStatic
    fun dp2px(dp: Float): Int =
        (dp * KeloopApplication.getInstance().resources.displayMetrics.density + 0.5f).toInt()

    /**
     * 打开拨号界面，号码为空时提示
     */
    @JvmStatic
    fun call(context: Context, tel: String?) {
        if (TextUtils.isEmpty(tel)) {
            toast("电话号码为空")
            return
        }
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$tel"))
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * 米数显示为 "850m" 或 "1.2km"
     */
    @JvmStatic
    fun calcDistance(distance: Float): String =
        if (distance < 1000) "${distance.toInt()}m"
        else String.format(Locale.CHINA, "%.1fkm", distance / 1000)

    /**
     * 服务器返回的相对路径补全为完整地址
     */
    @JvmStatic
    fun getImageUrl(path: String?): String {
        if (TextUtils.isEmpty(path)) return ""
        if (path!!.startsWith("http://") || path.startsWith("https://")) return path
        // All leading slashes are removed before base_url is prepended, so "/img/a.png" and
        // "img/a.png" give the same URL; absolute http and https paths pass through unchanged.
        return KeloopApplication.getInstance().getString(R.string.base_url) + path.trimStart('/')
    }

    @JvmStatic
    fun getVersionName(): String = GlobalVariables.versionName

    @JvmStatic
    fun getPhoneVersion(): String =
        "${Build.BRAND} ${Build.MODEL} Android ${Build.VERSION.RELEASE}"

    @JvmStatic
    fun getAppInfo(): String =
        "${GlobalVariables.packageName} ${GlobalVariables.versionName}(${GlobalVariables.versionCode})"

    /**
     * A new SimpleDateFormat is made for each call, because that class is not thread-safe and must
     * not be shared across threads.
     */
    @JvmStatic
    fun getTime(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())

    @JvmStatic
    fun getDate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())

    @JvmStatic
    fun getProcessName(pid: Int): String? {
        val manager = KeloopApplication.getInstance()
            .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Returns null when no running process has that pid or the system returns no list.
        return manager.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
    }
}
