/*
 * Applies a confirmed appointment time. It shows day and time on the owner, turns date plus time
 * into a timestamp, and stores that on the owner and the view model. It then calls
 * getServerDelivery again. A cancel only closes the dialog.
 */
package com.evsatro.runfast.ui.dialog

import com.evsatro.runfast.utils.PreTimeUtils
import com.evsatro.runfast.utils.TimeUtils

internal class PreTimeConfirmAction(
    private val owner: SendOrderDialog
) : (Boolean, String, String, String, AppointmentTimeDialog) -> Unit {
    override fun invoke(
        ok: Boolean,
        date: String,
        day: String,
        time: String,
        dialog: AppointmentTimeDialog
    ) {
        if (ok) {
            owner.binding.tvPreTime.setText("${day} ${time}")
            val timeStamp = TimeUtils.dateTimeStamp("${date} ${time}")
            // A timestamp that does not parse as Long falls back to 0. The lines below treat 0 as
            // no chosen time, so userSelectTime becomes false and the immediate-delivery label is
            // used.
            try {
                owner.preTime = timeStamp.toLong()
            } catch (e: Exception) {
                owner.preTime = 0L
            }
            owner.viewModel.selectedPreTime = owner.preTime
            owner.viewModel.userSelectTime = owner.preTime > 0L
            owner.setPreTime(
                if (owner.preTime > 0L) PreTimeUtils.getPreTims(owner.preTime)
                else "立即送达"
            )
            owner.getServerDelivery()
        }
        dialog.dismiss()
    }
}
