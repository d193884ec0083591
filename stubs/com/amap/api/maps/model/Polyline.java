// Stand-in for AMap 3D map SDK's Polyline (com.amap.api.maps.model): a line kept on its map until removed.
package com.amap.api.maps.model;

import java.util.List;

public class Polyline {
    private final List<Polyline> onMap;
    private final PolylineOptions options;

    /** Made by AMap.addPolyline, which hands its list of lines. */
    public Polyline(PolylineOptions options, List<Polyline> onMap) {
        this.options = options;
        this.onMap = onMap;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public void remove() {
        onMap.remove(this);
    }
}
