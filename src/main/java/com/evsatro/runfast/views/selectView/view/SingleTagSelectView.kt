/*
 * Sets up the tag view for single choice. renderView stores canUnselect and the click callback,
 * then hands the items to the base rendering with no first selection. Clicks go through
 * SingleSelectController, and only the rows it reports as changed are refreshed. An item marked
 * selected is kept only if no earlier item in dataList is selected, and getSelectItem returns the
 * first selected item.
 */
package com.evsatro.runfast.views.selectView.view

import android.content.Context
import android.util.AttributeSet
import com.evsatro.runfast.base.BaseCommonAdapter
import com.evsatro.runfast.views.selectView.controller.SingleSelectController

/**
 * 单选标签view：选中一项即取消其余项，点击后回调 onItemClick
 */
class SingleTagSelectView(context: Context, attrs: AttributeSet?) :
    TagSelectView<SingleSelectController>(context, attrs) {

    private var canUnselect = false
    private var onItemClick: ((position: Int, item: ItemSingleSelectBean) -> Unit)? = null

    fun renderView(
        tagSelectViewLayoutConfig: TagSelectViewLayoutConfig,
        backgroundColor: Int,
        contentArrayList: ArrayList<ItemSingleSelectBean>,
        canUnselect: Boolean = false,
        onItemClick: ((position: Int, item: ItemSingleSelectBean) -> Unit)? = null
    ) {
        // initController reads canUnselect, so only a value stored before the controller is
        // created reaches SingleSelectController.
        this.canUnselect = canUnselect
        this.onItemClick = onItemClick
        dataList.clear()
        renderView(tagSelectViewLayoutConfig, backgroundColor, contentArrayList, doFirstSelect = false)
    }

    override fun initController() = SingleSelectController(canUnselect)

    /** 数据里有多项标了选中时只保留第一项 */
    override fun checkChildSelectBean(itemPos: Int, item: ItemSingleSelectBean) {
        // If items 0 and 2 are both marked, item 2 is cleared because item 0 comes before it; the
        // check reads the earlier entries of dataList.
        if (item.isSelect && dataList.take(itemPos).any { it.isSelect }) {
            item.isSelect = false
        }
    }

    override fun selectItem(
        selectPos: Int,
        selectItem: ItemSingleSelectBean,
        adapter: BaseCommonAdapter<ItemSingleSelectBean>
    ) {
        // The callback runs with the clicked item even when the click changed nothing, for example
        // a repeat click without canUnselect.
        mController.select(dataList, selectPos).forEach { adapter.notifyItemChanged(it) }
        onItemClick?.invoke(selectPos, selectItem)
    }

    /** 当前选中项，没有时为 null */
    fun getSelectItem(): ItemSingleSelectBean? = dataList.firstOrNull { it.isSelect }
}
