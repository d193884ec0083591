package com.evsatro.runfast.model

/**
 * 当前状态页内各筛选标签的订单数：总单、即时单、预约单、待出餐、自配送。
 */
data class OrderDownCount(
    val all: Int = 0,
    val instant: Int = 0,
    val appointment: Int = 0,
    val wait_meal: Int = 0,
    val self_delivery: Int = 0
)
