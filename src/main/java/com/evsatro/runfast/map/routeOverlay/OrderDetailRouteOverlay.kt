/*
 * Keeps the single polyline it adds so it can be removed later. Because points is rebuilt on every
 * read, addToMap and zoomToSpan both use the same sequence of start, path points and end.
 */
package com.evsatro.runfast.map.routeOverlay

import android.content.Context
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.RidePath
import com.evsatro.runfast.R

/**
 * 订单骑行路线：起点、路径各点、终点连成一条线（起终点的标记由页面自己添加）
 */
class OrderDetailRouteOverlay(
    private val context: Context,
    private val aMap: AMap,
    private val path: RidePath,
    private val start: LatLonPoint,
    private val end: LatLonPoint
) {
    private var polyline: Polyline? = null

    private val points
        get() = (listOf(start) + path.polyline + listOf(end)).map { AMapUtil.convertToLatLng(it) }

    fun addToMap() {
        polyline = aMap.addPolyline(
            PolylineOptions().addAll(points).width(12f).color(context.getColor(R.color.main))
        )
    }

    fun removeFromMap() {
        polyline?.remove()
        // Cleared so that a second call does nothing.
        polyline = null
    }

    /** 镜头缩放到整条路线，左右留 paddingX、上下留 paddingY 像素 */
    fun zoomToSpan(paddingX: Int, paddingY: Int) {
        val builder = LatLngBounds.builder()
        points.forEach { builder.include(it) }
        // newLatLngBoundsRect takes left, right, top and bottom in that order, so paddingX is
        // applied to both sides and paddingY to the top and bottom.
        aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(builder.build(), paddingX, paddingX, paddingY, paddingY))
    }
}
