/*
 * Carries one delivery quote and lets it pass between Android components as a Parcelable,
 * flattening its two nested coupon objects into plain strings plus two presence flags.
 */
package com.evsatro.runfast.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 一个配送方（团队、平台或自配送）的报价。
 * channel "4" 为聚合配送（可用优惠券，在线支付）；status "200" 可发单，"204" 不可发，"310"/"311"/"312" 为平台报价的状态。
 * fee_desc 是 PayFeeDetail 数组的 JSON 文本。
 */
data class Delivery(
    val delivery: String = "",
    val delivery_name: String? = "",
    val channel: String = "",
    val status: String = "",
    val fee: String? = "0",
    val fee_desc: String? = "[]",
    val original_price: String? = "0",
    val discount_fee: String? = "0",
    val desc: String? = "",
    val coupon_id: String? = "",
    val coupon_desc: CouponDesc? = null,
    val coupon_info: CouponInfo? = null
) : Parcelable {

    /** 所用优惠券：type "1" 折扣券（amount 为折数）。 */
    data class CouponInfo(val type: String? = "", val amount: String? = "")

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Exactly fourteen strings are written in a fixed order, and createFromParcel reads them
        // back by index 0 to 13, so adding, removing or reordering a field here needs the same
        // change there.
        listOf(
            delivery, delivery_name, channel, status, fee, fee_desc, original_price, discount_fee, desc, coupon_id,
            coupon_desc?.log_id, coupon_desc?.coupon_desc, coupon_info?.type, coupon_info?.amount
        ).forEach { dest.writeString(it) }
        // The flags keep an absent coupon object apart from one whose fields are all null: a null
        // coupon_desc writes two null strings and 0, which reads back as null rather than
        // CouponDesc(null, null).
        dest.writeInt(if (coupon_desc != null) 1 else 0)
        dest.writeInt(if (coupon_info != null) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Delivery> {
            override fun createFromParcel(p: Parcel): Delivery {
                val s = List(14) { p.readString() }
                val hasCoupon = p.readInt() == 1
                val hasInfo = p.readInt() == 1
                return Delivery(
                    s[0] ?: "", s[1], s[2] ?: "", s[3] ?: "", s[4], s[5], s[6], s[7], s[8], s[9],
                    if (hasCoupon) CouponDesc(s[10], s[11]) else null,
                    if (hasInfo) CouponInfo(s[12], s[13]) else null
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<Delivery>(size)
        }
    }
}
