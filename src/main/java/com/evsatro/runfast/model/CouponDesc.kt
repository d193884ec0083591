package com.evsatro.runfast.model

/**
 * 报价上的优惠券说明：log_id "0" 未使用，"-1" 无可用优惠券。
 */
data class CouponDesc(
    val log_id: String? = "",
    val coupon_desc: String? = ""
)
