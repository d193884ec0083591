/*
 * Runs a task on the main thread through one handler on the main looper. When the caller is
 * already on that thread, the task runs at once instead of waiting for a later message.
 */
package com.evsatro.runfast.utils

import android.os.Handler
import android.os.Looper

object ThreadUtils {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 在主线程执行：已在主线程时立即执行，否则投递到主线程
     */
    @JvmStatic
    fun runOnUiThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            mainHandler.post(runnable)
        }
    }
}
