/*
 * Applies single-choice rules to a list of items in place. It returns the indices whose isSelect
 * changed, so a caller can refresh only those rows.
 */
package com.evsatro.runfast.views.selectView.controller

import com.evsatro.runfast.views.selectView.controller.base.BaseSelectViewController
import com.evsatro.runfast.views.selectView.view.ItemSingleSelectBean

/**
 * 单选规则：最多一个选中；canUnselect 为 true 时再次点击已选中项会取消选中
 */
class SingleSelectController(private val canUnselect: Boolean) :
    BaseSelectViewController<SingleSelectController>() {

    /** 把 pos 设为选中、其余设为未选中；返回状态有变化的位置 */
    fun select(list: List<ItemSingleSelectBean>, pos: Int): List<Int> {
        val changed = ArrayList<Int>()
        list.forEachIndexed { index, item ->
            val select = if (index == pos) !(item.isSelect && canUnselect) else false
            // The clicked item turns off only when it was already selected and canUnselect is
            // true. With [on, off], clicking 1 returns [0, 1]. Clicking 0 again returns [], or [0]
            // when canUnselect is true.
            if (item.isSelect != select) {
                item.isSelect = select
                changed.add(index)
            }
        }
        return changed
    }
}
