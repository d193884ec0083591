/*
 * Full-screen dialog that reports a batch send, showing total, success and fail counts as plain
 * text. The show overload stores the counts and the callback in fields before calling super.show,
 * and initVariables copies those fields into the labels. The OK button dismisses and then runs
 * okCallBack; a tap on the root only dismisses.
 */
package com.evsatro.runfast.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager

import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseDialogFragment
import com.evsatro.runfast.databinding.DialogSendStateBinding

class SendStateDialog : BaseDialogFragment<DialogSendStateBinding>() {

    /**
     * These stay empty strings unless the show overload sets them, and they are shown exactly as
     * passed.
     */
    private var total = ""
    private var success = ""
    private var fail = ""

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): DialogSendStateBinding =
        DialogSendStateBinding.inflate(inflater, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Dialog_FullScreen)
    }

    override fun fetchData() {}

    override fun initVariables() {
        binding.tvSendAll.text = "批量发送：$total"
        binding.tvSendSuccess.text = "发送成功：$success"
        binding.tvSendFail.text = "发送失败：$fail"
        // The dialog is dismissed before the callback runs, so the callback sees it already
        // closing.
        binding.btOk.setOnClickListener {
            dismiss()
            okCallBack?.invoke()
        }
        // A tap on the root closes the dialog without invoking okCallBack.
        binding.llRoot.setOnClickListener {
            dismiss()
        }
    }


    fun show(
        manager: FragmentManager,
        total: String,
        success: String,
        fail: String,
        okCallBack: (() -> Unit)? = null
    ) {
        this.total = total
        this.success = success
        this.fail = fail
        this.okCallBack = okCallBack
        super.show(manager, tag)
    }

    /**
     * Public, so it can be set without show; calling show always overwrites it, including with
     * null.
     */
    var okCallBack: (() -> Unit)? = null
}
