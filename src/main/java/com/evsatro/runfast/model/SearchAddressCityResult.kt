package com.evsatro.runfast.model

/**
 * 按首字母分组的城市。
 */
data class SearchAddressCityResult(
    val letter: String? = "",
    val lists: List<String?> = listOf()
)
