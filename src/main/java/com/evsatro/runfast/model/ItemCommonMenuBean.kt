package com.evsatro.runfast.model

/**
 * 底部菜单的一项：标题、文字颜色、图标（资源 id，可空）和附带数据。
 */
data class ItemCommonMenuBean(
    val title: String,
    val textColor: Int? = null,
    val iconRes: Int? = null,
    val data: Any? = null
)
