/*
 * One row of a delivery-progress list, either a delivery-party title or an event.
 */
package com.evsatro.runfast.model

/**
 * 配送过程中的一条记录；isTitle 为 true 时是配送方的标题行。
 */
data class OrderProcessRecord(
    val channel: String? = "",
    val delivery: String? = "",
    val delivery_fee: String? = "",
    val delivery_num: String? = "",
    val title: String? = "",
    val time: String? = "",
    val desc: String? = "",
    val status: String? = "",
    val isTitle: Boolean = false
) {
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore both flags, and a copy
     * starts with both false.
     */
    var isFirst: Boolean = false
    var isLast: Boolean = false
}
