/*
 * Full-screen dialog for choosing one of three types, 0 to 2, each labelled by the matching entry
 * in descList. The starting type comes from the "type" argument. Row taps move the selection and
 * redraw the radio icons. Confirm passes the type and its label to the callback set through
 * confirmType, then dismisses; cancel or a tap on the empty area dismisses without calling it.
 */
package com.evsatro.runfast.ui.orderCount

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseDialogFragment
import com.evsatro.runfast.databinding.CountTypeDialogBinding

class CountTypeDialog : BaseDialogFragment<CountTypeDialogBinding>() {

    private var type: Int = 0
    private var confirmType: ((type: Int, desc: String) -> Unit)? = null

    private val descList = arrayOf("全部类型", "购买订单条数", "发单扣减")

    companion object {
        fun newInstance(args: Bundle): CountTypeDialog {
            val fragment = CountTypeDialog()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Dialog_FullScreen)
    }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): CountTypeDialogBinding {

        return CountTypeDialogBinding.inflate(inflater, container, false)
    }

    override fun initVariables() {
        // type indexes both the icon array and descList, so the argument must be 0, 1 or 2.
        type = arguments?.getInt("type", 0) ?: 0

        binding.tvCancel.setOnClickListener { dismiss() }
        binding.viewEmpty.setOnClickListener { dismiss() }

        binding.llType0.setOnClickListener {
            type = 0
            setType()
        }
        binding.llType1.setOnClickListener {
            type = 1
            setType()
        }
        binding.llType2.setOnClickListener {
            type = 2
            setType()
        }

        binding.tvConfirm.setOnClickListener {
            // With no callback registered, the choice is dropped but the dialog still closes.
            confirmType?.let {
                it(type, descList[type])
            }
            dismiss()
        }

    }

    override fun fetchData() {
        setType()
    }


    /**
     * Every icon is switched off first, so exactly one row shows as selected after each tap.
     */
    private fun setType() {
        val arr = arrayOf(binding.ivType0, binding.ivType1, binding.ivType2)
        arr.forEach { it.setImageResource(R.drawable.select_off) }
        arr[type].setImageResource(R.drawable.select_on)
    }


    fun confirmType(callback: (type: Int, desc: String) -> Unit) {
        this.confirmType = callback
    }

}
