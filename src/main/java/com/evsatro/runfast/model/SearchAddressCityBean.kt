package com.evsatro.runfast.model

/**
 * 城市列表的一行：type "type_name" 为城市名（isLast 为组内最后一个），"type_drive" 为组间分隔。
 */
data class SearchAddressCityBean(
    val type: String,
    val name: String = "",
    val isLast: Boolean = false
)
