/*
 * Mutable address value that can be passed through a Parcel; clear sets all three fields back to
 * null.
 */
package com.evsatro.runfast.model;

import android.os.Parcel;
import android.os.Parcelable;
import com.amap.api.maps.model.LatLng;

/**
 * 地图上选取的地址：名称、详细地址和坐标（坐标可能为空）。
 * Java 类：Kotlin 调用方既判空又直接使用 latLng。
 */
public class Address implements Parcelable {
    private String name;
    private String address;
    private LatLng latLng;

    public Address() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public void clear() {
        name = null;
        address = null;
        latLng = null;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        // Flag 1 means two doubles follow, latitude and then longitude; 0 means there is no
        // coordinate, so a null latLng survives the round trip.
        dest.writeInt(latLng == null ? 0 : 1);
        if (latLng != null) {
            dest.writeDouble(latLng.latitude);
            dest.writeDouble(latLng.longitude);
        }
    }

    public static final Creator<Address> CREATOR = new Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            Address a = new Address();
            // Reads must follow the write order exactly: name, address, flag, then the optional
            // coordinates.
            a.name = in.readString();
            a.address = in.readString();
            // Java evaluates arguments from left to right, so the first double read becomes the
            // latitude.
            if (in.readInt() == 1) a.latLng = new LatLng(in.readDouble(), in.readDouble());
            return a;
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
}
