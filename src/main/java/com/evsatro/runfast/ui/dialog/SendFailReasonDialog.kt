/*
 * Shows a full-screen list of send failures, with each row giving a delivery name and its failure
 * message, under an optional header showing when the order was sent for delivery. newInstance
 * attaches the arguments, and initVariables reads them into reasons and send_fail_time. fetchData,
 * which needs those fields already set, fills in the header and attaches the list adapter. Tapping
 * the empty area or the close button dismisses the dialog.
 */
package com.evsatro.runfast.ui.dialog

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseDialogFragment
import com.evsatro.runfast.base.BaseViewHolder
import com.evsatro.runfast.databinding.SendFailReasonDialogBinding
import com.evsatro.runfast.databinding.SendFailReasonItemBinding
import com.evsatro.runfast.model.SendFailReason
import com.evsatro.runfast.utils.TimeUtils

class SendFailReasonDialog : BaseDialogFragment<SendFailReasonDialogBinding>() {

    private lateinit var reasons: ArrayList<SendFailReason>
    private lateinit var send_fail_time: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Dialog_FullScreen)
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): SendFailReasonDialogBinding {
        return SendFailReasonDialogBinding.inflate(inflater, container, false)
    }

    override fun initVariables() {
        // The "reasons" list is required, and without it the !! throws; a missing time becomes an
        // empty string, which hides the header.
        reasons = arguments?.getParcelableArrayList<SendFailReason>("reasons")!!
        send_fail_time = arguments?.getString("send_fail_time") ?: ""

        binding.viewEmpty.setOnClickListener {
            dismiss()
        }
        binding.btnClose.setOnClickListener {
            dismiss()
        }
    }

    override fun fetchData() {
        // The header is shown only for a non-empty time other than "0", which is parsed as a Long
        // and formatted by TimeUtils.getYMDHMDate.
        if (!TextUtils.isEmpty(send_fail_time)) {
            if (send_fail_time != "0") {
                binding.titleLayout.visibility = View.VISIBLE
                binding.tvSendFailTime.text =
                    "发往配送时间：${TimeUtils.getYMDHMDate(send_fail_time.toLong())}"
            } else {
                binding.titleLayout.visibility = View.GONE
            }
        } else {
            binding.titleLayout.visibility = View.GONE
        }
        binding.recyclerView.adapter = Adapter()
    }

    inner class Adapter : RecyclerView.Adapter<Adapter.ViewHolder>() {

        inner class ViewHolder(binding: SendFailReasonItemBinding) :
            BaseViewHolder<SendFailReasonItemBinding>(binding)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                SendFailReasonItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.binding.tvDeliveryName.text = reasons[position].delivery_name
            holder.binding.tvDesc.text = reasons[position].fail_msg
        }

        override fun getItemCount() = reasons.size

    }

    companion object {
        /**
         * args should hold a "reasons" parcelable list and may hold a "send_fail_time" string.
         */
        fun newInstance(args: Bundle): SendFailReasonDialog {
            return SendFailReasonDialog().apply {
                arguments = args
            }
        }
    }

}
