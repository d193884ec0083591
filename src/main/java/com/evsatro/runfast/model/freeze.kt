/*
 * Freeze record in which every field is a nullable string with a default, so a caller can omit any
 * of them.
 */
package com.evsatro.runfast.model

data class freeze(
    val freeze_time:String?="",
    val freeze_status :String?="",
    val freeze_reason:String?="",
    val relate_id:String?="",
    val team_tel:String?="",
    val team_id:String?=""

) {
}
