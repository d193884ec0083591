/*
 * Builds and shows a centered XPopup dialog with the title, content, ok and cancel texts given at
 * construction. Each show call creates a new popup view and stores it. The ok and cancel lambdas
 * receive that view so they can dismiss it; the buttons themselves do nothing else. The dismiss
 * callback runs whenever the popup closes.
 */
package com.evsatro.runfast.pop

import android.content.Context
import android.graphics.Color
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import com.evsatro.runfast.R
import com.evsatro.runfast.databinding.PopCommonTipsBinding
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView

/**
 * 弹出框通用类
 */
class CommonTipsPop(
    val context: Context,
    val tvTitleString: String? = null,
    val tvContentString: String? = null,
    val tvOkString: String? = null,
    val tvCancelString: String? = null,
    val ok: ((xpop: BasePopupView) -> Unit)? = null,
    val cancel: ((xpop: BasePopupView) -> Unit)? = null,
    val onDismiss: (() -> Unit)? = null
) {

    private lateinit var xpopView: BasePopupView

    /**
     * Both dismiss flags default to false, so by default the popup closes only when a callback or
     * other code dismisses it.
     */
    fun show(
        isDismissOnTouchOutside: Boolean = false, contentGravity: Int = Gravity.CENTER,
        isDismissOnBackPressed: Boolean = false,
    ) {
        xpopView = XPopup.Builder(context)
            .dismissOnTouchOutside(isDismissOnTouchOutside)
            .dismissOnBackPressed(isDismissOnBackPressed)
            .hasShadowBg(true)
            .asCustom(object : CenterPopupView(context) {
                override fun getImplLayoutId(): Int {
                    return R.layout.pop_common_tips
                }

                override fun onCreate() {
                    val binding = PopCommonTipsBinding.bind(popupImplView)
                    binding.tvTitle.text = tvTitleString
                    // LinkMovementMethod lets clickable spans in the content respond to taps, and
                    // the transparent highlight hides the press colour.
                    binding.tvContent.movementMethod = LinkMovementMethod.getInstance()
                    binding.tvContent.highlightColor = Color.TRANSPARENT
                    binding.tvContent.gravity = contentGravity
                    binding.tvContent.text = tvContentString
                    binding.tvOk.text = tvOkString
                    binding.tvCancel.text = tvCancelString
                    // A null or empty cancel text hides both the cancel button and the divider,
                    // leaving a single-button dialog.
                    if ((tvCancelString ?: "") == "") {
                        binding.tvCancel.visibility = View.GONE
                        binding.vLine.visibility = View.GONE
                    }

                    binding.tvOk.setOnClickListener {
                        // xpopView is read at click time, after show has assigned it.
                        ok?.invoke(xpopView)
                    }
                    binding.tvCancel.setOnClickListener {
                        cancel?.invoke(xpopView)
                    }
                }

                override fun onDismiss() {
                    super.onDismiss()
                    this@CommonTipsPop.onDismiss?.invoke()
                }
            })
        xpopView.show()
    }
}
