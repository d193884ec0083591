/*
 * Wraps an AMap map view and its location and search services behind IMapView, so callers deal in
 * plain coordinates, screen pixels and Address lists. createMapView must run first because it
 * fills the binding that every other method reads. The host's lifecycle calls are passed on to the
 * map view. initMap stores the IMapListener that later location, city and camera events are
 * reported through. Shared state is the binding, that listener, one reused centre marker and the
 * latest one-shot location client, which onDestroy releases.
 */
package com.evsatro.runfast.map.view

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.maps.AMapOptions
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.CustomMapStyleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.PoiItemV2
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.poisearch.PoiResultV2
import com.amap.api.services.poisearch.PoiSearchV2
import com.evsatro.runfast.R
import com.evsatro.runfast.databinding.ViewAmapViewBinding
import com.evsatro.runfast.map.InfoWindow
import com.evsatro.runfast.map.interfaces.IMapListener
import com.evsatro.runfast.map.interfaces.IMapView
import com.evsatro.runfast.map.routeOverlay.AMapUtil
import com.evsatro.runfast.model.Address
import com.evsatro.runfast.utils.CommonUtils
import java.io.IOException

/**
 * The info window is built with the context as soon as the object is created, before any view
 * exists, so initMap can attach it directly.
 */
class AMapView(val context: Context, private val viewGroup: ViewGroup) : IMapView {
    /**
     * Lateinit: any call made before createMapView throws UninitializedPropertyAccessException.
     */
    private lateinit var viewBinding: ViewAmapViewBinding
    private var infoWindow = InfoWindow(context)
    /**
     * Holds only the client from the latest getCity call; it is null until getCity has run.
     */
    private var mLocationClient: AMapLocationClient? = null
    /**
     * Null until initMap runs, so location and city results that arrive earlier are dropped by the
     * safe calls.
     */
    private var mapListener: IMapListener? = null


    override fun createMapView(): View {
        // Passing true attaches the inflated layout to viewGroup, so callers only get the map view
        // back and do not add it themselves.
        viewBinding = ViewAmapViewBinding.inflate(LayoutInflater.from(context), viewGroup, true)
        return viewBinding.mapView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        viewBinding.mapView.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle?) {
        viewBinding.mapView.onSaveInstanceState(savedInstanceState)
    }

    override fun onResume() {
        viewBinding.mapView.onResume()
    }

    override fun onPause() {
        viewBinding.mapView.onPause()
    }

    override fun onDestroy() {
        viewBinding.mapView.onDestroy()
        // Releases the client from the last getCity call, if any; the map view is destroyed first.
        mLocationClient?.onDestroy()
    }

    override fun initMap(mapListener: IMapListener) {
        this.mapListener = mapListener

        viewBinding.mapView.map.uiSettings.isZoomControlsEnabled = false
        //设置高德地图logo 位置 左下角
        viewBinding.mapView.map.uiSettings.logoPosition = AMapOptions.LOGO_POSITION_BOTTOM_LEFT
        //自定义infoWindow
        viewBinding.mapView.map.setInfoWindowAdapter(infoWindow)
        //加载样式文件
        try {
            // The nested use blocks close both asset streams even when a read throws. If either
            // asset is missing, the IOException skips setCustomMapStyle and the map keeps its
            // default style.
            context.resources.assets.open("style.data").use { isMap ->
                context.resources.assets.open("style_extra.data").use { isMapExtra ->
                    val styleData = ByteArray(isMap.available())
                    isMap.read(styleData)
                    val styleExtraData = ByteArray(isMapExtra.available())
                    isMapExtra.read(styleExtraData)
                    val mapStyleOptions = CustomMapStyleOptions()
                    // Without enabling, the style bytes set below would not be applied.
                    mapStyleOptions.setEnable(true)
                    mapStyleOptions.setStyleData(styleData)
                    mapStyleOptions.setStyleExtraData(styleExtraData)
                    viewBinding.mapView.map.setCustomMapStyle(mapStyleOptions)
                }
            }
        } catch (e: IOException) {
            // A style failure is only printed, so initMap still goes on to attach the camera
            // listener.
            e.printStackTrace()
        }
        //地图拖动监听
        viewBinding.mapView.map.setOnCameraChangeListener(
            CameraChangeListener(
                mapListener,
                this
            )
        )
    }

    override fun locationMyPlace() {
        val myLocationStyle = MyLocationStyle()
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_SHOW)//只定位一次。
        // Hides the location dot while location updates still reach the listener below.
        myLocationStyle.showMyLocation(false)
        viewBinding.mapView.map.myLocationStyle = myLocationStyle//设置定位蓝点的Style
        viewBinding.mapView.map.isMyLocationEnabled = true
        // Each location change is passed to the listener before the camera moves to that point at
        // zoom 16 with no tilt or bearing.
        viewBinding.mapView.map.setOnMyLocationChangeListener { location: Location ->
            val aMap = viewBinding.mapView.map
            val latlng = LatLng(location.latitude, location.longitude)
            mapListener?.onLocationChanged(location.latitude, location.longitude)
            aMap.animateCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition(latlng, 16f, 0f, 0f)
                )
            )
        }
    }

    override fun getCity() {
        // Each call builds a fresh client for a single fix, and releases the previous call's.
        val locationClient = AMapLocationClient(context)
        mLocationClient?.onDestroy()
        // kept so that onDestroy releases the client
        mLocationClient = locationClient
        val mLocationOption = AMapLocationClientOption()
        // isOnceLocation asks for a single fix; the listener also stops the client after the first
        // result.
        mLocationOption.locationPurpose = AMapLocationClientOption.AMapLocationPurpose.SignIn
        mLocationOption.isOnceLocation = true
        locationClient.setLocationOption(mLocationOption)
        // A null city is passed on as an empty string, so getCityCallback never receives null.
        locationClient.setLocationListener { aMapLocation ->
            mapListener?.getCityCallback(aMapLocation.city ?: "")
            locationClient.stopLocation()
        }
        locationClient.startLocation()
    }

    /**
     * Uses the same camera as locationMyPlace: zoom 16, tilt 0, bearing 0.
     */
    override fun animateCamera(latitude: Double, longitude: Double) {
        //移动镜头
        viewBinding.mapView.map.animateCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition(
                    LatLng(
                        latitude, longitude
                    ), 16f, 0f, 0f
                )
            )
        )
    }

    /**
     * Created lazily on the first addMarker call and reused after that.
     */
    internal var marker: Marker? = null
    override fun addMarker(x: Int, y: Int, addressSelect: Address?) {
        // Makes the pixel (x, y) the map's centre point, so the camera centres there rather than
        // at the view's middle.
        viewBinding.mapView.map.setPointToCenter(x, y)
        if (null == marker) {
            // The map is cleared only before the first marker is created, which removes any
            // overlays. Later calls just move the existing marker.
            viewBinding.mapView.map.clear()
            marker = viewBinding.mapView.map.addMarker(
                MarkerOptions()
                    .anchor(0.5f, 0.5f)
                    .icon(
                        BitmapDescriptorFactory.fromResource(R.drawable.map_pin)
                    )
            )
        }
        // Fixes the marker to screen pixels, so it stays at (x, y) while the map is dragged
        // beneath it.
        marker!!.setPositionByPixels(x, y)
    }

    override fun poiSearch(
        latitude: Double?,
        longitude: Double?,
        keyWord: String,
        city: String,
        searchCallback: (ArrayList<Address>) -> Unit
    ) {
        val query = PoiSearchV2.Query(keyWord, "", city)
        // 设置每页最多返回多少条poiitem
        query.pageSize = 30
        // 设置查询页码
        query.pageNum = 1
        //限定城市搜索
        query.isCityLimit = true
        val poiSearch = PoiSearchV2(context, query)
        // The search is limited to a 3000 m radius only when both coordinates are given; otherwise
        // it covers the whole city.
        if (latitude != null && longitude != null) {
            poiSearch.bound = PoiSearchV2.SearchBound(
                AMapUtil.convertToLatLonPoint(LatLng(latitude, longitude)),
                3000
            )
        }
        poiSearch.setOnPoiSearchListener(object : PoiSearchV2.OnPoiSearchListener {
            override fun onPoiItemSearched(poiItem: PoiItemV2?, rCode: Int) {
                // The single-item callback is not used for results; it only prints the search
                // object.
                println(poiSearch)
            }

            // The callback always receives a list. It is empty when there are no results, and on a
            // non-success code the code is also shown in a toast.
            override fun onPoiSearched(result: PoiResultV2?, rCode: Int) {
                val list = ArrayList<Address>()
                if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                    if (result != null) {
                        if (result.pois != null && result.pois.isNotEmpty()) {
                            for (item in result.pois) {
                                val address = Address()
                                address.name = item.title
                                address.address = item.snippet
                                // An item without a point is still added; its latLng is simply
                                // left unset.
                                if (item.latLonPoint != null) address.latLng =
                                    AMapUtil.convertToLatLng(item.latLonPoint)
                                list.add(address)
                            }
                        }
                    }
                } else {
                    CommonUtils.toast("没有搜索到结果,$rCode")
                }
                searchCallback(list)
            }
        })
        // The call is asynchronous, so results arrive only through the listener above.
        poiSearch.searchPOIAsyn()
    }

    override fun tipsSearch(
        latitude: Double,
        longitude: Double,
        keyWord: String,
        city: String,
        searchCallback: (ArrayList<Address>) -> Unit
    ) {
        // Unlike poiSearch, coordinates are required here and always set as the query location.
        val inputquery = InputtipsQuery(keyWord, city)
        inputquery.cityLimit = true
        inputquery.location = AMapUtil.convertToLatLonPoint(LatLng(latitude, longitude))
        val inputTips = Inputtips(context, inputquery)
        inputTips.setInputtipsListener { tipList, rCode ->
            val list = ArrayList<Address>()
            try {
                if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                    // If a success response carries a null list, the exception is caught below and
                    // the callback still gets the list built so far, here an empty one.
                    for (i in 0 until tipList!!.size) {
                        val tip = tipList[i]
                        // Tips without a point are skipped, so every address passed back has
                        // coordinates.
                        if (tip.point == null) continue
                        val address = Address()
                        address.name = tip.name
                        // District and address are joined without a separator; for example, "A"
                        // and "B" give "AB".
                        address.address = tip.district + tip.address
                        if (tip.point != null) address.latLng = AMapUtil.convertToLatLng(tip.point)
                        list.add(address)
                    }
                } else {
                    CommonUtils.toast("没有搜索到结果,$rCode")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Running the callback in finally means each response reaches searchCallback
                // exactly once, even after an exception.
                searchCallback(list)
            }
        }
        inputTips.requestInputtipsAsyn()
    }

    override fun setLogoBottomMargin(margin: Int) {
        // Offsets the logo that initMap placed at the bottom left.
        viewBinding.mapView.map.uiSettings.setLogoBottomMargin(margin)
    }
}
