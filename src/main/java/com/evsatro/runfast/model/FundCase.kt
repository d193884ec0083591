package com.evsatro.runfast.model

/**
 * 储备金充值套餐：money 充值金额，value 赠送金额（"0" 为无赠送）。
 */
data class FundCase(
    var case_id: String = "",
    var money: String = "0",
    var value: String = "0",
    var coupon_desc: String? = null,
    var title: String? = ""
)
