/*
 * Drives both map wrappers, AMapView and BaiduMapView, through a drag and records what each
 * reports to one shared IMapListener. Each wrapper creates its native map view, is given the
 * listener through initMap, and then that map is dragged to a point. The listener logs camera
 * changes and the finishing coordinates into one list. The final assertion therefore checks both
 * the order of events and that each back-end passes on the drag's end point.
 */
package com.evsatro.runfast.map

import android.widget.FrameLayout
import com.evsatro.runfast.map.interfaces.IMapListener
import com.evsatro.runfast.map.view.AMapView
import com.evsatro.runfast.map.view.BaiduMapView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Both map back-ends report a finished drag through the camera callbacks (the picker's nearby list rests on it). */
@RunWith(RobolectricTestRunner::class)
class MapViewTest {

    /**
     * Events from both back-ends land in this one list, in arrival order.
     */
    private val events = ArrayList<String>()
    private val listener = object : IMapListener {
        override fun onLocationChanged(latitude: Double, longitude: Double) { events.add("location") }
        override fun getCityCallback(cityString: String) {}
        // Repeated camera-change callbacks during one drag collapse into a single entry, because a
        // change is only added after some other event. This keeps the expected list independent of
        // how many intermediate moves a back-end reports.
        override fun onCameraChange() { if (events.lastOrNull() != "change") events.add("change") }
        override fun onCameraChangeFinish(latitude: Double, longitude: Double) { events.add("finish $latitude,$longitude") }
    }

    @Test
    fun aFinishedDragIsReportedAsACameraMoveOnBothBackEnds() {
        val context = RuntimeEnvironment.getApplication()
        val amap = AMapView(context, FrameLayout(context))
        (amap.createMapView() as com.amap.api.maps.MapView).map.also {
            // The listener is attached after createMapView and before the drag, so the drag's
            // callbacks reach it.
            amap.initMap(listener)
            it.dragTo(com.amap.api.maps.model.LatLng(39.9, 116.4))
        }
        val baidu = BaiduMapView(context, FrameLayout(context))
        (baidu.createMapView() as com.baidu.mapapi.map.MapView).map.also {
            baidu.initMap(listener)
            it.dragTo(com.baidu.mapapi.model.LatLng(31.2, 121.5))
        }
        // Any location event would break this equality, so neither drag may report one.
        assertEquals(listOf("change", "finish 39.9,116.4", "change", "finish 31.2,121.5"), events)
    }
}
