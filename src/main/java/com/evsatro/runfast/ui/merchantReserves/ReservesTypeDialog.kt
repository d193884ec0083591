/*
 * Full-screen dialog that lets the user pick one reserve-fund type and report the choice. The
 * starting selection comes from the "type" argument. Each row click stores its index in type and
 * redraws the checkmarks through setType. Confirm passes the index and its label to the callback
 * registered with confirmType, then dismisses; with no callback set, confirm only dismisses.
 */
package com.evsatro.runfast.ui.merchantReserves

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseDialogFragment
import com.evsatro.runfast.databinding.ReservesTypeDialogBinding

class ReservesTypeDialog : BaseDialogFragment<ReservesTypeDialogBinding>() {
    private var confirmType:((Int, String)->Unit)? = null

    /**
     * Entries 0 to 6 match rows llType0 to llType6. The last entry's text equals the literal used
     * for -1, because -1 cannot index this array.
     */
    private val descList = arrayOf("全部类型", "团队充值储备金", "团队扣减储备金", "撤销返还储备金", "发单扣减储备金", "小费扣减储备金", "在线充值储备金", "其他类型")
    /**
     * Selected index: 0 to 6 for the numbered rows, or -1 for the "other" row.
     */
    private var type = 0

    companion object {
        fun newInstance(args: Bundle): ReservesTypeDialog {
            val fragment = ReservesTypeDialog()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Dialog_FullScreen)
    }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): ReservesTypeDialogBinding {
        return ReservesTypeDialogBinding.inflate(inflater, container, false)
    }

    override fun initVariables() {
        // A missing arguments bundle or key falls back to 0, the first entry.
        type = arguments?.getInt("type", 0) ?: 0

        binding.apply {
            tvCancel.setOnClickListener { dismiss() }
            viewEmpty.setOnClickListener { dismiss() }
            llType0.setOnClickListener {
                type = 0
                setType()
            }
            llType1.setOnClickListener {
                type = 1
                setType()
            }
            llType2.setOnClickListener {
                type = 2
                setType()
            }
            llType3.setOnClickListener {
                type = 3
                setType()
            }
            llType4.setOnClickListener {
                type = 4
                setType()
            }
            llType5.setOnClickListener {
                type = 5
                setType()
            }
            llType6.setOnClickListener {
                type = 6
                setType()
            }
            llTypeOther.setOnClickListener {
                type = -1
                setType()
            }
            tvConfirm.setOnClickListener {
                // -1 is mapped to the literal rather than read from descList, since descList[-1]
                // would throw.
                val desc = if (type == -1){
                    "其他类型"
                }else{
                    descList[type]
                }
                confirmType?.invoke(type, desc)
                dismiss()
            }
        }

    }

    override fun fetchData() {
        // Draws the checkmark for whatever type holds when this runs.
        setType()
    }

    // Marks only the currently selected type; -1 stands for "other"
    private fun setType(){
        // Order mirrors descList, so imgList[type] matches the label for 0 to 6. ivTypeOther sits
        // at index 7.
        val imgList = arrayOf(binding.ivType0, binding.ivType1, binding.ivType2, binding.ivType3, binding.ivType4, binding.ivType5, binding.ivType6, binding.ivTypeOther)
        imgList.forEach {
            it.setImageResource(R.drawable.select_off)
        }
        if (type == -1){
            binding.ivTypeOther.setImageResource(R.drawable.select_on)
        }else{
            // Example: type 3 turns on ivType3 only, after the loop above cleared all eight.
            imgList[type].setImageResource(R.drawable.select_on)
        }
    }

    /**
     * Each call replaces the previous callback, so only the latest one fires.
     */
    fun confirmType(callback:(Int, String)->Unit){
        this.confirmType = callback
    }

}
