/*
 * Covers order detail, the order map, blocking a courier and the courier blacklist, plus two
 * Flutter channel calls that the host activity answers. Each test resets Backend, logs in and
 * grants fine location, then builds screens with Robolectric. Most screens are reached through
 * next(), from the intent the screen before them started. Map checks read marker titles off the
 * map view, and list checks lay the RecyclerView out first so its rows exist. State changes are
 * checked in Backend's tables, and some tests edit those tables mid-test so that the server
 * answers differently from what the screen shows.
 */
package com.evsatro.runfast.ui.orderDetail

import android.Manifest
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.MapView
import com.evsatro.runfast.R
import com.evsatro.runfast.testing.Backend
import com.evsatro.runfast.ui.flutter.MethodChannelConst
import com.evsatro.runfast.ui.flutter.MyFlutterActivity
import com.evsatro.runfast.ui.main.MainActivity
import com.evsatro.runfast.ui.orderMap.OrderMapActivity
import com.evsatro.runfast.ui.setting.CourierBlackListActivity
import io.flutter.plugin.common.MethodChannel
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
import org.robolectric.shadows.ShadowToast

/** Order detail and order map (J22), blocking a courier and the blacklist (J23), with the backend stand-in serving. */
@RunWith(RobolectricTestRunner::class)
class OrderDetailTest {

    @Before
    fun setUp() {
        Backend.reset()
        Backend.login("13800000001", "123456")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Collects the text of visible TextViews depth-first; a hidden view drops its whole subtree,
     * so hidden labels never match.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Reads the titles of markers on the map, which is where the ride length to the next point
     * appears.
     */
    private fun labels(activity: FragmentActivity) =
        activity.findViewById<MapView>(R.id.map_view)!!.map.mapScreenMarkers.map { it.title }

    private fun <T : FragmentActivity> next(from: FragmentActivity, cls: Class<T>): T {
        // Takes the oldest started activity not yet read, asserts its class, and builds it from
        // that exact intent so its extras reach the new screen.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun detail(orderId: String) = Robolectric.buildActivity(OrderDetailActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity::class.java).putExtra("orderId", orderId)).setup().get()

    private fun layOut(list: RecyclerView) {
        // A RecyclerView binds no child views until it is measured and laid out. Width is fixed at
        // 1080 and height may grow up to 1920.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
    }

    private fun confirm(activity: FragmentActivity) {
        // The confirm dialog appears after an asynchronous step, so the lookup waits for it before
        // tapping its positive button.
        Backend.waitUntil { activity.supportFragmentManager.findFragmentByTag("SimpleDialog") != null }
        (activity.supportFragmentManager.findFragmentByTag("SimpleDialog") as DialogFragment)
            .requireView().findViewById<View>(R.id.tv_positive)!!.performClick()
    }

    /** ToastUtils drops a toast within a second of the last one. */
    private fun toastGate() = Thread.sleep(1100)

    @Test
    fun homeRowOpensDetailWhoseMapShowsTheRideRouteLength() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val orders = main.findViewById<RecyclerView>(R.id.rv_orders)!!
        Backend.waitUntil { orders.adapter!!.itemCount == 2 }
        // Laid out so the rows exist; the row is then picked by its visible texts, so the test
        // does not depend on row order.
        layOut(orders)
        (0 until orders.childCount).map { orders.getChildAt(it) }.first { texts(it).contains("赵女士 13300000001") }.performClick()

        val detail = next(main, OrderDetailActivity::class.java)
        // The marker title appears only once the route length is known, so the wait is on the
        // label, not on the screen opening.
        Backend.waitUntil { labels(detail).contains("距离收货地点111m") }
        assertTrue(texts(detail.window.decorView).containsAll(listOf("待发单", "订单编号：SN1001")))
        detail.findViewById<View>(R.id.tv_right)!!.performClick()

        val map = next(detail, OrderMapActivity::class.java)
        Backend.waitUntil { labels(map).contains("距离收货地点111m") && map.findViewById<View>(R.id.tv_right)!!.isShown }
        map.findViewById<View>(R.id.tv_right)!!.performClick()
        // The navigation intent is a geo: URI whose data starts with the destination latitude.
        assertTrue(shadowOf(map).nextStartedActivity.data.toString().startsWith("geo:30.657"))
    }

    @Test
    fun orderMapWithAnUnreadablePointStillShowsTheCourier() {
        // 待取件 without a start point, 配送中 with a customer point that has no comma: both fall back to 0,0
        backend.State.find(Backend.state().orders, "order_id", "1005")!!["get_tag"] = ""
        backend.State.find(Backend.state().orders, "order_id", "1006")!!["customer_tag"] = "104.1000"
        // Order 1005 is labelled by distance to the pickup point and 1006 by distance to the
        // customer; each must still show its label despite the edited points.
        for ((id, label) in listOf("1005" to "距离发货地点", "1006" to "距离收货地点")) {
            val map = Robolectric.buildActivity(OrderMapActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), OrderMapActivity::class.java).putExtra("orderId", id)).setup().get()
            Backend.waitUntil { labels(map).any { it.startsWith(label) } }
        }
    }

    @Test
    fun blockTheCourierThenRemoveThemFromTheBlacklist() {
        val detail = detail("1006")
        // 配送中: the courier's marker is labelled with the ride length to the customer
        Backend.waitUntil { labels(detail).contains("距离收货地点2.2km") }
        val block = detail.findViewById<TextView>(R.id.btn_block)!!
        // The button reads 拉黑 before blocking and turns into 取消拉黑 once the server accepts the
        // block.
        assertEquals("拉黑", block.text.toString())
        block.performClick()
        confirm(detail)
        Backend.waitUntil { block.text.toString() == "取消拉黑" }
        // Courier 501 is the one on order 1006, and the block writes a blacklists row for that
        // courier.
        assertTrue(Backend.state().table("blacklists").any { it["courier_id"] == "501" })

        val host = Robolectric.buildActivity(MyFlutterActivity::class.java).setup().get()
        // The blacklist is opened through the Flutter host's push-native-page call; NO_RESULT
        // throws the channel's answer away.
        MethodChannel.named(MethodChannelConst.CHANNEL_NAME).callFromModule(MethodChannelConst.PUSH_NATIVE_PAGE,
            mapOf("page" to "courier_black_list"), NO_RESULT)
        val blacklist = next(host, CourierBlackListActivity::class.java)
        val list = blacklist.findViewById<RecyclerView>(R.id.recycler_view)!!
        // Two rows: the courier just blocked plus the one already listed.
        Backend.waitUntil { list.adapter!!.itemCount == 2 }
        layOut(list)
        assertEquals(listOf("王师傅", "移出黑名单", "张师傅", "移出黑名单"), texts(list))
        // Removing the first row deletes courier 501's blacklists entry and drops the list to one
        // row.
        list.getChildAt(0).findViewById<View>(R.id.tv_block)!!.performClick()
        Backend.waitUntil { list.adapter!!.itemCount == 1 }
        assertFalse(Backend.state().table("blacklists").any { it["courier_id"] == "501" })
    }

    @Test
    fun removingAStaleBlacklistRowChangesNothing() {
        val blacklist = Robolectric.buildActivity(CourierBlackListActivity::class.java).setup().get()
        val list = blacklist.findViewById<RecyclerView>(R.id.recycler_view)!!
        Backend.waitUntil { list.adapter!!.itemCount == 1 }
        layOut(list)
        // The button is kept across the steps below, so each click hits the same bound row.
        val remove = list.getChildAt(0).findViewById<View>(R.id.tv_block)!!
        // removed elsewhere (the order detail) while shown: the server refuses, the row stays
        val row = Backend.state().table("blacklists").removeAt(0)
        // Waits out the toast gate, so the refusal toast is not dropped as a repeat within a
        // second.
        toastGate()
        remove.performClick()
        Backend.waitUntil { ShadowToast.getTextOfLatestToast() == "该配送员不在黑名单中" }
        assertEquals(1, list.adapter!!.itemCount)
        // back in the list: removed once; the row still bound to the old position is refused without a request
        Backend.state().table("blacklists").add(row)
        remove.performClick()
        Backend.waitUntil { list.adapter!!.itemCount == 0 }
        assertTrue(blacklist.findViewById<View>(R.id.ll_no_black_list)!!.isShown)
        // Captured before the third click; the identity check after it shows that click sent no
        // request.
        val served = Backend.server().lastRequest
        toastGate()
        remove.performClick()
        assertEquals("请刷新重试", ShadowToast.getTextOfLatestToast())
        assertTrue(served === Backend.server().lastRequest)
    }

    @Test
    fun flutterHostOpensOrderDetailAndTellsThePosition() {
        val host = Robolectric.buildActivity(MyFlutterActivity::class.java).setup().get()
        val answers = ArrayList<Any?>()
        // Collects every success answer in call order, so answers[1] is the reply to the position
        // call.
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { answers.add(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        }
        val channel = MethodChannel.named(MethodChannelConst.CHANNEL_NAME)
        channel.callFromModule(MethodChannelConst.JUMP_ORDER_DETAIL, mapOf("order_id" to "1006"), result)
        // The jump call starts order detail at once, with the id copied into the orderId extra.
        assertEquals("1006", shadowOf(host).nextStartedActivity.getStringExtra("orderId"))
        channel.callFromModule(MethodChannelConst.USERS_POSITION, null, result)
        // The position answer arrives asynchronously, so the test waits until both answers are in.
        Backend.waitUntil { answers.size == 2 }
        assertEquals(mapOf("latitude" to 30.6578, "longitude" to 104.0817, "city" to "成都市"), answers[1])
    }

    companion object {
        /**
         * Ignores every answer; used where the call's reply is not checked.
         */
        private val NO_RESULT = object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        }
    }
}
