// Stand-in for AMap 3D map SDK's CameraUpdate (com.amap.api.maps): a change of the camera.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition current);
}
