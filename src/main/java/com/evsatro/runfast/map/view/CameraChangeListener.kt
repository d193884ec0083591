/*
 * Turns AMap camera events into IMapListener calls and passes on only the centre coordinates when
 * movement ends.
 */
package com.evsatro.runfast.map.view

import com.amap.api.maps.AMap
import com.amap.api.maps.model.CameraPosition
import com.evsatro.runfast.map.interfaces.IMapListener

/**
 * 高德地图镜头移动监听，转给 IMapListener：移动中 onCameraChange，停止后回调中心点
 */
class CameraChangeListener(
    private val mapListener: IMapListener,
    mapView: AMapView
) : AMap.OnCameraChangeListener {

    override fun onCameraChange(position: CameraPosition?) {
        mapListener.onCameraChange()
    }

    override fun onCameraChangeFinish(position: CameraPosition?) {
        // A missing position or target produces no callback.
        val target = position?.target ?: return
        mapListener.onCameraChangeFinish(target.latitude, target.longitude)
    }
}
