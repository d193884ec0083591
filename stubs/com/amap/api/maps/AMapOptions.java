// Stand-in for AMap 3D map SDK's AMapOptions (com.amap.api.maps): the logo position constant.
package com.amap.api.maps;

public class AMapOptions {
    public static final int LOGO_POSITION_BOTTOM_LEFT = 0;
}
