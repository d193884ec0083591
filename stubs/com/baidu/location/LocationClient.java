// Stand-in for Baidu location SDK's LocationClient (com.baidu.location, 9.2.9+): the privacy consent the app gives
// at start-up; no location device: each start() reports, on the main thread, the position set in the stand-in
// (setStandInLocation; Chengdu at first).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static boolean privacyAgreed;
    private static double latitude = 30.6578, longitude = 104.0817;
    private static String city = "成都市";

    public static void setAgreePrivacy(boolean isAgree) {
        privacyAgreed = isAgree;
    }

    /** Where the stand-in device is. */
    public static void setStandInLocation(double lat, double lng, String cityName) {
        latitude = lat;
        longitude = lng;
        city = cityName;
    }

    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option;
    private boolean started;

    public LocationClient(Context context) {}

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            BDLocation fix = new BDLocation();
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setCity(city);
            for (BDAbstractLocationListener l : new ArrayList<>(listeners)) {
                if (started) l.onReceiveLocation(fix);
            }
        });
    }

    public void stop() {
        started = false;
    }
}
