package com.evsatro.runfast.model

/**
 * 黑名单中的快递员。
 */
data class BlackList(
    var courier_id: String = "",
    var courier_name: String? = "",
    var courier_tel: String? = "",
    var create_time: String? = ""
)
