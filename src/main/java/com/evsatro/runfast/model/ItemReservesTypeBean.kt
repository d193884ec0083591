/*
 * Picker text and toString both return name alone, not id.
 */
package com.evsatro.runfast.model

/**
 * 流水类型选项，选择器显示 name。
 */
data class ItemReservesTypeBean(val id: String, val name: String) {
    fun getPickerViewText(): String = name

    override fun toString(): String = name
}
