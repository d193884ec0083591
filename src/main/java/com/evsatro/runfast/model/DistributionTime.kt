package com.evsatro.runfast.model

/**
 * 可预约的一天：date "yyyy-MM-dd"，day 显示名（今天、明天…），times 为 "HH:mm" 列表。
 */
data class DistributionTime(
    val date: String = "",
    val day: String = "",
    val times: List<String> = listOf(),
    val week: String? = ""
)
