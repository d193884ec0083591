/*
 * Builds an XPopup menu anchored to a view, which lists ItemSingleSelectBean tags and reports taps
 * through onItemClick. The popup is built on the first show call and reused afterwards, so the
 * theme check, the anchor view and the list given to renderView all come from that first call.
 * Under the isWzShUI theme it is a part-shadow popup with a flow layout and a shadow background;
 * otherwise it is an attached popup with a vertical list. Both variants forward dismissal to the
 * optional onDismiss. The companion supplies the default time-range filter tags.
 */
package com.evsatro.runfast.ui.dialog

import android.content.Context
import android.view.View
import com.evsatro.runfast.R
import com.evsatro.runfast.databinding.PopCommonViewMenuBinding
import com.evsatro.runfast.databinding.WzPopCommonViewMenuBinding
import com.evsatro.runfast.themeUI.ThemeUIManager
import com.evsatro.runfast.utils.dp2px
import com.evsatro.runfast.views.selectView.view.ItemSingleSelectBean
import com.evsatro.runfast.views.selectView.view.TagSelectViewLayoutConfig
import com.evsatro.runfast.views.selectView.view.TagSelectViewLayoutType
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.AttachPopupView
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.impl.PartShadowPopupView

class CommonViewMenuPop(
    val context: Context,
    val contentArrayList: ArrayList<ItemSingleSelectBean>,
    val onItemClick: (xPopupView: BasePopupView?, position: Int, item: ItemSingleSelectBean) -> Unit,
    val onDismiss: (() -> Unit)? = null
) {
    /**
     * Null until the first show; afterwards the same instance is shown again on each call.
     */
    private var xPopup: BasePopupView? = null

    companion object {
        /**
         * 获取筛选项
         * @return ArrayList<ItemSingleSelectBean>
         */
        fun getMainFilterBean(): ArrayList<ItemSingleSelectBean> {
            // Eight options with ids "0" to "7": all time, within two hours, today, then the last
            // two to six days. Only the first starts selected, and each call builds a new list, so
            // callers do not share selection state.
            return arrayListOf(
                createTagSelectBean("0", "所有时间", isSelect = true),
                createTagSelectBean("1", "2小时内"),
                createTagSelectBean("2", "今天"),
                createTagSelectBean("3", "近两日"),
                createTagSelectBean("4", "近三日"),
                createTagSelectBean("5", "近四日"),
                createTagSelectBean("6", "近五日"),
                createTagSelectBean("7", "近六日")
            )
        }
        private fun createTagSelectBean(
            id: String,
            title: String,
            isSelect: Boolean = false,
        ): ItemSingleSelectBean {
            // The theme is checked for each bean: the Wz theme gives color_999999 text with 15dp
            // horizontal and 5dp vertical padding; otherwise it gives color_333333 text with 20dp
            // and 10dp.
            val textColor = if (ThemeUIManager.isWzShUI()) R.color.color_999999 else R.color.color_333333
            val horizontalPadding = if (ThemeUIManager.isWzShUI()) dp2px(15) else dp2px(20)
            val verticalPadding = if (ThemeUIManager.isWzShUI()) dp2px(5) else dp2px(10)
            // The horizontal value goes in the first and third positions and the vertical value in
            // the second and fourth.
            val viewMarginPadding = ItemSingleSelectBean.ViewMarginPadding(
                horizontalPadding, verticalPadding, horizontalPadding, verticalPadding
            )

            // Both states use transparent backgrounds and 12f text, so a selected tag differs from
            // the others only by its main-colored text.
            return ItemSingleSelectBean(
                id = id,
                text = title,
                unSelectTextColorRes = textColor,
                selectTextColorRes = R.color.main,
                selectBGRes = R.drawable.transparent,
                unSelectBGRes = R.drawable.transparent,
                unSelectTextSize = 12f,
                selectTextSize = 12f,
                padding = viewMarginPadding,
                isSelect = isSelect
            )
        }
    }

    fun show(view: View) {
        // This guard builds the popup once, so later calls with a different view still attach to
        // the first anchor.
        if (xPopup == null) {
            // Touching outside dismisses the popup in both variants; the shadow background is used
            // only under the Wz theme.
            xPopup = XPopup.Builder(context)
                .dismissOnTouchOutside(true)
                .hasShadowBg(ThemeUIManager.isWzShUI())
                .atView(view)
                .asCustom(if (ThemeUIManager.isWzShUI()) object : PartShadowPopupView(context){
                    // The Wz variant inflates its own layout and arranges the tags as a flow
                    // layout.
                    override fun getImplLayoutId(): Int = R.layout.wz_pop_common_view_menu
                    override fun onCreate() {
                        WzPopCommonViewMenuBinding.bind(popupImplView).run {
                            // xPopup is read when a tag is tapped; by then it has been assigned,
                            // because assignment happens before the popup is shown, so the handler
                            // receives the popup instance.
                            tagSelectView.renderView(
                                tagSelectViewLayoutConfig = TagSelectViewLayoutConfig(
                                    TagSelectViewLayoutType.FLOWLAYOUT),
                                backgroundColor = R.color.transparent,
                                contentArrayList = contentArrayList,
                                canUnselect = false,
                                onItemClick = { position, item ->
                                    onItemClick(xPopup, position, item)
                                }
                            )
                        }

                    }
                    // Base dismissal runs first, then the constructor's onDismiss callback if one
                    // was given.
                    override fun onDismiss() {
                        super.onDismiss()
                        onDismiss?.invoke()
                    }
                }else object : AttachPopupView(context) {
                    /**
                     * The non-Wz variant inflates its own layout and lists the tags in a vertical
                     * linear layout.
                     */
                    override fun getImplLayoutId(): Int = R.layout.pop_common_view_menu
                    override fun onCreate() {
                        PopCommonViewMenuBinding.bind(popupImplView).run {
                            tagSelectView.renderView(
                                tagSelectViewLayoutConfig = TagSelectViewLayoutConfig(TagSelectViewLayoutType.LINEARLAYOUT_VERTICAL),
                                backgroundColor = R.color.transparent,
                                contentArrayList = contentArrayList,
                                canUnselect = false,
                                onItemClick = { position, item ->
                                    onItemClick(xPopup, position, item)
                                }
                            )
                        }

                    }
                    override fun onDismiss() {
                        super.onDismiss()
                        onDismiss?.invoke()
                    }
                })

        }
        // Runs on every call, so after the first build the same popup is shown again with its
        // original content and anchor.
        xPopup?.show()
    }
}
