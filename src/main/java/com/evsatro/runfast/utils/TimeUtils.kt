/*
 * Turns Unix timestamps in seconds into fixed-pattern date strings, parses a date string back into
 * seconds, labels a millisecond time as today, tomorrow or later, and fills two order-time
 * TextViews. Each formatter method multiplies its seconds by 1000 before building a Date, and uses
 * one shared SimpleDateFormat held in a field, in the device's default time zone. The order-time
 * method reads the order's top and bottom text pairs and builds the subtitle as HTML so that only
 * the time part is colored.
 */
package com.evsatro.runfast.utils

import android.text.Html
import android.widget.TextView
import com.evsatro.runfast.R
import com.evsatro.runfast.application.KeloopApplication
import com.evsatro.runfast.model.Order
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object TimeUtils {

    private val mdhmDateFormat = SimpleDateFormat("MM-dd HH:mm")

    private val hmDateFormat = SimpleDateFormat("HH:mm")

    private val mdDateFormat = SimpleDateFormat("MM-dd")

    private val ymdDateFormat = SimpleDateFormat("yyyy-MM-dd")
    private val ymdhmsDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    private val ymdhmDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")

    fun getMDHMDate(time: Long): String {
        return mdhmDateFormat.format(Date(time * 1000))
    }

    /**
     * 秒数向上取整为分钟
     */
    fun getMinute(time: Long): String {
        // Example: 61 seconds gives 61/60.0 ≈ 1.02, rounded up to "2"; 120 gives "2" and 0 gives
        // "0".
        return Math.ceil(time / 60.0).toInt().toString()
    }


    fun getHMDate(time: Long): String {
        return hmDateFormat.format(Date(time * 1000))
    }

    fun getMDData(time: Long): String {
        return mdDateFormat.format(Date(time * 1000))
    }

    fun getYMDData(time: Long): String {
        return ymdDateFormat.format(Date(time * 1000))
    }

    fun getYMDHMSDate(time: Long): String = ymdhmsDateFormat.format(Date(time * 1000))
    fun getYMDHMDate(time: Long): String = ymdhmDateFormat.format(Date(time * 1000))

    /**
     * Returns "" instead of throwing when the input doesn't match the pattern.
     */
    @JvmStatic
    fun dateTimeStamp(date_str: String): String {
        var time: String
        try {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
            val date: Date = format.parse(date_str)
            // Dividing by 1000 drops the milliseconds, so the result is whole seconds since the
            // epoch, the same unit the formatters take.
            time = (date.time / 1000).toString()
        } catch (e: java.lang.Exception) {
            time = ""
            e.printStackTrace()
        }
        return time
    }


    /**
     * Unlike the formatters, time is in milliseconds here and is compared against the local
     * midnights that end today and tomorrow; times before today count as today.
     */
    fun getTimeIndex(time: Long): String {
        val currentTimeMillis: Long = System.currentTimeMillis()
        val date = Date(currentTimeMillis)
        val calendar: Calendar = Calendar.getInstance()
        calendar.time = date
        // Clearing hour through millisecond leaves todayTime at local midnight at the start of
        // today.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val todayTime = calendar.timeInMillis
        return when (time < todayTime + (1000 * 60 * 60 * 24)) {
            true -> "今天"
            // Example: with todayTime = T, a time of T + 30 hours fails the first test (below T +
            // 24h) but passes this one (below T + 48h), giving 明天; T + 50 hours gives 后天.
            false -> when (time < todayTime + 2L * (1000 * 60 * 60 * 24)) {
                true -> "明天"
                false -> "后天"
            }
        }
    }

    fun disMtOrderTime(titleTextView: TextView, subTitleText: TextView, order: Order) {
        // With pre_times 0 the top desc comes before its time; any other value puts the time
        // first.
        titleTextView.text = when (order.pre_times) {
            0L -> "${order.order_times_text_desc?.orderTimesTop?.desc}${order.order_times_text_desc?.orderTimesTop?.time}"
            else -> "${order.order_times_text_desc?.orderTimesTop?.time}${order.order_times_text_desc?.orderTimesTop?.desc}"
        }
        // A missing bottom desc or time becomes empty, so the HTML below never includes a null.
        val subTitle = order.order_times_text_desc?.orderTimesBottom?.desc ?: ""
        val subTitleTime = order.order_times_text_desc?.orderTimesBottom?.time ?: ""
        // Branches are checked in order and the first substring match wins; only text containing
        // 超时 uses red, and every other case uses the same orange wrapping.
        subTitleText.text = when {
            subTitle.contains("超时") -> {
                val color: Int =
                    KeloopApplication.getInstance().resources.getColor(R.color.red_text)
                val HTMLColor =
                    String.format("#%06X", 0xFFFFFF and color)
                Html.fromHtml(subTitle + "<font color='" + HTMLColor + "'>" + subTitleTime + "</font>")
            }
            subTitle.contains("期望") -> {
                val color: Int = KeloopApplication.getInstance().resources.getColor(R.color.orange)
                val HTMLColor =
                    String.format("#%06X", 0xFFFFFF and color)
                Html.fromHtml(subTitle + "<font color='" + HTMLColor + "'>" + subTitleTime + "</font>")
            }
            subTitle.contains("下单时间") -> {
                val color: Int = KeloopApplication.getInstance().resources.getColor(R.color.orange)
                val HTMLColor =
                    String.format("#%06X", 0xFFFFFF and color)
                Html.fromHtml(subTitle + "<font color='" + HTMLColor + "'>" + subTitleTime + "</font>")
            }
            else -> {
                val color: Int = KeloopApplication.getInstance().resources.getColor(R.color.orange)
                val HTMLColor =
                    String.format("#%06X", 0xFFFFFF and color)
                Html.fromHtml(subTitle + "<font color='" + HTMLColor + "'>" + subTitleTime + "</font>")
            }
        }
    }


}
