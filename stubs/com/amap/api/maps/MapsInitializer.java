// Stand-in for AMap's MapsInitializer (com.amap.api.maps, 3D map SDK 8.1+): keeps the privacy consent the
// app gives at start-up (MainActivity.initSdk); the map renderer itself can't run here.
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
    private static boolean privacyShown, privacyContains, privacyAgreed;

    private MapsInitializer() {}

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyContains = isContains;
        privacyShown = isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }
}
