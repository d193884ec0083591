/*
 * Maps the courier's current blacklist flag to an API call: "1" removes the order's courier from
 * the blacklist, and any other value adds them.
 */
package com.evsatro.runfast.ui.orderDetail

import com.evsatro.runfast.model.EmptyData
import com.evsatro.runfast.model.Order
import com.evsatro.runfast.network.RetrofitWrap
import io.reactivex.ObservableSource

internal class BlockCourierAction(private val order: Order) : (String) -> ObservableSource<out List<EmptyData>> {

    override fun invoke(isBlack: String): ObservableSource<out List<EmptyData>> {
        return when (isBlack) {
            "1" -> {
                // If the order has no courier, the force-unwrap throws before any request is made.
                RetrofitWrap.api.detachCourierBlacklist(order.courier!!.courier_id)
            }
            else -> {
                RetrofitWrap.api.addCourierBlacklist(order.courier!!.courier_id)
            }
        }
    }
}
