/*
 * Acts as the payment-result function for an AggregationSendOrderDialog. On success it moves the
 * app to tab 1 and reports success through the dialog's callbacks; otherwise it asks whether to
 * retry payment.
 */
package com.evsatro.runfast.ui.dialog

import com.evsatro.runfast.global.EventAction
import com.evsatro.runfast.model.MessageEvent
import com.evsatro.runfast.ui.main.MainActivityViewModel
import com.evsatro.runfast.utils.DialogUtils
import org.greenrobot.eventbus.EventBus

class PayResultCallback (private val dialog: AggregationSendOrderDialog) : (Boolean) -> Unit {
    override fun invoke(isSuccess: Boolean) {
        // 切换到主线程进行UI操作
        dialog.requireView().post {
            if (isSuccess) {
                dialog.toast("支付成功")
                // The tab index is set on the shared view model and also broadcast over EventBus.
                dialog.mainViewModel.setTabIndex(1)
                EventBus.getDefault().post(MessageEvent(EventAction.UPDATE_TAB_INDEX, 1))
                dialog.callbacks?.invoke(MainActivityViewModel.SEND_STATE_SUCCESS, "支付成功", dialog)
            } else {
                // 放弃支付 closes the prompt; 去支付 closes it and opens the payment page again.
                DialogUtils.show(
                    dialog,
                    null,
                    "提示",
                    "订单未完成支付",
                    "放弃支付",
                    "去支付",
                    { it.dismiss() },
                    {
                        it.dismiss()
                        dialog.payUrl()
                    }
                )
            }
        }
    }
}
