/*
 * Converts between timestamps in seconds and the labels of booking slots, and builds the slot
 * lists. getPreTims names a day by its whole-day distance from today. slots walks one day in
 * 30-minute steps and labels each step through getPreTims. getPreTime parses such a label back, so
 * labels made by one side can be read by the other.
 */
package com.evsatro.runfast.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 预约送达时间的文字与时间戳（秒）互转，文字形如 "今天 14:30"、"明天 09:00"、"05-20 18:00"
 */
object PreTimeUtils {

    private const val STEP_MINUTES = 30
    private val dayNames = listOf("今天", "明天", "后天")

    /**
     * 今天可预约的时间：半小时后起，每 30 分钟一档
     */
    val minArray: List<String>
        get() = slots(0)

    /**
     * 明天、后天全天可预约的时间，每 30 分钟一档
     */
    val dateArray: List<String>
        get() = slots(1) + slots(2)

    /**
     * Both calendars are cut to midnight before subtracting, so 23:59 today and 00:01 tomorrow
     * differ by one day. A past day gives a negative count and falls to the month-day format, as
     * does any day after the third.
     */
    fun getPreTims(time: Long): String {
        val calendar = Calendar.getInstance().apply { timeInMillis = time * 1000 }
        val days = ((startOfDay(calendar) - startOfDay(Calendar.getInstance())) / DAY_MILLIS).toInt()
        val hm = SimpleDateFormat("HH:mm", Locale.CHINA).format(calendar.time)
        return if (days in dayNames.indices) "${dayNames[days]} $hm"
        else SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(calendar.time)
    }

    /**
     * getPreTims 的逆运算；无法识别的文字返回 0
     */
    fun getPreTime(text: String): Long {
        val label = text.trim()
        return try {
            val day = dayNames.indexOfFirst { label.startsWith(it) }
            if (day >= 0) {
                // Destructuring needs two parts: "今天 14:30" splits into 14 and 30 after the day
                // name is removed. A label without a colon throws, and the catch returns 0.
                val (hour, minute) = label.substring(dayNames[day].length).trim().split(":").map { it.trim().toInt() }
                val calendar = Calendar.getInstance()
                // The day offset is added to today's midnight, then hour and minute replace those
                // fields; seconds stay zero from startOfDay.
                calendar.timeInMillis = startOfDay(calendar) + day * DAY_MILLIS
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                calendar.timeInMillis / 1000
            } else {
                val year = Calendar.getInstance().get(Calendar.YEAR)
                // A label without a day name is read as MM-dd HH:mm of the current year; a parse
                // failure throws into the catch.
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).parse("$year-$label")!!.time / 1000
            }
        } catch (e: Exception) {
            0L
        }
    }

    private const val DAY_MILLIS = 24 * 60 * 60 * 1000L

    private fun startOfDay(calendar: Calendar): Long = (calendar.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun slots(day: Int): List<String> {
        val now = Calendar.getInstance()
        // cursor starts at midnight of the given day offset and end is the next midnight, so one
        // day yields at most 48 slots.
        val cursor = Calendar.getInstance().apply { timeInMillis = startOfDay(now) + day * DAY_MILLIS }
        val end = cursor.timeInMillis + DAY_MILLIS
        // Slots less than 30 minutes ahead are skipped. At 14:10, earliest is 14:40, so today's
        // first slot is 15:00. At 23:45, tomorrow's 00:00 slot is dropped, because earliest is
        // 00:15.
        val earliest = now.timeInMillis + STEP_MINUTES * 60 * 1000L
        val result = ArrayList<String>()
        while (cursor.timeInMillis < end) {
            if (cursor.timeInMillis >= earliest) {
                result.add(getPreTims(cursor.timeInMillis / 1000))
            }
            cursor.add(Calendar.MINUTE, STEP_MINUTES)
        }
        return result
    }
}
