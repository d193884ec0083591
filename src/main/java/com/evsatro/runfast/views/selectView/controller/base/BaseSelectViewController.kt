/*
 * Stores an optional interceptor that takes the position, the item and the controller; setting
 * null removes it. The self-referencing BC gives the interceptor the concrete controller type
 * without a cast.
 */
package com.evsatro.runfast.views.selectView.controller.base

import com.evsatro.runfast.views.selectView.view.ItemSingleSelectBean

/**
 * 选择控制器：保存选择规则与点击拦截，由 TagSelectView 持有
 */
abstract class BaseSelectViewController<BC : BaseSelectViewController<BC>> {

    protected var interceptor: ((pos: Int, item: ItemSingleSelectBean, controller: BC) -> Boolean)? = null

    fun setInterceptorSelectItem(interceptorSelectItem: ((pos: Int, item: ItemSingleSelectBean, controller: BC) -> Boolean)?) {
        interceptor = interceptorSelectItem
    }
}
