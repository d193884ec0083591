// Stand-in for AMap location SDK's AMapLocationClient (com.amap.api.location): no location device; each
// startLocation reports, on the main thread, the position set in the stand-in (setStandInLocation; Chengdu at
// first).
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private static double latitude = 30.6578, longitude = 104.0817;
    private static String city = "成都市";

    /** Where the stand-in device is. */
    public static void setStandInLocation(double lat, double lng, String cityName) {
        latitude = lat;
        longitude = lng;
        city = cityName;
    }

    /** A fix at the stand-in position. */
    public static AMapLocation standInFix() {
        AMapLocation fix = new AMapLocation("lbs");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setCity(city);
        return fix;
    }

    private AMapLocationListener listener;
    private boolean started;

    public AMapLocationClient(Context context) {}

    public void setLocationOption(AMapLocationClientOption option) {}

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        started = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (started && listener != null) listener.onLocationChanged(standInFix());
        });
    }

    public void stopLocation() {
        started = false;
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
