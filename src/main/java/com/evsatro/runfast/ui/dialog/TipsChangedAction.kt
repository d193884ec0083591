/*
 * Applies a tip from AddMoneyDialog to the owner's fee list. A positive amount inserts or updates
 * the single tip row (type "-1"). Zero or less removes that row, and both cases then refresh the
 * list and the fee text. When isAdd is false, the dialog just closes.
 */
package com.evsatro.runfast.ui.dialog

import com.evsatro.runfast.model.PayFeeDetail

internal class TipsChangedAction(
    private val owner: SendOrderDialog
) : (Int, Boolean, AddMoneyDialog) -> Unit {
    override fun invoke(
        money: Int,
        isAdd: Boolean,
        dialog: AddMoneyDialog
    ) {
        if (isAdd) {
            owner.viewModel.tips = money
            if (money > 0) {
                // An existing tip row is reused, so setting 5 and then 8 leaves one row with money
                // "8".
                var item = owner.viewModel.moneyList.firstOrNull { it.type == "-1" }
                if (item == null) {
                    item = PayFeeDetail()
                    item.type = "-1"
                    item.type_desc = "小费"
                    owner.viewModel.moneyList.add(item)
                }
                item.money = "$money"
                owner.binding.rvMoney.adapter?.notifyDataSetChanged()
                // The fee text is redrawn only when a delivery is selected and its fee is
                // non-null.
                owner.viewModel.selectDelivery.value?.fee?.let { owner.setTvFeeText(it) }
            } else {
                owner.viewModel.moneyList.removeAll(PayFeeTipFilter)
                owner.binding.rvMoney.adapter?.notifyDataSetChanged()
                owner.viewModel.selectDelivery.value?.fee?.let { owner.setTvFeeText(it) }
            }
        }
        dialog.dismiss()
    }
}
