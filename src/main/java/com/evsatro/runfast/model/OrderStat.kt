package com.evsatro.runfast.model

/**
 * 各状态页的订单数：待发单、待接单、待取件、配送中、已完成、已取消。
 */
data class OrderStat(
    val wait_send: Int = 0,
    val wait_get: Int = 0,
    val wait_take: Int = 0,
    val send: Int = 0,
    val over: Int = 0,
    val repeal: Int = 0
)
