// Stand-in for Baidu map SDK's Marker (com.baidu.mapapi.map): its position, or the screen point it is fixed at.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class Marker extends Overlay {
    private final LatLng position;
    private Point fixedScreenPosition;

    Marker(List<Overlay> onMap, LatLng position, Point fixedScreenPosition) {
        super(onMap);
        this.position = position;
        this.fixedScreenPosition = fixedScreenPosition;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setFixedScreenPosition(Point point) {
        fixedScreenPosition = point;
    }
}
