/*
 * Describes one order with its addresses, amounts, timing and post-dispatch fees, plus nested
 * types for the assigned courier and the two lines of time text. Money, weight, tips and flag
 * values are kept as strings, so callers must parse them before doing arithmetic. courier,
 * order_times_text_desc, prepared_info and send_fail_reasons are nullable, so code that reads them
 * must handle their absence.
 */
package com.evsatro.runfast.model

/**
 * 订单。status: 1 待发单，2 待接单，4 待取件，10 已到店，5 配送中，6 已完成，7 已取消。
 * get_tag、customer_tag 为 "经度,纬度"；时间为秒级时间戳，pre_times 为 0 表示即时单。
 */
data class Order(
    val order_id: String = "",
    val order_sn: String = "",
    val store_id: String = "",
    val status: String = "",
    val status_desc: String = "",
    val order_from: String = "",
    val order_mark: String = "",
    val get_name: String = "",
    val get_tel: String = "",
    val get_address: String = "",
    val get_tag: String = "",
    val customer_name: String = "",
    val customer_tel: String = "",
    val customer_address: String = "",
    val customer_tag: String = "",
    val goods_desc: String = "",
    val note: String = "",
    val weight: String = "1",
    val pay_fee: String = "0",
    val tips: String = "0",
    val distance: String = "",
    val delivery_name: String = "",
    val is_self_delivery: String = "0",
    val order_time: Long = 0,
    val pre_times: Long = 0,
    val courier: Courier? = null,
    val order_times_text_desc: OrderTimesTextDesc? = null,
    val prepared_info: PreParedInfo? = null,
    /** 发往配送失败时：各配送方的失败原因，及发往配送的时间（秒） */
    val send_fail_reasons: ArrayList<SendFailReason>? = null,
    val send_fail_time: String = "",
    // 发单后的费用：配送费原价、优惠券、活动立减、实付、支付方式、计价明细（PayFeeDetail 数组的 JSON）
    val primary_merchant_pay_fee: String = "",
    val coupon_amount: String = "0",
    val third_discount_money: String = "0",
    val merchant_pay_fee: String = "",
    val pay_type: String = "",
    val fee_desc: String = ""
) {
    /** 接单的快递员；is_black "1" 已在黑名单。 */
    data class Courier(
        val courier_id: String = "",
        val courier_name: String = "",
        val courier_tel: String = "",
        val tag: String = "",
        val is_black: String = "0"
    )

    /** 列表上的两行时间文字。 */
    data class OrderTimesTextDesc(
        val orderTimesTop: OrderTimesText? = null,
        val orderTimesBottom: OrderTimesText? = null
    )

    /**
     * One line of time text, with a label in desc and its time string in time; either may be null,
     * so display code needs a fallback for each.
     */
    data class OrderTimesText(val desc: String? = "", val time: String? = "")
}
