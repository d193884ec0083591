// Stand-in for Baidu location SDK's LocationClient (com.baidu.location, 9.2.9+): the privacy consent the app
// gives at start-up; the location device itself can't run here.
package com.baidu.location;

public class LocationClient {
    private static boolean privacyAgreed;

    public static void setAgreePrivacy(boolean isAgree) {
        privacyAgreed = isAgree;
    }
}
