package com.evsatro.runfast.model

import java.io.Serializable

/**
 * 常用地址。tag 为 "经度,纬度"。
 */
data class CommonAddress(
    val id: String = "",
    val contact_name: String = "",
    val contact_tel: String = "",
    val address: String = "",
    val detail: String = "",
    val tag: String = ""
) : Serializable
