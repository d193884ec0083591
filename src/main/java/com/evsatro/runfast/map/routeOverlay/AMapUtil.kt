/*
 * Copies latitude and longitude between the map's LatLng and the search service's LatLonPoint, in
 * both directions.
 */
package com.evsatro.runfast.map.routeOverlay

import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint

/**
 * 地图与搜索两套坐标类型互转
 */
object AMapUtil {
    fun convertToLatLonPoint(latLng: LatLng): LatLonPoint = LatLonPoint(latLng.latitude, latLng.longitude)

    fun convertToLatLng(point: LatLonPoint): LatLng = LatLng(point.latitude, point.longitude)
}
