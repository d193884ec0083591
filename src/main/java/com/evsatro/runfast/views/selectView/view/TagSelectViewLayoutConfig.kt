/*
 * Pairs a layout kind with a column count, which defaults to 1.
 */
package com.evsatro.runfast.views.selectView.view

/** 标签列表的排列方式；spanCount 只用于宫格 */
data class TagSelectViewLayoutConfig(
    val type: TagSelectViewLayoutType,
    val spanCount: Int = 1,
)

enum class TagSelectViewLayoutType {
    LINEARLAYOUT_HORIZONTAL,
    LINEARLAYOUT_VERTICAL,
    GRIDLAYOUT,
    FLOWLAYOUT,
}
