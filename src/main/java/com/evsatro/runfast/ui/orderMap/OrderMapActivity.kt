/*
 * Shows one order on an AMap map. initVariables reads the order id, fetchData loads the order, and
 * a location permission request then runs loadMap, which draws a start marker and, when the order
 * has a customer_tag, a ride route and an end marker. For statuses 4, 5 and 10, loadMap also
 * starts a lifecycle observer whose courier positions go to addCourierMarker. addCourierMarker and
 * loadMap both use calculateDistance to place markers labelled with ride distances. loadMap needs
 * order to be set and initMap to have run, and the marker fields are replaced as asynchronous
 * route searches answer.
 */
package com.evsatro.runfast.ui.orderMap

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.services.core.AMapException
import com.amap.api.services.route.BusRouteResult
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RidePath
import com.amap.api.services.route.RideRouteResult
import com.amap.api.services.route.RouteSearch
import com.amap.api.services.route.WalkRouteResult
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseActivityNoP
import com.evsatro.runfast.databinding.OrderMapActivityBinding
import com.evsatro.runfast.map.routeOverlay.AMapUtil
import com.evsatro.runfast.map.marker.MarkerOptionsGenerator
import com.evsatro.runfast.map.routeOverlay.OrderDetailRouteOverlay
import com.evsatro.runfast.model.Order
import com.evsatro.runfast.network.RetrofitWrap
import com.evsatro.runfast.network.observers.ApiSubscriber
import com.evsatro.runfast.pop.PermissionNotifyPop
import com.evsatro.runfast.pop.PermissionNotifyType
import com.evsatro.runfast.ui.orderDetail.OrderDetailHandleObserver
import com.evsatro.runfast.utils.CommonUtils
import com.evsatro.runfast.utils.throttleClicks
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import permissions.dispatcher.ktx.LocationPermission
import permissions.dispatcher.ktx.PermissionsRequester
import permissions.dispatcher.ktx.constructLocationPermissionRequest

class OrderMapActivity : BaseActivityNoP<OrderMapActivityBinding>() {

    /**
     * Filled once in initVariables and used as the key for both the order request and courier
     * tracking.
     */
    private lateinit var orderId: String
    /**
     * Set only in getOrder's onSuccess, which runs before loadMap; reading it earlier throws
     * because it is lateinit.
     */
    lateinit var order: Order

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MapView needs onCreate with the saved state, and the lifecycle overrides below pass on
        // resume, pause, save and destroy as well.
        binding.mapView.onCreate(savedInstanceState)
    }

    override fun getViewBinding(): OrderMapActivityBinding {
        return OrderMapActivityBinding.inflate(layoutInflater)
    }

    override fun initView() {
        binding.rlHead.tvTitle.text = "订单监控"
        binding.rlHead.tvRight.text = "导航"
    }

    override fun initVariables() {
        initMap()
        // A missing extra makes getStringExtra return null, and Kotlin's toString on null gives
        // the text "null", so the request is still made, with that id.
        orderId = intent?.getStringExtra("orderId").toString()
    }

    override fun fetchData() {
        getOrder()
    }


    private lateinit var aMap: AMap

    private fun initMap() {
        aMap = binding.mapView.map
        // Hides the built-in zoom buttons; camera moves come from the route overlay or
        // animateCamera in loadMap.
        aMap.uiSettings.isZoomControlsEnabled = false
    }

    /**
     * Created anew on each loadMap that has a customer_tag; its listener draws the main route.
     */
    private lateinit var mRouteSearch: RouteSearch

    /**
     * Because of lazy, the notice pop shows only on the first access, on the first successful
     * order fetch. The trailing block runs loadMap only once fine location is granted; on denial
     * or never-ask-again nothing is drawn and the map view keeps its layout visibility.
     */
    private val showLocation: PermissionsRequester by lazy {
        PermissionNotifyPop.show(this@OrderMapActivity, PermissionNotifyType.LOCATION)
        constructLocationPermissionRequest(
            LocationPermission.FINE,
            onPermissionDenied = {},
            onNeverAskAgain = {}
        ) {
            loadMap()
        }
    }

    private fun getOrder() {
        // The request runs on the io scheduler and reports on the main thread, so onSuccess can
        // touch views. The progress dialog is tied to onStart and onFinish.
        val sub = RetrofitWrap.api.getOrder(orderId = orderId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<Order>() {
                override fun onStart() {
                    super.onStart()
                    showProgressDialog()
                }

                override fun onFinish() {
                    super.onFinish()
                    dismissProgressDialog()
                }

                override fun onSuccess(res: Order) {
                    order = res
                    // Map drawing waits for the permission result, so order is always set before
                    // loadMap reads it.
                    showLocation.launch()
                }
            })
        // Added to composite so it can be disposed together with the activity's other
        // subscriptions.
        composite.add(sub)
    }

    var orderDetailRouteOverlay: OrderDetailRouteOverlay? = null

    fun loadMap() {
        // Clears every marker and overlay on the map; the marker fields still hold references to
        // the cleared markers until they are replaced.
        aMap.clear()
        binding.mapView.visibility = View.VISIBLE
        // get_tag is the start point; an unparsable tag puts it at 0,0.
        val startPoint = AMapUtil.convertToLatLonPoint(tagLatLng(order.get_tag))

        startMarker?.remove()
        startMarker = aMap.addMarker(
            MarkerOptionsGenerator.generate(
                this@OrderMapActivity,
                "",
                R.drawable.marker_start
            ).position(AMapUtil.convertToLatLng(startPoint))
        )

        // With no customer_tag, no route is searched and the camera just centres on the start at
        // zoom 16.
        if (!TextUtils.isEmpty(order.customer_tag)) {
            mRouteSearch = RouteSearch(this@OrderMapActivity).apply {
                setRouteSearchListener(object : RouteSearch.OnRouteSearchListener {
                    override fun onBusRouteSearched(p0: BusRouteResult?, p1: Int) {}

                    override fun onDriveRouteSearched(p0: DriveRouteResult?, p1: Int) {}

                    override fun onWalkRouteSearched(p0: WalkRouteResult?, p1: Int) {}

                    // On success, only the first path is drawn, and the navigation text is shown
                    // and wired to the route's target. Empty paths give a toast, a null result or
                    // null paths do nothing, and any other code is shown in a toast.
                    override fun onRideRouteSearched(rideRouteResult: RideRouteResult?, errorCode: Int) {
                        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
                            if (rideRouteResult != null && rideRouteResult.paths != null) {
                                if (rideRouteResult.paths.size > 0) {
                                    val ridePath: RidePath = rideRouteResult.paths[0]
                                    orderDetailRouteOverlay = OrderDetailRouteOverlay(
                                        this@OrderMapActivity,
                                        aMap,
                                        ridePath,
                                        rideRouteResult.startPos,
                                        rideRouteResult.targetPos
                                    ).apply {
                                        removeFromMap()
                                        addToMap()
                                        zoomToSpan(100, 0)
                                    }
                                    // Taken from the result's targetPos, which is the customer
                                    // point passed in the query below.
                                    val targetLatlng = LatLng(
                                        rideRouteResult.targetPos.latitude,
                                        rideRouteResult.targetPos.longitude
                                    )
                                    binding.rlHead.tvRight.visibility = View.VISIBLE
                                    binding.rlHead.tvRight.throttleClicks {
                                        toNavigation(targetLatlng, this@OrderMapActivity)
                                    }

                                } else {
                                    toast("没有搜索到相关数据")
                                }
                            }
                        } else {
                            toast("路径规划失败,$errorCode")
                        }
                    }
                })
            }
            // customer_tag uses the same "longitude,latitude" order as get_tag, and falls back to
            // 0,0 in the same way.
            val customer = AMapUtil.convertToLatLonPoint(tagLatLng(order.customer_tag))
            // The main route always runs from the start point to the customer point.
            val fromAndTo = RouteSearch.FromAndTo(
                startPoint,
                customer
            )
            val query = RouteSearch.RideRouteQuery(fromAndTo)
            mRouteSearch.calculateRideRouteAsyn(query)

            // For statuses 1, 2, 3, 6 and 7, the end marker sits at the customer point and is
            // labelled with the ride distance from start to customer; endMarker is set only when
            // that second search answers.
            if (listOf("1", "2", "3", "6", "7").contains(order.status)) {
                //需要个额外的定位用来计算距离
                endMarker?.remove()
                calculateDistance(
                    AMapUtil.convertToLatLng(customer),
                    AMapUtil.convertToLatLng(startPoint),
                    AMapUtil.convertToLatLng(customer),
                    "距离收货地点",
                    R.drawable.marker_end
                ) { endMarker = it }
            } else {
                // For other statuses, the end marker is a plain marker with no distance label.
                endMarker?.remove()
                endMarker = aMap.addMarker(
                    MarkerOptionsGenerator.generate(
                        this@OrderMapActivity,
                        "",
                        R.drawable.marker_end
                    ).position(AMapUtil.convertToLatLng(customer))
                )
            }
        } else {
            // Shadows the LatLonPoint startPoint with its LatLng form for the camera.
            val startPoint = AMapUtil.convertToLatLng(startPoint)
            aMap.animateCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition(
                        startPoint,
                        16F,
                        0F,
                        0F
                    )
                )
            )
        }
        // Statuses 4, 5 and 10 add courier tracking on top of whichever branch ran above.
        if (listOf(
                "4",
                "5",
                "10"
            ).contains(order.status)
        ) {
            getCourierTag()
        }
    }

    private var startMarker: Marker? = null
    private var endMarker: Marker? = null

    private fun getCourierTag() {
        // The observer is bound to the activity lifecycle; only the courier position is used, and
        // tagState and tagRemind are ignored.
        val observer = OrderDetailHandleObserver(orderId)
        observer.setCourierLatLngListener { courierLatLng, tagState, tagRemind ->
            if (courierLatLng != null) {
                addCourierMarker(courierLatLng)
            }
        }
        lifecycle.addObserver(observer)
    }

    private var courierMarker: Marker? = null
    private fun addCourierMarker(courierLatLng: LatLng) {
        // A get_tag or customer_tag that cannot be parsed gives 0,0, as in loadMap.
        val startPoint = tagLatLng(order.get_tag)
        // The old marker is removed now, and again when a route search calls back, so reports
        // that arrive before an earlier search answers still leave one courier marker.
        courierMarker?.remove()
        // Status 4 labels the courier with the ride distance to the get_tag point. Statuses 5 and
        // 10 use the distance to the customer point when one exists, and a plain marker otherwise.
        // Any other status gets a plain marker.
        if (order.status == "4") {
            calculateDistance(
                courierLatLng,
                courierLatLng,
                startPoint,
                "距离发货地点",
                R.drawable.marker_courier
            ) {
                // Removing again inside the callback drops any marker added by another report
                // while this search was in flight.
                courierMarker?.remove()
                courierMarker = it
            }
        } else if (order.status == "5" || order.status == "10") {
            if (!TextUtils.isEmpty(order.customer_tag)) {
                val endPoint = tagLatLng(order.customer_tag)
                calculateDistance(
                    courierLatLng,
                    courierLatLng,
                    endPoint,
                    "距离收货地点",
                    R.drawable.marker_courier
                ) {
                    courierMarker?.remove()
                    courierMarker = it
                }
            } else {
                courierMarker = aMap.addMarker(
                    MarkerOptionsGenerator.generate(
                        this@OrderMapActivity,
                        "",
                        R.drawable.marker_courier
                    ).position(courierLatLng)
                )
            }

        } else {
            courierMarker = aMap.addMarker(
                MarkerOptionsGenerator.generate(this@OrderMapActivity, "", R.drawable.marker_courier)
                    .position(courierLatLng)
            )
        }
    }

    /***
     * 计算两个点之间的距离
     */
    private fun calculateDistance(
        targetPosition: LatLng,
        startPoint: LatLng,
        endPoint: LatLng,
        targetDesc: String,
        iconId: Int,
        callBack: (Marker) -> Unit
    ) {
        // A separate RouteSearch per call, so concurrent distance searches do not replace each
        // other's listener or mRouteSearch.
        val routeSearch = RouteSearch(this@OrderMapActivity)
        routeSearch.setRouteSearchListener(object : RouteSearch.OnRouteSearchListener {
            override fun onBusRouteSearched(p0: BusRouteResult?, p1: Int) {}

            override fun onDriveRouteSearched(p0: DriveRouteResult?, p1: Int) {}

            override fun onWalkRouteSearched(p0: WalkRouteResult?, p1: Int) {}

            override fun onRideRouteSearched(rideRouteResult: RideRouteResult?, errorCode: Int) {
                // Every outcome adds exactly one marker at targetPosition and passes it to
                // callBack. Only a successful search with a non-empty path list gets the text,
                // which is targetDesc followed by the first path's distance formatted by
                // CommonUtils.calcDistance.
                if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
                    if (rideRouteResult != null && rideRouteResult.paths != null) {
                        if (rideRouteResult.paths.size > 0) {
                            val ridePath: RidePath = rideRouteResult.paths[0]
                            val marker = aMap.addMarker(
                                MarkerOptionsGenerator.generate(
                                    this@OrderMapActivity,
                                    "${targetDesc}${CommonUtils.calcDistance(ridePath.distance)}",
                                    iconId
                                ).position(targetPosition)
                            )
                            callBack(marker)

                        } else {
                            toast("没有搜索到相关数据")
                            // Same marker without a label, so the caller's field is still replaced
                            // even when no route is found.
                            val marker = aMap.addMarker(
                                MarkerOptionsGenerator.generate(
                                    this@OrderMapActivity,
                                    "",
                                    iconId
                                ).position(targetPosition)
                            )
                            callBack(marker)
                        }
                    } else {
                        val marker = aMap.addMarker(
                            MarkerOptionsGenerator.generate(
                                this@OrderMapActivity,
                                "",
                                iconId
                            ).position(targetPosition)
                        )
                        callBack(marker)
                    }
                } else {
                    toast("路径规划失败,$errorCode")
                    val marker = aMap.addMarker(
                        MarkerOptionsGenerator.generate(
                            this@OrderMapActivity,
                            "",
                            iconId
                        ).position(targetPosition)
                    )
                    callBack(marker)
                }
            }
        })

        // The route ends need not match targetPosition. For example, loadMap measures start to
        // customer but places the marker at the customer point.
        val fromAndTo = RouteSearch.FromAndTo(
            AMapUtil.convertToLatLonPoint(startPoint),
            AMapUtil.convertToLatLonPoint(endPoint)
        )
        val query = RouteSearch.RideRouteQuery(fromAndTo)
        routeSearch.calculateRideRouteAsyn(query)
    }

    override fun onResume() {
        super.onResume()
        binding.mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        binding.mapView.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        binding.mapView.onSaveInstanceState(outState)
    }

    /**
     * The map view is destroyed before the base class teardown runs.
     */
    override fun onDestroy() {
        binding.mapView.onDestroy()
        super.onDestroy()
    }

    /** A "longitude,latitude" tag (get_tag, customer_tag) as a point; one that cannot be parsed gives 0,0. */
    private fun tagLatLng(tag: String): LatLng =
        try {
            // Index 1 is latitude and index 0 is longitude. For example, "116.40,39.90" gives
            // LatLng(39.90, 116.40), while "abc" has no second element, so the index throws and
            // 0,0 is returned.
            LatLng(tag.split(",")[1].toDouble(), tag.split(",")[0].toDouble())
        } catch (e: Exception) {
            LatLng(0.0, 0.0)
        }
}
