/*
 * Records on the owner whether the inquiry ran in SELECT mode, using theInquiryWasSuccessful; any
 * other type clears the flag and does nothing more.
 */
package com.evsatro.runfast.ui.dialog

import com.evsatro.runfast.model.DeliveryFee

/** 询价结果：type 为 SELECT 时，延迟选中首个状态可用的合作配送。 */
internal class InquiryResultAction(
    private val type: String,
    private val owner: SendOrderDialog
) : (DeliveryFee) -> Unit {
    override fun invoke(res: DeliveryFee) {
        if (type == PersonDeliveryType.SELECT.value) {
            owner.theInquiryWasSuccessful = true
            // coopDeliveryList is read 100 ms later on the main view model's handler, not at
            // callback time; if the list is still empty or null then, nothing is selected.
            owner.mainViewModel.handler.postDelayed({
                val deliveryList = owner.mainViewModel.coopDeliveryList.value ?: arrayListOf()
                if (deliveryList.isNotEmpty()) {
                    val value = deliveryList[0]
                    // Only the first entry is checked; if its status is none of the three listed
                    // values, later entries are not tried.
                    if (value.status == "200" || value.status == "311" || value.status == "312") {
                        owner.viewModel.setSelectDelivery(value)
                        // Prevents a second copy of the same delivery in selectDeliveryList, since
                        // indexOf compares with equals.
                        if (owner.viewModel.selectDeliveryList.indexOf(value) == -1) {
                            owner.viewModel.selectDeliveryList.add(value)
                        }
                        owner.coopDeliveryAdapter?.notifyDataSetChanged()
                    }
                }
            }, 100)
        } else {
            owner.theInquiryWasSuccessful = false
        }
    }
}
