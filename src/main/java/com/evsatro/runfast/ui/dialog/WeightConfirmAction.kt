/*
 * On confirm, writes the weight with a "kg" suffix into the owner's weight label and calls
 * getServerDelivery again; the dialog closes either way.
 */
package com.evsatro.runfast.ui.dialog

internal class WeightConfirmAction(
    private val owner: SendOrderDialog
) : (Boolean, Int, WeightDialog) -> Unit {
    override fun invoke(
        confirm: Boolean,
        weight: Int,
        dialog: WeightDialog
    ) {
        if (confirm) {
            owner.binding.tvWeight.setText("${weight}kg")
            owner.getServerDelivery()
        }
        dialog.dismiss()
    }
}
