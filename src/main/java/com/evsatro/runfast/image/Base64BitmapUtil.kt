/*
 * Converts between file bytes and Base64 text. Encoding reads the whole file into memory and lets
 * a read failure propagate; decoding returns null instead of throwing.
 */
package com.evsatro.runfast.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.File

/**
 * 图片与 Base64 字符串互转（不含 "data:image/...;base64," 前缀）
 */
object Base64BitmapUtil {

    @JvmStatic
    fun imageToBase64(path: String): String =
        Base64.encodeToString(File(path).readBytes(), Base64.NO_WRAP)

    /**
     * 无法解码时返回 null
     */
    @JvmStatic
    fun base64ToBitmap(base64: String): Bitmap? = try {
        // Malformed Base64 throws IllegalArgumentException, caught below; valid Base64 that is not
        // an image makes decodeByteArray return null.
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (e: IllegalArgumentException) {
        null
    }
}
