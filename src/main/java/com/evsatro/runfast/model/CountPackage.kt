package com.evsatro.runfast.model

/**
 * 第三方订单条数套餐。package_type "1" 显示推荐角标。
 */
data class CountPackage(
    val id: String = "",
    val package_total: String? = "",
    val package_price: String? = "",
    val package_type: String? = "0"
)
