// Stand-in for AMap 3D map SDK's Marker (com.amap.api.maps.model): a marker kept on its map until removed.
package com.amap.api.maps.model;

import java.util.List;

public class Marker {
    private final List<Marker> onMap;
    private final MarkerOptions options;
    private int[] pixels;

    /** Made by AMap.addMarker, which hands its list of markers. */
    public Marker(MarkerOptions options, List<Marker> onMap) {
        this.onMap = onMap;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    /** Fixes the marker at a screen point. */
    public void setPositionByPixels(int x, int y) {
        pixels = new int[]{x, y};
    }

    public void remove() {
        onMap.remove(this);
    }
}
