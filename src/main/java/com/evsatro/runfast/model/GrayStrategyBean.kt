package com.evsatro.runfast.model

/**
 * 灰度升级：url 为新版安装包地址（为空表示无需升级），info 为更新内容。
 */
data class GrayStrategyBean(
    val url: String = "",
    val info: String? = "",
    val version: String? = ""
)
