/*
 * Holds order statistics and a list of orders; the count and ids may be null.
 */
package com.evsatro.runfast.model

data class OrderResult(
    val order_stat: OrderStat,
    val orders: List<Order>,
    val order_dow_count: OrderDownCount?,
    val ids: String?
)
