/*
 * Polls the courier's location for one order while its screen is in the foreground and passes each
 * result to a single listener. A main-thread Handler runs the refresh Runnable, which requests the
 * courier tag and reschedules itself every 30 seconds. onResume starts the loop and onPause
 * removes the pending run. Requests are tagged with this observer so that onDestroy can cancel any
 * still in flight.
 */
package com.evsatro.runfast.ui.orderDetail

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.alibaba.fastjson.JSONObject
import com.amap.api.maps.model.LatLng
import com.evsatro.runfast.network.okhttpUtils.JSONCallBack
import com.evsatro.runfast.network.okhttpUtils.UrlConstants
import com.zhy.http.okhttp.OkHttpUtils
import okhttp3.Call

/**
 * 页面可见时每 30 秒获取一次订单骑手的位置，回调位置（没有时为 null）、位置状态和提示
 */
class OrderDetailHandleObserver(private val orderId: String) : DefaultLifecycleObserver {

    /**
     * Only one listener is kept, and a later call to setCourierLatLngListener replaces it; results
     * that arrive while it is null are dropped.
     */
    private var courierLatLngListener: ((courierLatLng: LatLng?, tagState: String, tagRemind: String) -> Unit)? = null

    fun setCourierLatLngListener(listener: (courierLatLng: LatLng?, tagState: String, tagRemind: String) -> Unit) {
        courierLatLngListener = listener
    }

    private val handler = Handler(Looper.getMainLooper())
    private val refresh = object : Runnable {
        override fun run() {
            getCourierTag()
            // Rescheduling right after sending, not on the reply, keeps the 30-second period even
            // when a request fails.
            handler.postDelayed(this, 30 * 1000)
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        // post rather than postDelayed, so the first location is fetched as soon as the page
        // becomes visible.
        handler.post(refresh)
    }

    override fun onPause(owner: LifecycleOwner) {
        handler.removeCallbacks(refresh)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        OkHttpUtils.getInstance().cancelTag(this)
    }

    private fun getCourierTag() {
        OkHttpUtils.get().url(UrlConstants.GET_COURIER_TAG).tag(this).addParams("order_id", orderId)
            .build().execute(object : JSONCallBack() {
                override fun onError(call: Call, e: Exception, id: Int) {}

                override fun onResponse(response: JSONObject?, id: Int) {
                    // A null response gives null here, which also differs from 200, so both cases
                    // return silently and the next tick tries again.
                    if (response?.getIntValue("code") != 200) return
                    val data = response.getJSONObject("data") ?: return
                    // tag 为 "经度,纬度"
                    val tag = data.getString("tag").orEmpty().split(",")
                    // A tag of "1.5,2.5" becomes LatLng(2.5, 1.5), with latitude second; a missing
                    // tag splits into one empty part and yields null, and the listener is still
                    // called with state and remind.
                    val latLng = if (tag.size == 2) LatLng(tag[1].toDouble(), tag[0].toDouble()) else null
                    courierLatLngListener?.invoke(
                        latLng, data.getString("tag_state").orEmpty(), data.getString("tag_remind").orEmpty()
                    )
                }
            })
    }
}
