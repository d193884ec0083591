// Stand-in for AMap location SDK's AMapLocation (com.amap.api.location): a fix with its city.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private String city;

    public AMapLocation(String provider) {
        super(provider);
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
