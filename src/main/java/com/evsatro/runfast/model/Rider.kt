/*
 * A self-delivery courier that can be carried inside an Intent or Bundle as a Parcelable.
 */
package com.evsatro.runfast.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 自配送的配送员。is_default "1" 为默认配送员。
 */
data class Rider(
    val id: String? = null,
    val courier_name: String? = null,
    val courier_tel: String? = null,
    val is_default: String? = "0"
) : Parcelable {
    override fun describeContents() = 0

    /**
     * Four strings are written in constructor order; createFromParcel reads them back
     * positionally, so both must change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(courier_name)
        dest.writeString(courier_tel)
        dest.writeString(is_default)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Rider> {
            // Nulls pass through as null, so a null is_default stays null rather than becoming
            // "0".
            override fun createFromParcel(p: Parcel) = Rider(p.readString(), p.readString(), p.readString(), p.readString())
            override fun newArray(size: Int) = arrayOfNulls<Rider>(size)
        }
    }
}
