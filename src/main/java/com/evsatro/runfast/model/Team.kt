/*
 * Describes a team with its name, phone and payment settings; system type, system pay and alias
 * may be null.
 */
package com.evsatro.runfast.model

data class Team(
    val bind_weichat_pay: String,
    val payment_type: String,
    val team_id: String,
    val team_name: String,
    val team_tel: String,
    val system_type: String?,
    val system_pay: String?,
    val alias: String?
)
