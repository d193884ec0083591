/*
 * Holds one page of the aggregated account log as strings: totals default to "0", and each nested
 * item carries display text, amount, balance, time and a color defaulting to "#333333".
 */
package com.evsatro.runfast.model

/**
 * 聚合账户流水一页：支出、收入合计及流水项。
 */
data class AggregationAccountLogResult(
    val expend: String? = "0",
    val income: String? = "0",
    val items: List<ItemAggregationAccount>? = listOf()
) {
    data class ItemAggregationAccount(
        val change_type_text: String? = "",
        val trade_no: String? = "",
        val money: String? = "",
        val color: String? = "#333333",
        val balance: String? = "",
        val create_time: String? = ""
    )
}
