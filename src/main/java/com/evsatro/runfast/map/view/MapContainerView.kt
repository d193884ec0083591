/*
 * Chooses the map implementation once for each view; the property initializer runs before init, so
 * map is already set when createMapView is called.
 */
package com.evsatro.runfast.map.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.evsatro.runfast.global.GlobalVariables
import com.evsatro.runfast.map.interfaces.IMapView

/**
 * 布局中的地图容器：按 use_baidu_map 配置（GlobalVariables.isUseBaiduMap）创建百度或高德地图，通过 map 使用
 */
class MapContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    val map: IMapView =
        if (GlobalVariables.isUseBaiduMap) BaiduMapView(context, this) else AMapView(context, this)

    init {
        // The returned view is not used here.
        map.createMapView()
    }
}
