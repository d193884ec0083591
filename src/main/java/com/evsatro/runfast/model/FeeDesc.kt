package com.evsatro.runfast.model

/**
 * 计价规则的一项。
 */
data class FeeDesc(
    var type_desc: String? = "",
    var money: String? = "",
    var desc: String? = ""
)
