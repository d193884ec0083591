package com.evsatro.runfast.model

/**
 * 订单在一个配送方的配送过程及其记录。
 */
data class OrderProcess(
    val channel: String? = "",
    val delivery: String? = "",
    val delivery_fee: String? = "",
    val delivery_num: String? = "",
    val delivery_time: String? = "",
    val status: String? = "",
    val record: List<OrderProcessRecord> = listOf()
)
