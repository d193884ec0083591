package com.evsatro.runfast.model

/**
 * 推广人信息。
 */
data class Spread(
    val spread_name: String? = "",
    val spread_tel: String? = ""
)
