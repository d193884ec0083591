/*
 * One delivery party's failure reason, made Parcelable so that a list of them can travel through a
 * Parcel.
 */
package com.evsatro.runfast.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 发往配送失败的原因（每个配送方一条）。
 */
data class SendFailReason(
    val delivery_name: String? = "",
    val fail_msg: String? = ""
) : Parcelable {
    override fun describeContents() = 0

    /**
     * The write order must match the reads in createFromParcel: delivery_name first, then
     * fail_msg.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(delivery_name)
        dest.writeString(fail_msg)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SendFailReason> {
            // Nulls written above come back as null, not as the "" defaults.
            override fun createFromParcel(p: Parcel) = SendFailReason(p.readString(), p.readString())
            override fun newArray(size: Int) = arrayOfNulls<SendFailReason>(size)
        }
    }
}
