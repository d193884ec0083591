/*
 * Stateless singleton predicate; TipsChangedAction passes it to removeAll to drop every tip row
 * from the money list.
 */
package com.evsatro.runfast.ui.dialog

import com.evsatro.runfast.model.PayFeeDetail

/** 小费类型过滤（type == "-1"）。 */
internal object PayFeeTipFilter : (PayFeeDetail) -> Boolean {
    override fun invoke(detail: PayFeeDetail): Boolean {
        return detail.type == "-1"
    }
}
