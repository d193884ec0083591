/*
 * Groups the text, status and colour for a prepared button, plus three optional meal times.
 */
package com.evsatro.runfast.model

data class PreParedInfo(
    val show_prepared_button:String,

    val prepared_desc: String,
    val prepared_status: String,
    val prepared_color: String,
    val keloop_meal_time: Long?,
    val meituan_meal_time: Long?,
    val meal_times: Long?
)
