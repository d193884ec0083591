/*
 * Reads the screen width and height in pixels from the application's current display metrics on
 * every access.
 */
package com.evsatro.runfast.utils

import com.evsatro.runfast.application.KeloopApplication

object DisplayUtils {

    val screenWidth: Int
        get() = KeloopApplication.getInstance().resources.displayMetrics.widthPixels

    fun getScreenHeight(): Int = KeloopApplication.getInstance().resources.displayMetrics.heightPixels
}
