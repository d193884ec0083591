// Stand-in for Baidu map SDK's SDKInitializer (com.baidu.mapapi, 7.5+): privacy consent, initialisation and the
// coordinate type, kept for the app's map code; the map engine itself can't run here.
package com.baidu.mapapi;

import android.content.Context;

public final class SDKInitializer {
    private static boolean agreed, initialized;
    private static CoordType coordType = CoordType.BD09LL;

    private SDKInitializer() {}

    public static void setAgreePrivacy(Context context, boolean isAgree) {
        agreed = isAgree;
    }

    /** As the SDK: initialising before the privacy consent fails. */
    public static void initialize(Context context) {
        if (!agreed) throw new IllegalStateException("SDKInitializer: privacy not agreed");
        initialized = true;
    }

    public static void setCoordType(CoordType type) {
        coordType = type;
    }
}
