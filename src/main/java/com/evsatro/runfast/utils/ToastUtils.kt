/*
 * Shows short or long toasts from any thread, posting to the UI thread when needed, and skips
 * empty text. Both methods share one throttle, so any toast within 1000 ms of the last shown one
 * is dropped.
 */
package com.evsatro.runfast.utils

import android.text.TextUtils
import android.widget.Toast
import com.evsatro.runfast.application.KeloopApplication
import com.luck.picture.lib.thread.PictureThreadUtils

object ToastUtils {

    private var lastClickTime = 0L

    fun toast(text: String?) {
        if (TextUtils.isEmpty(text)) return
        if (!isFastDoubleClick()) {
            if (PictureThreadUtils.isInUiThread()) {
                Toast.makeText(KeloopApplication.getInstance(), text, Toast.LENGTH_SHORT).show()
            } else {
                PictureThreadUtils.runOnUiThread {
                    Toast.makeText(KeloopApplication.getInstance(), text, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    fun longToast(text: String?) {
        if (TextUtils.isEmpty(text)) return
        if (!isFastDoubleClick()) {
            if (PictureThreadUtils.isInUiThread()) {
                Toast.makeText(KeloopApplication.getInstance(), text, Toast.LENGTH_LONG).show()
            } else {
                PictureThreadUtils.runOnUiThread {
                    Toast.makeText(KeloopApplication.getInstance(), text, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun isFastDoubleClick(): Boolean {
        val time: Long = System.currentTimeMillis()
        // lastClickTime is updated only when a toast goes through, so the window runs from the
        // last shown toast: calls at 0, 600 and 1100 ms show the first and third.
        return if (time - lastClickTime < 1000) {
            true
        } else {
            lastClickTime = time
            false
        }
    }

}
