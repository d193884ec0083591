/*
 * Gives AMap a custom info window, built in code as one TextView, for each marker that has a
 * title.
 */
package com.evsatro.runfast.map

import android.content.Context
import android.view.View
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker
import com.evsatro.runfast.R

/**
 * 标记的信息窗：显示标记的标题，没有标题时不显示
 */
class InfoWindow(private val context: Context) : AMap.InfoWindowAdapter {

    override fun getInfoWindow(marker: Marker): View? {
        if (marker.title.isNullOrEmpty()) return null
        // Returned from getInfoWindow, this view replaces the whole window frame, so its
        // background drawable forms the bubble.
        return TextView(context).apply {
            text = marker.title
            setBackgroundResource(R.drawable.marker_label_bg)
            setTextColor(context.getColor(R.color.black_text_main))
        }
    }

    override fun getInfoContents(marker: Marker): View? = null
}
