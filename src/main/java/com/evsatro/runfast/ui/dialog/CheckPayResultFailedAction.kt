/*
 * Reports payment failure (code -4) to the owner's callbacks, then hides the owner's progress
 * indicator and closes the prompt dialog.
 */
package com.evsatro.runfast.ui.dialog

import androidx.fragment.app.DialogFragment

internal class CheckPayResultFailedAction(
    private val owner: SendOrderDialog
) : (DialogFragment) -> Unit {
    override fun invoke(dialog: DialogFragment) {
        owner.callbacks?.invoke(-4, "支付失败", owner)
        owner.dismissProgressDialog()
        dialog.dismiss()
    }
}
