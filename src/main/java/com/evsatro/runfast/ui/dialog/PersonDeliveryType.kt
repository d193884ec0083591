/*
 * These are the server strings for the inquiry mode, "1" or "2".
 */
package com.evsatro.runfast.ui.dialog

/** 询价方式：SELECT 询价后自动选中第一个可用的合作配送，KEEP 保留已选的配送 */
enum class PersonDeliveryType(val value: String) {
    SELECT("1"),
    KEEP("2")
}
