/*
 * Stateless singleton callback that only closes the dialog it is given.
 */
package com.evsatro.runfast.ui.dialog

import androidx.fragment.app.DialogFragment

internal object TeamSendDismissAction : (DialogFragment) -> Unit {
    override fun invoke(dialog: DialogFragment) {
        dialog.dismiss()
    }
}
