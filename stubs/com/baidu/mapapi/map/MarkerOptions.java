// Stand-in for Baidu map SDK's MarkerOptions (com.baidu.mapapi.map).
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class MarkerOptions extends OverlayOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    private Point fixedScreenPosition;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions fixedScreenPosition(Point point) {
        fixedScreenPosition = point;
        return this;
    }

    @Override
    Overlay create(List<Overlay> onMap) {
        // The icon set above is not passed to the Marker, so a marker in this stub has no image,
        // unlike the Baidu SDK, which draws the marker with its icon.
        return new Marker(onMap, position, fixedScreenPosition);
    }
}
