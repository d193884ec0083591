/*
 * Carries the bell's alert state and decides whether the bell dot is shown.
 */
package com.evsatro.runfast.themeUI.model

import com.alibaba.fastjson.JSONArray

/**
 * 首页铃铛的提醒：backorder 超时未送达订单、timeout 出餐超时（"1" 为有），exception 服务器返回的异常提示
 */
data class BadinHandle(
    val backorder: String? = "0",
    val timeout: String? = "0",
    val exception: JSONArray? = null,
) {
    /**
     * Only the value "1" counts as an alert; BadinHandle() with its defaults returns false.
     */
    fun hasAlert(): Boolean = backorder == "1" || timeout == "1" || !exception.isNullOrEmpty()
}
