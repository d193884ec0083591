/*
 * Shows a centred XPopup with one 48dp text row per list item, in list order, and a cancel button.
 * Tapping a row only calls onItemClick with the popup, the index and the item, so the popup stays
 * open unless the callback dismisses it. Cancel always dismisses. The popup is destroyed on
 * dismiss, so each show() builds a new one.
 */
package com.evsatro.runfast.ui.dialog

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.evsatro.runfast.R
import com.evsatro.runfast.databinding.PopCommonMenuBinding
import com.evsatro.runfast.model.ItemCommonMenuBean
import com.evsatro.runfast.utils.dp2px
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView

/**
 * 菜单列表弹窗：每项一行（文字颜色取 textColor，未设置时为灰色），点击回调 (弹窗, 位置, 项)，由调用方决定是否关闭
 */
class CommonMenuPop(
    val context: Context,
    val list: ArrayList<ItemCommonMenuBean>,
    val onItemClick: (xPopupView: BasePopupView?, position: Int, item: ItemCommonMenuBean) -> Unit
) {
    fun show() {
        XPopup.Builder(context)
            .hasShadowBg(true)
            .isDestroyOnDismiss(true)
            .asCustom(object : CenterPopupView(context) {
                override fun getImplLayoutId(): Int = R.layout.pop_common_menu

                override fun onCreate() {
                    val binding = PopCommonMenuBinding.bind(popupImplView)
                    // The rows are built from the list as it is when the popup is created. Items
                    // added to the list later do not appear.
                    list.forEachIndexed { position, item ->
                        val row = TextView(context)
                        row.text = item.title
                        row.gravity = Gravity.CENTER
                        row.textSize = 15f
                        row.setTextColor(ContextCompat.getColor(context, item.textColor ?: R.color.grey_light_text))
                        // This passes the popup view itself, so the callback can call dismiss on
                        // it.
                        row.setOnClickListener { onItemClick(this, position, item) }
                        binding.llContent.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(48)))
                    }
                    binding.tvCancel.setOnClickListener { dismiss() }
                }
            }).show()
    }
}
