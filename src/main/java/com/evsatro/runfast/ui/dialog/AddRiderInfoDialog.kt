/*
 * Collects a courier's name, phone number and whether they are the default, and passes them to the
 * function registered with addCourierInfo once both fields are filled. For editing, setRider must
 * be called before the view is built, since initVariables reads courierName, courierTel and isDef
 * to prefill the fields and the default badge.
 */
package com.evsatro.runfast.ui.dialog

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseDialogFragment
import com.evsatro.runfast.databinding.AddRiderInfoDialogBinding
import com.evsatro.runfast.model.Rider

class AddRiderInfoDialog : BaseDialogFragment<AddRiderInfoDialogBinding>() {

    var courierName = ""
    var courierTel = ""
    var isDef = false
    private var addCourierInfo: ((name: String, tel: String, isDefault: Boolean) -> Unit)? = null

    companion object {
        fun newInstance(args: Bundle?): AddRiderInfoDialog {
            val dialog = AddRiderInfoDialog()
            dialog.arguments = args
            return dialog
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Dialog_FullScreen)
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): AddRiderInfoDialogBinding {
        return AddRiderInfoDialogBinding.inflate(inflater, container, false)
    }

    override fun initVariables() {
        // Resizes the window when the keyboard opens so the input fields stay visible.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        binding.viewEmpty.setOnClickListener {
            dismiss()
        }

        binding.btnClose.setOnClickListener {
            dismiss()
        }

        binding.btnConfirm.setOnClickListener {
            confirm()
        }

        // These are empty strings unless setRider ran first.
        binding.etCourierName.append(courierName)
        binding.etCourierTel.append(courierTel)

        // One-way: once marked default there is no control in this dialog to unset it; the switch
        // and its title are hidden and the badge shown.
        binding.swDef.setOnClickListener {
            isDef = true
            binding.tvDef.visibility = View.VISIBLE
            binding.swDef.visibility = View.GONE
            binding.tvDefTitle.visibility = View.GONE
        }
        // 已是默认配送员（修改时由 setRider 给出）：直接显示为默认
        if (isDef) {
            binding.tvDef.visibility = View.VISIBLE
            binding.swDef.visibility = View.GONE
            binding.tvDefTitle.visibility = View.GONE
        }
    }

    private fun confirm() {
        // Only empty text is rejected, so whitespace-only input passes, and the dialog stays open
        // after invoking the callback.
        if (TextUtils.isEmpty(binding.etCourierName.text.toString())) {
            toast("请填写配送员信息")
            return
        }
        if (TextUtils.isEmpty(binding.etCourierTel.text.toString())) {
            toast("请填写配送员信息")
            return
        }

        addCourierInfo?.invoke(binding.etCourierName.text.toString(), binding.etCourierTel.text.toString(), isDef)
    }

    override fun fetchData() {

    }

    /** 修改配送员：在 show 之前填入其姓名、电话和是否默认 */
    fun setRider(rider: Rider) {
        // A null name or phone becomes an empty string; is_default counts as default only when it
        // is exactly "1".
        courierName = rider.courier_name ?: ""
        courierTel = rider.courier_tel ?: ""
        isDef = rider.is_default == "1"
    }

    fun addCourierInfo(func: (name: String, tel: String, isDef: Boolean) -> Unit) {
        addCourierInfo = func
    }
}
