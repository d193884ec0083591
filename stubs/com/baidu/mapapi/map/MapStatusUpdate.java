// Stand-in for Baidu map SDK's MapStatusUpdate (com.baidu.mapapi.map): a change of the map status.
package com.baidu.mapapi.map;

public class MapStatusUpdate {
    private final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }

    MapStatus apply(MapStatus current) {
        return status.over(current);
    }
}
