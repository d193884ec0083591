package com.evsatro.runfast.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 *
 * @Description: 日期扩展函数
 */
fun Date.yyyymmddFormat(): String {
    // Formats with the default locale and time zone.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd")
    return dateFormat.format(this)
}

fun Date.yyyymmddhhmmssFormat(): String {
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    return dateFormat.format(this)
}

/**
 * Ignores the receiver date and counts num days from now. A negative num goes back.
 */
fun Date.numberDate(num: Int): Date {
    val calendar = Calendar.getInstance()
    calendar.add(Calendar.DAY_OF_MONTH, num)
    return calendar.time
}

fun Date.mmddHHmmFormat(): String {
    val dateFormat = SimpleDateFormat("MM-dd HH:mm")
    return dateFormat.format(this)
}
