/*
 * Holds one merchant record as read-only properties, mostly strings, plus nested
 * NoContactDelivery, Spread, Team, Rider and freeze objects. Several properties are nullable or
 * have defaults, and the is_* getters carry fastjson names so their keys are kept.
 */
package com.evsatro.runfast.model

import com.alibaba.fastjson.annotation.JSONField

/**
 * When a caller leaves them out, is_open_self_delivery and is_show_merchant_pay_fee_detail become
 * "1", scan_courier_auth becomes "0", other_courier and freeze become null, and rule_ids becomes
 * an empty list.
 */
data class Merchant(
    val address: String,
    val alias: String,
    val area: String,
    val area_name: String,
    val bind_wx: String,
    val city: String,
    val city_name: String,
    val contact_tel: String,
    val merchant_id: String,
    val merchant_name: String,
    val no_contact_delivery: NoContactDelivery,
    val open_focus: String,
    val open_photo_order: String,
    val openid: String,
    val photo: String,
    val province: String,
    val province_name: String,
    val sex: String,
    val spread: Spread,
    val state: String,
    val tag: String,
    val team: Team,
    val tel: String,
    val package_balance: String?,
    val order_free_time: String?,
    val other_courier: Rider? = null,
    // is_* 的 getter 名为 is_*()，fastjson 只在注明名称时才保存它们
    @get:JSONField(name = "is_special_delivery")
    val is_special_delivery: String?,
    @get:JSONField(name = "is_open_self_delivery")
    val is_open_self_delivery: String? = "1",
    @get:JSONField(name = "is_show_merchant_pay_fee_detail")
    val is_show_merchant_pay_fee_detail: String? = "1",
    val wechat_pay: String?,
    val scan_courier_auth: String? = "0",
    val freeze: freeze? = null,
    val rule_ids: List<String>? = listOf(),
)
