package com.evsatro.runfast.model

/**
 * 一个订单的全部报价：团队（team）、自配送（oneself）、平台（platform）。
 * order_time、pre_times 为秒级时间戳，pre_times 为 0 表示即时单。
 */
data class DeliveryFee(
    var orderId: String? = "",
    val order_from: String? = "",
    val order_mark: String? = "",
    val order_time: Long? = 0,
    val pre_times: Long? = 0,
    val is_mt_focus_order: Int? = 0,
    val team: ArrayList<Delivery>? = arrayListOf(),
    val oneself: ArrayList<Delivery>? = arrayListOf(),
    val platform: ArrayList<Delivery>? = arrayListOf(),
    val special_delivery_save_time: String? = "",
    val special_delivery_desc: String? = ""
)
