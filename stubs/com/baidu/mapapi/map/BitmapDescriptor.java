// Stand-in for Baidu map SDK's BitmapDescriptor (com.baidu.mapapi.map): a marker image by resource.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
