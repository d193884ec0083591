/*
 * Stores the chosen coupon's log_id on the view model, then calls the owner's getServerDelivery
 * again.
 */
package com.evsatro.runfast.ui.dialog

import com.evsatro.runfast.model.Coupon

internal class CouponSelectAction(
    private val owner: SendOrderDialog
) : (Coupon) -> Unit {
    override fun invoke(coupon: Coupon) {
        owner.viewModel.selectCouponId = coupon.log_id
        owner.getServerDelivery()
    }
}
