/*
 * Lets pages use either map engine through one set of calls: building the view, forwarding page
 * lifecycle calls, registering an IMapListener, and searching, with results delivered as lists of
 * Address.
 */
package com.evsatro.runfast.map.interfaces

import android.os.Bundle
import android.view.View
import com.evsatro.runfast.model.Address

/**
 * 地图的统一接口，高德（AMapView）和百度（BaiduMapView）各实现一份
 */
interface IMapView {
    /**
     * MapContainerView calls this once, when it is constructed.
     */
    fun createMapView(): View

    fun onCreate(savedInstanceState: Bundle?)

    fun onSaveInstanceState(savedInstanceState: Bundle?)

    fun onResume()

    fun onPause()

    fun onDestroy()

    /**
     * Registers the listener that receives location, city and camera callbacks.
     */
    fun initMap(mapListener: IMapListener)

    /** 定位一次并把镜头移到当前位置 */
    fun locationMyPlace()

    /** 定位当前城市，结果回调 IMapListener.getCityCallback */
    fun getCity()

    fun animateCamera(latitude: Double, longitude: Double)

    /** 在屏幕坐标 (x, y) 处放置固定的选点标记 */
    fun addMarker(x: Int, y: Int, addressSelect: Address?)

    /** 坐标都不为空时搜索附近，否则在城市内按关键字搜索 */
    fun poiSearch(
        latitude: Double?,
        longitude: Double?,
        keyWord: String,
        city: String,
        searchCallback: (ArrayList<Address>) -> Unit
    )

    /** 输入提示 */
    fun tipsSearch(
        latitude: Double,
        longitude: Double,
        keyWord: String,
        city: String,
        searchCallback: (ArrayList<Address>) -> Unit
    )

    fun setLogoBottomMargin(margin: Int)
}
