package com.evsatro.runfast.model

/**
 * 无接触配送设置：status "1" 开启。
 */
data class NoContactDelivery(
    val status: String = "0",
    val desc: String? = ""
)
