/*
 * Reuses the whole online payment flow of ReservesPayOnlineActivity and changes only the header
 * title.
 */
package com.evsatro.runfast.ui.orderCount

import com.evsatro.runfast.ui.merchantReserves.ReservesPayOnlineActivity

/**
 * 购买订单条数套餐的在线支付：同储备金充值，支付单按 package_id 生成
 */
class CountPayOnlineActivity : ReservesPayOnlineActivity() {
    override val pageTitle = "购买订单条数"
}
