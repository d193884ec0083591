/*
 * Hands control to the owner's payUrl step, then closes the dialog that offered it.
 */
package com.evsatro.runfast.ui.dialog

import androidx.fragment.app.DialogFragment

internal class CheckPayResultPayUrlAction(
    private val owner: SendOrderDialog
) : (DialogFragment) -> Unit {
    override fun invoke(dialog: DialogFragment) {
        owner.payUrl()
        dialog.dismiss()
    }
}
