/*
 * One log entry: the money amount is a Double, while the balance and trade number are strings.
 */
package com.evsatro.runfast.model

data class ReservesLog(
    val backups: String,
    val balance: String,
    val create_time: String,
    val money: Double,
    val trade_no: String,
    val type: String,
    val type_desc: String
)
