package com.evsatro.runfast.model

/**
 * 优惠券。log_id "0" 表示不使用优惠券；coupon_type "1" 可用，"0" 不可用；type "1" 折扣券，"2" 满减券。
 */
data class Coupon(
    var log_id: String = "",
    var coupon_type: String = "1",
    var title: String? = "",
    var amount: String? = "",
    var max_amount_desc: String? = "",
    var num: String? = "",
    var expire_desc: String? = "",
    var unuseful_reason: String? = "",
    var type: String? = ""
)
