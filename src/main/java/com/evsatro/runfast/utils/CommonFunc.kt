package com.evsatro.runfast.utils

import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat
import com.evsatro.runfast.application.KeloopApplication
import java.math.BigInteger
import java.security.MessageDigest

/**
 * Converts pixels to dp despite the name: 300.dp at density 3.0 gives 100. The result truncates
 * toward zero.
 */
val Int.dp: Int
    get() = (this / Resources.getSystem().displayMetrics.density).toInt()

/**
 * Converts dp to pixels: 10.px at density 2.75 gives 27.5, truncated to 27.
 */
val Int.px: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

fun String.md5(): String =
    MessageDigest.getInstance("MD5").digest(this.toByteArray()).let {
        // Signum 1 keeps the digest positive. padStart restores the leading zeros that
        // toString(16) drops, so the result is always 32 hex chars.
        BigInteger(1, it).toString(16).padStart(32, '0')
    }

@JvmOverloads
fun colorResources(@ColorRes resId: Int, theme: Resources.Theme? = null): Int {
    return ResourcesCompat.getColor(KeloopApplication.getInstance().resources, resId, theme)
}

@JvmOverloads
fun drawableResources(@DrawableRes resId: Int, theme: Resources.Theme? = null): Drawable? {
    return ResourcesCompat.getDrawable(KeloopApplication.getInstance().resources, resId, theme)
}

fun stringResources(@StringRes resId: Int): String {
    return KeloopApplication.getInstance().getString(resId)
}
