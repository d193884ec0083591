/*
 * Runs once when the process starts and configures shared services in a fixed order: preferences,
 * the Retrofit base URL, the OkHttpUtils client with 20-second connect and read timeouts, LitePal,
 * Timber logging, then GlobalVariables. Lifecycle callbacks keep a weak handle on whichever
 * activity is currently resumed, so showDialog can raise an alert over the visible page from code
 * that holds no activity. The static instance is usable only after onCreate has assigned it.
 */
package com.evsatro.runfast.application

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.evsatro.runfast.R
import com.evsatro.runfast.global.GlobalVariables
import com.evsatro.runfast.network.RetrofitWrap
import com.evsatro.runfast.network.interceptors.HeaderInterceptor
import com.evsatro.runfast.network.interceptors.LogoutInterceptor
import com.evsatro.runfast.storage.SharedPreferenceUtil
import com.zhy.http.okhttp.OkHttpUtils
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.litepal.LitePal
import timber.log.Timber

class KeloopApplication : Application() {

    /**
     * 当前处于前台的 Activity，showDialog 在它上面弹框
     */
    private var resumedActivity: WeakReference<Activity>? = null

    override fun onCreate() {
        super.onCreate()
        // UrlConstants、GlobalVariables 在初始化时读取资源，必须最先设置
        instance = this
        SharedPreferenceUtil.init(this)
        RetrofitWrap.init(getString(R.string.base_url))
        // Interceptors run in the order they are added, so HeaderInterceptor sees each request
        // before LogoutInterceptor does.
        OkHttpUtils.initClient(
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(HeaderInterceptor())
                .addInterceptor(LogoutInterceptor())
                .build()
        )
        LitePal.initialize(this)
        // Planting only when no tree exists stops a second DebugTree from printing every log line
        // twice.
        if (Timber.treeCount == 0) {
            Timber.plant(Timber.DebugTree())
        }
        GlobalVariables.init()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                resumedActivity = WeakReference(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                // Identity check: a pause that arrives after a newer page has already resumed
                // leaves the newer reference in place.
                if (resumedActivity?.get() === activity) {
                    resumedActivity = null
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * 在当前页面上弹出提示框（推送 M6 等全局通知）；没有前台页面时不弹
     */
    fun showDialog(title: String?, content: String?) {
        // When no activity is resumed, nothing is shown and nothing is queued for later.
        val activity = resumedActivity?.get() ?: return
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(content)
            .setPositiveButton("知道了", null)
            .show()
    }

    companion object {
        /**
         * lateinit: reading it before onCreate throws UninitializedPropertyAccessException, and
         * only this class can assign it.
         */
        lateinit var instance: KeloopApplication
            private set

        // Java 通过 Companion.getInstance() 取到的是上面属性的 getter
        @JvmName("instanceOf")
        fun getInstance(): KeloopApplication = instance
    }
}
