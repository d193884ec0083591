/*
 * Team qualification details, made Parcelable so they can cross component boundaries; every field
 * is a nullable string.
 */
package com.evsatro.runfast.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 团队资质。status "1" 已认证。
 */
data class TeamAuthBean(
    val status: String? = "0",
    val photo: String? = "",
    val team_name: String? = "",
    val address: String? = "",
    val business_img: String? = "",
    val backup_contact_tel: String? = ""
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Six strings are written in constructor order, and createFromParcel reads six back in
        // that order, so any field change must be mirrored there.
        listOf(status, photo, team_name, address, business_img, backup_contact_tel).forEach { dest.writeString(it) }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TeamAuthBean> {
            // Positional reads: the argument order matches the write list, and a null stays null
            // rather than taking its default.
            override fun createFromParcel(p: Parcel) =
                TeamAuthBean(p.readString(), p.readString(), p.readString(), p.readString(), p.readString(), p.readString())

            override fun newArray(size: Int) = arrayOfNulls<TeamAuthBean>(size)
        }
    }
}
