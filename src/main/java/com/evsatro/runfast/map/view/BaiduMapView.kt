/*
 * Wraps a Baidu MapView behind IMapView: it inflates the view, forwards Android lifecycle calls to
 * it, reports camera moves and one-shot location fixes to an IMapListener, and runs POI and
 * suggestion searches whose results become Address objects holding AMap LatLng values.
 * createMapView must run before any other method, because every other method reads the lateinit
 * binding it sets. Location results reach the listener only after initMap has stored it. The
 * marker, the two location clients and the lazily built searches are kept across calls and are
 * released in onDestroy.
 */
package com.evsatro.runfast.map.view

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.LogoPosition
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener
import com.baidu.mapapi.search.poi.PoiCitySearchOption
import com.baidu.mapapi.search.poi.PoiDetailResult
import com.baidu.mapapi.search.poi.PoiDetailSearchResult
import com.baidu.mapapi.search.poi.PoiIndoorResult
import com.baidu.mapapi.search.poi.PoiNearbySearchOption
import com.baidu.mapapi.search.poi.PoiResult
import com.baidu.mapapi.search.poi.PoiSearch
import com.baidu.mapapi.search.sug.SuggestionSearch
import com.baidu.mapapi.search.sug.SuggestionSearchOption
import com.evsatro.runfast.R
import com.evsatro.runfast.databinding.ViewBaiduMapBinding
import com.evsatro.runfast.map.interfaces.IMapListener
import com.evsatro.runfast.map.interfaces.IMapView
import com.evsatro.runfast.model.Address
import java.io.IOException

class BaiduMapView constructor(
    val context: Context,
    private val viewGroup: ViewGroup
) : IMapView {
    /**
     * Assigned only by createMapView; any call made before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewBinding: ViewBaiduMapBinding
    private var mapListener: IMapListener? = null
    /**
     * Created by the first addMarker call; later calls only move it on screen.
     */
    private var marker: Marker? = null

    private val poiSearch by lazy {
        PoiSearch.newInstance()
    }
    private val suggestSearch by lazy {
        SuggestionSearch.newInstance()
    }

    // The clients of the last locationMyPlace and getCity calls, stopped at onDestroy when no fix
    // has stopped them.
    private var locationClient: LocationClient? = null
    private var cityClient: LocationClient? = null

    override fun createMapView(): View {
        // Passing true attaches the inflated layout to viewGroup, so the caller gets back a view
        // that already has a parent.
        viewBinding = ViewBaiduMapBinding.inflate(LayoutInflater.from(context), viewGroup, true)
        return viewBinding.mapView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        viewBinding.mapView.onCreate(context, savedInstanceState)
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
        // Reading the lazy properties here creates a search instance even if it was never used,
        // and then destroys it.
        poiSearch.destroy()
        suggestSearch.destroy()
        locationClient?.stop()
        cityClient?.stop()
        viewBinding.mapView.onDestroy()
    }


    /**
     * The listener is stored for the location callbacks. The map status listener below captures
     * the parameter directly, so camera events reach the listener given to the most recent initMap
     * call.
     */
    override fun initMap(mapListener: IMapListener) {
        this.mapListener = mapListener
        viewBinding.mapView.getMap().isMyLocationEnabled = true
        viewBinding.mapView.showZoomControls(false)

        try {
            context.resources.assets.open("style.data").use { inputStream ->
                context.resources.assets.open("style_extra.data").use { extraInputStream ->
                    val length = inputStream.available()
                    val data = ByteArray(length)
                    inputStream.read(data)
                    val extraLength = extraInputStream.available()
                    val extraData = ByteArray(extraLength)
                    extraInputStream.read(extraData)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        viewBinding.mapView.map.setOnMapStatusChangeListener(object : BaiduMap.OnMapStatusChangeListener {
            override fun onMapStatusChangeStart(mapStatus: MapStatus?) {
            }

            override fun onMapStatusChangeStart(mapStatus: MapStatus?, reason: Int) {
            }

            override fun onMapStatusChange(mapStatus: MapStatus?) {
                // Fires repeatedly while the camera moves, not just once per gesture.
                mapListener.onCameraChange()
            }

            // Report the new map center once the camera stops moving
            override fun onMapStatusChangeFinish(mapStatus: MapStatus?) {
                // A null status or target reports nothing.
                mapStatus?.target?.let { target ->
                    mapListener.onCameraChangeFinish(target.latitude, target.longitude)
                }
            }
        })
    }

    override fun locationMyPlace() {
        // A new client is built on every call, and the previous call's client is stopped. The
        // listener stops it after the first non-null fix, so at most one location is reported and
        // animated per call.
        val location = LocationClient(context) //声明LocationClient类
        locationClient?.stop()
        locationClient = location
        val option = LocationClientOption()
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy) //设置定位模式
        option.setOpenGps(true)
        // A scan span of 1000 ms asks for periodic fixes. The listener stops the client after the
        // first one, so later fixes are not delivered.
        option.setScanSpan(1000)
        option.setIsNeedAddress(true)
        // Fixes come back in gcj02 coordinates, the same system as the AMap LatLng that the search
        // results use.
        option.coorType = "gcj02"//设置返回类型
        location.setLocOption(option)
        location.registerLocationListener(object : BDAbstractLocationListener() {
            override fun onReceiveLocation(bdLocation: BDLocation?) {
                // Null fixes are ignored and the client keeps running, so a later fix can still be
                // reported.
                if (bdLocation != null) {
                    mapListener?.onLocationChanged(
                        bdLocation.latitude,
                        bdLocation.longitude
                    )
                    val cenpt = LatLng(bdLocation.latitude, bdLocation.longitude)
                    val mMapStatusUpdate =
                        MapStatusUpdateFactory.newLatLngZoom(cenpt, 16f)
                    // Zoom 16 matches animateCamera.
                    viewBinding.mapView.map.animateMapStatus(mMapStatusUpdate)
                    location.stop()
                }
            }
        })
        location.start()
    }

    /**
     * Works like locationMyPlace, but no coordinate type is set and no camera move is made. Only
     * the city name is needed, and it is requested through setIsNeedAddress.
     */
    override fun getCity() {
        val mLocationClient = LocationClient(context)
        cityClient?.stop()
        cityClient = mLocationClient
        val option = LocationClientOption()
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy)
        option.setOpenGps(true)
        option.setScanSpan(1000)
        option.setIsNeedAddress(true)
        mLocationClient.setLocOption(option)
        mLocationClient.registerLocationListener(object : BDAbstractLocationListener() {
            override fun onReceiveLocation(bdLocation: BDLocation?) {
                if (bdLocation != null) {
                    // When the fix carries no city, the callback receives an empty string.
                    mapListener?.getCityCallback(bdLocation.city ?: "")
                    mLocationClient.stop()
                }
            }
        })
        mLocationClient.start()
    }

    override fun animateCamera(latitude: Double, longitude: Double) {
        val cenpt = LatLng(latitude, longitude)
        val mMapStatusUpdate =
            MapStatusUpdateFactory.newLatLngZoom(cenpt, 16f)
        viewBinding.mapView.map.animateMapStatus(mMapStatusUpdate)
    }

    override fun addMarker(x: Int, y: Int, addressSelect: Address?) {
        // targetScreen plus the current target keeps the same geographic center but draws it at
        // screen point (x, y). For example, (540, 800) pins the current center at that pixel.
        val statusBuilder = MapStatus.Builder()
        statusBuilder.targetScreen(Point(x, y))
        val msu = MapStatusUpdateFactory.newMapStatus(
            statusBuilder.target(
                viewBinding.mapView.getMap().getMapStatus().target
            ).build()
        )
        viewBinding.mapView.map.setMapStatus(msu)
        // The existing marker is only given a new fixed screen point; its geographic position is
        // left unchanged.
        if (marker != null) {
            marker?.setFixedScreenPosition(Point(x, y))
        } else {
            // Read after setMapStatus, so this is the center that is now drawn at (x, y).
            val center: LatLng = viewBinding.mapView.getMap().getMapStatus().target
            val bitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_pin)
            val option =
                MarkerOptions().position(center).icon(bitmap).fixedScreenPosition(Point(x, y))
            // The marker uses fixedScreenPosition, so it stays at (x, y) while the map pans
            // beneath it.
            marker = viewBinding.mapView.getMap().addOverlay(option) as Marker
        }
    }

    override fun poiSearch(
        latitude: Double?,
        longitude: Double?,
        keyWord: String,
        city: String,
        searchCallback: (ArrayList<Address>) -> Unit
    ) {
        // Replacing the listener on each call means that any result arriving later, including one
        // from an earlier request, goes to this call's callback.
        poiSearch.setOnGetPoiSearchResultListener(object : OnGetPoiSearchResultListener {
            override fun onGetPoiResult(poiResult: PoiResult?) {
                val resultList = ArrayList<Address>()
                // A null result or a null POI list gives an empty list. POIs that have no location
                // are skipped.
                poiResult?.allPoi?.forEach { poiInfo ->
                    poiInfo.location?.let { pt ->
                        val pointSearchResult = Address()
                        pointSearchResult.address = poiInfo.address
                        pointSearchResult.name = poiInfo.name
                        pointSearchResult.latLng =
                            com.amap.api.maps.model.LatLng(pt.latitude, pt.longitude)
                        resultList.add(pointSearchResult)
                    }
                }
                searchCallback.invoke(resultList)
            }

            override fun onGetPoiDetailResult(poiDetailResult: PoiDetailResult?) {
            }

            override fun onGetPoiDetailResult(poiDetailSearchResult: PoiDetailSearchResult?) {
            }

            override fun onGetPoiIndoorResult(poiIndoorResult: PoiIndoorResult?) {
            }
        })
        // Latitude and longitude must both be non-null to choose the nearby search. That branch
        // uses a fixed list of categories joined by $, within 3000 m of the point. keyWord and
        // city are used only by the city search.
        if (latitude != null && longitude != null) {
            val nearbyPoiOption = PoiNearbySearchOption()
                .radius(3000)
                .keyword("房地产\$美食\$酒店\$购物\$生活服务\$休闲娱乐\$公司企业\$教育培训\$门址\$医疗")
                .pageNum(0)
                .location(LatLng(latitude, longitude))
            nearbyPoiOption.pageCapacity(30)
            poiSearch.searchNearby(nearbyPoiOption)
        } else {
            val poiOption = PoiCitySearchOption()
                .city(city)
                .keyword(keyWord)
                .pageNum(0)
                .pageCapacity(30)
                .cityLimit(true)
            poiSearch.searchInCity(poiOption)
        }
    }

    override fun tipsSearch(
        latitude: Double,
        longitude: Double,
        keyWord: String,
        city: String,
        searchCallback: (ArrayList<Address>) -> Unit
    ) {
        val inputtipsQuery = SuggestionSearchOption()
        inputtipsQuery.location(LatLng(latitude, longitude))
        inputtipsQuery.keyword(keyWord)
        inputtipsQuery.city(city)
        // As in poiSearch, each call replaces the listener, so only the latest callback receives
        // results.
        suggestSearch.setOnGetSuggestionResultListener { suggestionResult ->
            val resultList = ArrayList<Address>()
            try {
                // If allSuggestions is null, the loop throws. The catch turns this into a callback
                // with an empty list.
                for (suggestInfo in suggestionResult.allSuggestions) {
                    suggestInfo.let {
                        // Suggestions with no point are dropped, because an Address here always
                        // gets a latLng.
                        if (it.pt != null) {
                            val pointSearchResult = Address()
                            pointSearchResult.address = it.address
                            pointSearchResult.name = it.key
                            it.pt?.let { pt ->
                                pointSearchResult.latLng =
                                    com.amap.api.maps.model.LatLng(pt.latitude, pt.longitude)
                            }
                            resultList.add(pointSearchResult)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs even after an exception, so the callback always fires, carrying whatever
                // entries were collected before the failure.
                searchCallback.invoke(resultList)
            }
        }
        suggestSearch.requestSuggestion(inputtipsQuery)
    }

    override fun setLogoBottomMargin(margin: Int) {
        viewBinding.mapView.setLogoPosition(LogoPosition.logoPostionleftBottom);
        // Only the bottom padding is set. The logo is pinned to the bottom-left and sits above
        // that margin.
        viewBinding.mapView.getMap().setViewPadding(0, 0, 0, margin)
    }


}
