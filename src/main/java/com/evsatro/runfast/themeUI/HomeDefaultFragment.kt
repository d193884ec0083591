/*
 * Overrides only the count display, writing the number into the tag text instead of a badge.
 */
package com.evsatro.runfast.themeUI

import com.evsatro.runfast.views.selectView.view.ItemSingleSelectBean

/** 默认主题首页：筛选标签把单数写在标题后（"总单 3"） */
class HomeDefaultFragment : BaseHomeFragment() {
    /**
     * substringBefore(' ') keeps the label up to the first space, so repeated updates replace the
     * old number: "总单 3" with count 5 becomes "总单 5", and a label with no space is kept whole.
     */
    override fun showFilterCount(pos: Int, item: ItemSingleSelectBean, count: Int) {
        item.text = "${item.text.substringBefore(' ')} $count"
    }
}
