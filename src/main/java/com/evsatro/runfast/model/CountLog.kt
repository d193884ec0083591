package com.evsatro.runfast.model

/**
 * 订单条数流水：num 为增减条数（如 "+100"），balance 为变动后剩余条数
 */
data class CountLog(
    val type: String? = "",
    val type_desc: String? = "",
    val num: String? = "",
    val balance: String? = "",
    val create_time: String? = ""
)
