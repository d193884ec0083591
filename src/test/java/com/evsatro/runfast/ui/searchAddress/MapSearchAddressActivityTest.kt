/*
 * Exercises MapSearchAddressActivity, whose map is the AMap view inside MapContainerView. The
 * tests cover switching city through SearchAddressCityActivity, keyword search, dragging the
 * camera to refresh nearby places, an address handed in through the intent, cancel on an empty
 * confirm, and the skip button. The result intent always carries name, address and a
 * "longitude,latitude" tag taken from the chosen place. The last test drives BaiduMapView
 * directly, to show that a drag there also leads to a nearby search. setUp resets the backend,
 * logs in and grants location permissions before any activity is built.
 */
package com.evsatro.runfast.ui.searchAddress

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.runfast.R
import com.evsatro.runfast.map.interfaces.IMapListener
import com.evsatro.runfast.map.view.BaiduMapView
import com.evsatro.runfast.map.view.MapContainerView
import com.evsatro.runfast.model.Address
import com.evsatro.runfast.testing.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The map address picker (J24) with the city chooser, and the rules its picks rest on. */
@RunWith(RobolectricTestRunner::class)
class MapSearchAddressActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Backend.reset()
        Backend.login("13800000001", "123456")
        // Location permissions are granted up front, so the picker can locate without a request
        // dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    private fun open(intent: Intent = Intent(app, MapSearchAddressActivity::class.java)): MapSearchAddressActivity =
        Robolectric.buildActivity(MapSearchAddressActivity::class.java, intent).setup().get()

    /**
     * Assumes the container's first child is the AMap MapView. Any other map view fails this cast.
     */
    private fun map(activity: Activity) =
        (activity.findViewById<MapContainerView>(R.id.map_view)!!.getChildAt(0) as com.amap.api.maps.MapView).map

    /** Lays a list out on a 1080x1920 screen so that its rows exist. */
    private fun laidOut(list: RecyclerView): RecyclerView {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list
    }

    private fun rows(activity: Activity): List<String> {
        val list = laidOut(activity.findViewById(R.id.recycler_view)!!)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_name)!!.text.toString() }
    }

    /**
     * Throws when no laid-out row has that exact name.
     */
    private fun row(activity: Activity, name: String) =
        laidOut(activity.findViewById(R.id.recycler_view)!!).let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tv_name)!!.text == name }
        }

    @Test
    fun picksAPlaceBySearchAndByDragInAnotherCity() {
        val activity = open()
        val city = activity.findViewById<TextView>(R.id.tv_city)!!
        // The starting city is shown before any choice is made.
        assertEquals("成都市", city.text)

        // another city, found by pinyin in the chooser
        city.performClick()
        // nextStartedActivity takes the chooser intent the picker started on the click, and the
        // chooser is built from it.
        val chooser = Robolectric.buildActivity(SearchAddressCityActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val cities = chooser.findViewById<RecyclerView>(R.id.rv_content)!!
        // The chooser starts with nine entries. The pinyin search below cuts them to two.
        Backend.waitUntil { cities.adapter!!.itemCount == 9 }
        // onEditorAction with IME_ACTION_SEARCH runs the search the way the keyboard's search key
        // would.
        chooser.findViewById<EditText>(R.id.et_search)!!.apply { setText("mian"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        Backend.waitUntil { cities.adapter!!.itemCount == 2 }
        // Picking the first of the two matches sets the picker's city and finishes the chooser.
        laidOut(cities).getChildAt(0).findViewById<TextView>(R.id.tv_name)!!.performClick()
        Backend.waitUntil { city.text == "绵阳市" }
        assertTrue(chooser.isFinishing)

        // search in it and pick a place: the map moves there
        activity.findViewById<EditText>(R.id.et_search)!!.setText("万达")
        activity.findViewById<TextView>(R.id.btn_search)!!.performClick()
        Backend.waitUntil { rows(activity).contains("绵阳万达广场") }
        row(activity, "绵阳万达广场").performClick()
        // Picking a search row moves it to the top of the list and centres the camera on its
        // latitude.
        Backend.waitUntil { rows(activity).firstOrNull() == "绵阳万达广场" }
        assertEquals(31.465, map(activity).cameraPosition.target.latitude, 1e-6)

        // drag to the station: the nearby list is refreshed, nearest first and chosen
        map(activity).dragTo(com.amap.api.maps.model.LatLng(31.4762, 104.7397))
        Backend.waitUntil { rows(activity).firstOrNull() == "绵阳火车站" }
        assertTrue(rows(activity).containsAll(listOf("绵阳万达广场", "绵阳人民公园")))
        // Places from the first city are gone, so the nearby list is bound to the new city.
        assertFalse(rows(activity).contains("春熙路步行街"))
        activity.findViewById<TextView>(R.id.btn_confirm)!!.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertEquals("绵阳火车站", result.getStringExtra("name"))
        assertEquals("涪城区站前路1号", result.getStringExtra("address"))
        // The tag is built from the place's own coordinates, "104.7395,31.476", and not from the
        // dragged centre (104.7397, 31.4762).
        assertEquals("104.7395,31.476", result.getStringExtra("tag"))
    }

    @Test
    fun anAddressHandedInIsCentredAndKeptFirst() {
        // The address is passed under "addressSelect" with latLng in latitude, longitude order.
        val given = Address().apply { name = "红星路三段1号"; latLng = com.amap.api.maps.model.LatLng(30.6578, 104.0817) }
        val activity = open(Intent(app, MapSearchAddressActivity::class.java).putExtra("addressSelect", given))
        // The wait for more than one row lets nearby places load after the given address, which
        // must still lead the list.
        Backend.waitUntil { rows(activity).size > 1 }
        assertEquals("红星路三段1号", rows(activity)[0])
        assertEquals(104.0817, map(activity).cameraPosition.target.longitude, 1e-6)
    }

    @Test
    fun confirmWithoutAPlaceCancelsAndSkipAnswersEmpty() {
        val none = open()
        none.findViewById<TextView>(R.id.btn_confirm)!!.performClick()
        assertTrue(none.isFinishing)
        // Confirming with no place chosen finishes with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).resultCode)

        val plain = open()
        // The skip button is hidden unless the intent carries "from" equal to "3".
        assertEquals(View.GONE, plain.findViewById<TextView>(R.id.btn_ignore_address)!!.visibility)
        val skip = open(Intent(app, MapSearchAddressActivity::class.java).putExtra("from", "3"))
        skip.findViewById<TextView>(R.id.btn_ignore_address)!!.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(skip).resultCode)
        // Skipping answers RESULT_OK with empty tag and name instead of cancelling.
        assertEquals("", shadowOf(skip).resultIntent.getStringExtra("tag"))
        assertEquals("", shadowOf(skip).resultIntent.getStringExtra("name"))
    }

    @Test
    fun aDragOnTheBaiduMapFindsTheNearbyPlacesToo() {
        // The Baidu view is built on its own with a bare FrameLayout parent, outside any activity.
        val baidu = BaiduMapView(app, FrameLayout(app))
        val map = (baidu.createMapView() as com.baidu.mapapi.map.MapView).map
        var found: List<String>? = null
        baidu.initMap(object : IMapListener {
            override fun onLocationChanged(latitude: Double, longitude: Double) {}
            override fun getCityCallback(cityString: String) {}
            override fun onCameraChange() {}
            // Only the end of a camera move acts. It searches around the new centre with an empty
            // keyword in a fixed city.
            override fun onCameraChangeFinish(latitude: Double, longitude: Double) {
                baidu.poiSearch(latitude, longitude, "", "成都市") { list -> found = list.map { it.name } }
            }
        })
        map.dragTo(com.baidu.mapapi.model.LatLng(30.6572, 104.0812))
        Backend.waitUntil { found != null }
        // Only the first two places and their order are checked, nearest first, along with the
        // absence of a place that is far away.
        assertEquals(listOf("春熙路步行街", "红星路三段1号"), found!!.take(2))
        assertFalse(found!!.contains("高新区软件园"))
    }
}
