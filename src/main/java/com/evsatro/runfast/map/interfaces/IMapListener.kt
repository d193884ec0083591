/*
 * Callbacks that a map implementation sends to its page: location fixes, the current city and
 * camera movement.
 */
package com.evsatro.runfast.map.interfaces

/**
 * 地图事件回调
 */
interface IMapListener {
    /** 定位到的位置 */
    fun onLocationChanged(latitude: Double, longitude: Double)

    fun getCityCallback(cityString: String)

    /** 镜头移动中 */
    fun onCameraChange()

    /** 镜头停止移动，参数为地图中心点 */
    fun onCameraChangeFinish(latitude: Double, longitude: Double)
}
