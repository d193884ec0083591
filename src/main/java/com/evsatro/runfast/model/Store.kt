/*
 * A store entry from the store list: id, name, address and an optional phone.
 */
package com.evsatro.runfast.model

data class Store(
    val store_id: String = "",
    val store_name: String = "",
    val address: String = "",
    val tel: String? = ""
)
