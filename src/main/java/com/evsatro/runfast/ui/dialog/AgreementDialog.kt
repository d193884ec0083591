/*
 * Shows a consent dialog that cannot be cancelled. Its body text ends in a row of clickable
 * agreement titles, and each title calls a method of the caller's OnClick. The title and wording
 * depend on isUpdate, and initVariables reads it once, so setUpdate has to be called before that
 * runs. The callbacks are looked up when a tap happens, so they can be set at any time. Extra
 * agreements come from the "agreementsArrayList" argument passed to newInstance.
 */
package com.evsatro.runfast.ui.dialog

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseDialogFragment
import com.evsatro.runfast.databinding.AgreementDialogBinding
import com.evsatro.runfast.model.Agreement
import com.evsatro.runfast.utils.colorResources

/**
 * 协议同意弹框（首次启动/登录时征求同意，协议更新时再次征求）：
 * 正文带《用户协议》《隐私政策》及自定义协议的链接，"不同意"/"同意"交给调用方处理
 */
class AgreementDialog : BaseDialogFragment<AgreementDialogBinding>() {

    /**
     * The dialog only passes taps on; it opens no page itself.
     */
    interface OnClick {
        fun onClickUserAgreement()
        fun onClickPrivacyPolicy()
        fun onClickCustomAgreement(agreement: Agreement)
    }

    private var isUpdate = false
    private var onClick: OnClick? = null
    private var onNegativeClick: (() -> Unit)? = null
    private var onPositiveClick: (() -> Unit)? = null

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): AgreementDialogBinding =
        AgreementDialogBinding.inflate(inflater, container, false)

    override fun initVariables() {
        // Back presses and outside taps do not close the dialog, and the buttons only call the
        // caller's listeners, so closing it is up to the caller.
        isCancelable = false
        dialog!!.window!!.setBackgroundDrawableResource(R.color.transparent)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val agreements = arguments?.getSerializable("agreementsArrayList") as? ArrayList<Agreement> ?: arrayListOf()
        binding.tvTitle.text = if (isUpdate) "协议更新提示" else "服务协议和隐私政策"
        val text = SpannableStringBuilder(
            if (isUpdate) "我们更新了以下协议，请您仔细阅读并同意后继续使用：" else "请您务必审慎阅读、充分理解以下协议的各条款，同意后开始使用我们的服务："
        )
        link(text, "《用户协议》") { onClick?.onClickUserAgreement() }
        text.append("、")
        link(text, "《隐私政策》") { onClick?.onClickPrivacyPolicy() }
        // Types "2" and "4" are skipped. Two other agreements A and B make the text end
        // "《用户协议》、《隐私政策》、《A》、《B》".
        agreements.filter { it.agreement_type != "2" && it.agreement_type != "4" }.forEach {
            text.append("、")
            link(text, "《${it.title}》") { onClick?.onClickCustomAgreement(it) }
        }
        // The ClickableSpans only receive taps while this movement method is set.
        binding.tvContent.movementMethod = LinkMovementMethod.getInstance()
        binding.tvContent.text = text
        binding.tvNegative.setOnClickListener { onNegativeClick?.invoke() }
        binding.tvPositive.setOnClickListener { onPositiveClick?.invoke() }
    }

    /**
     * Spans exactly the appended title: text of length 30 plus a 6-character title gives a span
     * over 30..36. The exclusive flags keep later appends such as "、" out of the link.
     */
    private fun link(text: SpannableStringBuilder, title: String, action: () -> Unit) {
        val start = text.length
        text.append(title)
        text.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                ds.color = colorResources(R.color.main)
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) = action()
        }, start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    override fun fetchData() {}

    fun setUpdate(update: Boolean) {
        isUpdate = update
    }

    fun setOnClick(onClick: OnClick) {
        this.onClick = onClick
    }

    fun setOnNegativeClick(listener: () -> Unit) {
        onNegativeClick = listener
    }

    fun setOnPositiveClick(listener: () -> Unit) {
        onPositiveClick = listener
    }

    companion object {
        fun newInstance(args: Bundle): AgreementDialog = AgreementDialog().apply { arguments = args }
    }
}
