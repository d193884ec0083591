package com.evsatro.runfast.views.selectView.view

import com.evsatro.runfast.R

/**
 * 单选标签的一项：文字、角标、三种状态（未选中、选中、不可选）的颜色/背景/字号，外边距与内边距
 */
data class ItemSingleSelectBean(
    val id: String,
    var text: String,
    val customData: Any? = null,
    var textImg: TextImg? = null,
    var numberText: String? = null,
    val unSelectTextColorRes: Int = R.color.color_333333,
    val selectTextColorRes: Int = R.color.main,
    val cantSelectTextColorRes: Int = R.color.color_999999,
    val unSelectBGRes: Int = R.drawable.transparent,
    val selectBGRes: Int = R.drawable.transparent,
    val cantSelectBGRes: Int = R.drawable.transparent,
    val selectTextSize: Float = 12f,
    val unSelectTextSize: Float = 12f,
    val cantSelectTextSize: Float = 12f,
    val isBold: Boolean = false,
    val minWidth: Int = 0,
    val margin: ViewMarginPadding = ViewMarginPadding(),
    val padding: ViewMarginPadding = ViewMarginPadding(),
    var isSelect: Boolean = false,
    val isCantSelect: Boolean = false,
) {
    /** 文字旁的图标（px），可按选中状态着色 */
    data class TextImg(
        val imgRes: Int,
        val width: Int,
        val height: Int,
        val marginStart: Int = 0,
        val selectTintImgRes: Int? = null,
        val unSelectTintImgRes: Int? = null,
    )

    /** 四边的距离（px） */
    data class ViewMarginPadding(
        val start: Int = 0,
        val top: Int = 0,
        val end: Int = 0,
        val bottom: Int = 0,
    )
}
