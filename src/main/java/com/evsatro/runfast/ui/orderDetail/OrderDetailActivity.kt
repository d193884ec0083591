/*
 * getOrder loads the order named by the orderId extra, and showOrder fills the text and courier
 * views. Only on the first load does showPoints place the pickup and delivery markers on the AMap
 * view. For orders with courier statuses, a lifecycle observer reports the courier's position,
 * shown as one marker that is replaced on each update. Distances come from asynchronous ride-route
 * searches whose listener adds the labelled marker. Blocking or unblocking the courier reloads the
 * order, and the MapView receives the activity's lifecycle calls.
 */
package com.evsatro.runfast.ui.orderDetail

import android.content.Intent
import android.os.Bundle
import androidx.core.view.isVisible
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.route.RouteSearch
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseActivityNoP
import com.evsatro.runfast.databinding.OrderDetailActivityBinding
import com.evsatro.runfast.map.marker.MarkerOptionsGenerator
import com.evsatro.runfast.map.routeOverlay.AMapUtil
import com.evsatro.runfast.model.EmptyData
import com.evsatro.runfast.model.Order
import com.evsatro.runfast.network.RetrofitWrap
import com.evsatro.runfast.network.observers.ApiSubscriber
import com.evsatro.runfast.ui.dialog.SimpleDialog
import com.evsatro.runfast.ui.orderMap.OrderMapActivity
import com.evsatro.runfast.utils.throttleClicks
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 订单详情：订单信息，地图上的发货点、收货点（标注距离）和骑手位置，拉黑或取消拉黑骑手，查看订单地图
 */
class OrderDetailActivity : BaseActivityNoP<OrderDetailActivityBinding>() {

    /**
     * Read from the intent in initVariables; a missing extra becomes the string "null".
     */
    private lateinit var orderId: String
    /**
     * Last loaded order; it is null before the first response, which is how getOrder tells the
     * first load from a reload.
     */
    private var order: Order? = null
    private lateinit var aMap: AMap
    /**
     * The single courier marker on the map, removed and added again on every position update.
     */
    private var courierMarker: Marker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The AMap MapView needs the activity's onCreate with the saved state; resume, pause, save
        // and destroy are forwarded further down.
        binding.mapView.onCreate(savedInstanceState)
    }

    override fun getViewBinding(): OrderDetailActivityBinding = OrderDetailActivityBinding.inflate(layoutInflater)

    override fun initView() {
        binding.rlHead.tvTitle.text = "订单详情"
        binding.rlHead.tvRight.text = "查看地图"
        binding.rlHead.tvRight.isVisible = true
        binding.rlHead.tvRight.throttleClicks {
            startActivity(Intent(this, OrderMapActivity::class.java).putExtra("orderId", orderId))
        }
        binding.btnBlock.throttleClicks { blockCourier() }
    }

    override fun initVariables() {
        aMap = binding.mapView.map
        aMap.uiSettings.isZoomControlsEnabled = false
        orderId = intent?.getStringExtra("orderId").toString()
    }

    override fun fetchData() {
        getOrder()
    }

    private fun getOrder() {
        val sub = RetrofitWrap.api.getOrder(orderId = orderId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<Order>() {
                override fun onStart() {
                    super.onStart()
                    showProgressDialog()
                }

                override fun onFinish() {
                    dismissProgressDialog()
                }

                override fun onSuccess(res: Order) {
                    // 拉黑后重新获取时只刷新文字，地图上的点不重复添加
                    val first = order == null
                    order = res
                    showOrder(res)
                    if (first) showPoints(res)
                }
            })
        composite.add(sub)
    }

    private fun showOrder(order: Order) = with(binding) {
        tvStatus.text = order.status_desc
        tvOrderSn.text = "订单编号：${order.order_sn}"
        tvGet.text = "发货：${order.get_name} ${order.get_tel}\n${order.get_address}"
        tvCustomer.text = "收货：${order.customer_name} ${order.customer_tel}\n${order.customer_address}"
        tvGoods.text = "物品：${order.goods_desc} ${order.weight}kg　备注：${order.note}"
        tvFee.text = "配送费：${order.pay_fee}元　小费：${order.tips}元"
        val courier = order.courier
        llCourier.isVisible = courier != null
        if (courier != null) {
            tvCourier.text = "配送员：${courier.courier_name} ${courier.courier_tel}"
            btnBlock.text = if (courier.is_black == "1") "取消拉黑" else "拉黑"
        }
    }

    /** 发货点；收货点标注发货点到收货点的骑行距离；待取件、已到店、配送中的订单显示骑手位置 */
    private fun showPoints(order: Order) {
        // If the pickup coordinates cannot be parsed, nothing is drawn and courier tracking is not
        // started.
        val start = latLng(order.get_tag) ?: return
        aMap.addMarker(MarkerOptionsGenerator.generate(this, "", R.drawable.marker_start).position(start))
        // The delivery marker is added only when the route search returns, labelled with the ride
        // distance from pickup.
        latLng(order.customer_tag)?.let { customer ->
            searchDistance(start, customer, CalculateDistanceListener({ aMap.addMarker(it) }, this,
                R.drawable.marker_end, customer, "距离收货地点"))
        }
        // Centres the map on the pickup point at zoom 14.
        aMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(start, 14f, 0f, 0f)))
        if (order.status in listOf("4", "5", "10")) {
            // Tracking is added as an observer of this activity's lifecycle. Each callback sets
            // the reminder text, hidden when it is empty, and moves the courier marker when a
            // position is given.
            val observer = OrderDetailHandleObserver(orderId)
            observer.setCourierLatLngListener { courierLatLng, _, tagRemind ->
                binding.tvCourierRemind.text = tagRemind
                binding.tvCourierRemind.isVisible = tagRemind.isNotEmpty()
                if (courierLatLng != null) showCourier(order, courierLatLng)
            }
            lifecycle.addObserver(observer)
        }
    }

    /** 待取件时标注骑手到发货点的距离，之后标注到收货点的距离 */
    private fun showCourier(order: Order, courierLatLng: LatLng) {
        // The previous courier marker is removed before the new one is added, so only one courier
        // marker is shown.
        val place: (MarkerOptions) -> Unit = {
            courierMarker?.remove()
            courierMarker = aMap.addMarker(it)
        }
        // Status "4" measures to the pickup point and any other tracked status to the delivery
        // point; if the target coordinates cannot be parsed, the marker is placed without a
        // distance.
        val toStart = order.status == "4"
        val target = latLng(if (toStart) order.get_tag else order.customer_tag)
        if (target == null) {
            place(MarkerOptionsGenerator.generate(this, "", R.drawable.marker_courier).position(courierLatLng))
        } else {
            searchDistance(courierLatLng, target, CalculateDistanceListener(place, this, R.drawable.marker_courier,
                courierLatLng, if (toStart) "距离发货地点" else "距离收货地点"))
        }
    }

    private fun searchDistance(from: LatLng, to: LatLng, listener: CalculateDistanceListener) {
        // Each call makes a new RouteSearch with its own listener, so several pending searches
        // cannot mix their results.
        val routeSearch = RouteSearch(this)
        routeSearch.setRouteSearchListener(listener)
        routeSearch.calculateRideRouteAsyn(RouteSearch.RideRouteQuery(RouteSearch.FromAndTo(
            AMapUtil.convertToLatLonPoint(from), AMapUtil.convertToLatLonPoint(to))))
    }

    /** "经度,纬度" 转为坐标，格式不对时为 null */
    private fun latLng(tag: String): LatLng? =
        runCatching { tag.split(",").let { LatLng(it[1].toDouble(), it[0].toDouble()) } }.getOrNull()

    /** 拉黑或取消拉黑本单骑手，成功后重新获取订单 */
    private fun blockCourier() {
        // Does nothing until an order with a courier has loaded.
        val order = order ?: return
        val courier = order.courier ?: return
        // is_black "1" means the courier is blocked now, so confirming unblocks; any other value
        // means confirming blocks.
        val unblock = courier.is_black == "1"
        SimpleDialog.Builder()
            .setTitle("提示")
            .setMessage(if (unblock) "确定将${courier.courier_name}移出黑名单吗？"
                else "确定将${courier.courier_name}加入黑名单吗？加入后该配送员将无法收到您的后续订单")
            .setNegativeButton("取消") { it.dismiss() }
            .setPositiveButton("确定") {
                it.dismiss()
                // The flag is "1" to unblock and "0" to block, and BlockCourierAction(order) maps
                // it to the request.
                val sub = Observable.just(if (unblock) "1" else "0")
                    .flatMap(BlockCourierAction(order))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : ApiSubscriber<List<EmptyData>>() {
                        override fun onSuccess(res: List<EmptyData>) {
                            toast(if (unblock) "已移出黑名单" else "已加入黑名单")
                            // Reloading updates the button text; the markers are not drawn again
                            // because order is already set.
                            getOrder()
                        }
                    })
                composite.add(sub)
            }
            .show(this)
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

    override fun onDestroy() {
        binding.mapView.onDestroy()
        super.onDestroy()
    }
}
