/*
 * Opens the device's map app at a coordinate through a geo: URI whose q parameter repeats the
 * point so that it gets a marker; if no app can handle the URI, it shows a toast instead.
 */
package com.evsatro.runfast.ui.orderMap

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.amap.api.maps.model.LatLng
import com.evsatro.runfast.utils.CommonUtils

/**
 * 用手机上的地图应用导航到 latLng
 */
fun toNavigation(latLng: LatLng, context: Context) {
    val point = "${latLng.latitude},${latLng.longitude}"
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$point?q=$point")))
    } catch (e: ActivityNotFoundException) {
        CommonUtils.toast("未安装地图应用")
    }
}
