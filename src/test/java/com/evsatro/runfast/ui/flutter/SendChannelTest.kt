/*
 * Drives the Flutter host activity through its two method channels the way a Flutter module would,
 * and checks the native dialogs those calls open and the answers the host sends back. setUp resets
 * the Backend fake, logs in and builds MyFlutterActivity, keeping the controller so a test can
 * recreate the activity. call sends a method from the module side and lets the resulting work run.
 * last then reads the host's most recent outgoing call of a given method, which is how every
 * answer is checked. The first test runs coupon, meal-time and payment requests in one activity.
 * The second covers a manual order sent to a scanned courier, and the scan page opened from the
 * app channel.
 */
package com.evsatro.runfast.ui.flutter

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.evsatro.runfast.R
import com.evsatro.runfast.testing.Backend
import com.evsatro.runfast.ui.dialog.AggregationSendOrderDialog
import com.evsatro.runfast.ui.dialog.QrPayDialog
import com.evsatro.runfast.ui.dialog.SelectCouponDialog
import com.evsatro.runfast.ui.dialog.SelectTimeDialog
import com.evsatro.runfast.ui.dialog.SendOrderDialog
import com.evsatro.runfast.ui.dialog.click
import com.evsatro.runfast.ui.dialog.dialog
import com.evsatro.runfast.ui.dialog.row
import com.evsatro.runfast.ui.dialog.texts
import com.evsatro.runfast.ui.scan.ScanQrCourierActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The send-order methods of the Flutter host (J36) and the send dialog they open (J16). */
@RunWith(RobolectricTestRunner::class)
class SendChannelTest {

    /**
     * Kept beside the activity so a test can rebuild the screen; the activity field is reassigned
     * after each recreation.
     */
    private lateinit var controller: ActivityController<MyFlutterActivity>
    private lateinit var activity: MyFlutterActivity
    /**
     * Both channels are getters, so each use looks the channel up by name again. Requests and
     * answers travel on both channels, so a test must read each answer from the channel it is sent
     * on.
     */
    private val app get() = MethodChannel.named(MethodChannelConst.CHANNEL_NAME)
    private val module get() = MethodChannel.named(MethodChannelConst.MODULE_CHANNEL_NAME)

    @Before
    fun setUp() {
        Backend.reset()
        // The login happens before the activity is built, so the host starts with an account in
        // place.
        Backend.login("13800000001", "123456")
        controller = Robolectric.buildActivity(MyFlutterActivity::class.java).setup()
        activity = controller.get()
    }

    /** The module's call, then what it opened is shown. */
    private fun call(channel: MethodChannel, method: String, args: Any?) {
        // No Result object is passed, so the module side gets no direct reply; answers are read
        // only from the calls the host makes back, through last.
        channel.callFromModule(method, args, null)
        // The condition is already true, so nothing extra is waited for beyond the pending work
        // waitUntil runs before its first check.
        Backend.waitUntil { true }
    }

    /**
     * Null when the host has not called that method yet, so the !! at each use fails the test if
     * no answer was sent. When a method was called several times, the latest call wins, which the
     * two meal-time answers rely on.
     */
    private fun last(channel: MethodChannel, method: String): MethodCall? = channel.getInvokedCalls().lastOrNull { it.method == method }

    @Test
    fun couponMealTimeAndPayAnswerTheModule() {
        call(module, MethodChannelConst.SELECT_COUPON, mapOf("pay_fee" to "12", "log_id" to "0"))
        val coupons = dialog<SelectCouponDialog>(activity, "select_coupon")!!
        val list = coupons.requireView().findViewById<RecyclerView>(R.id.rv_coupon)!!
        // The dialog can show before its list is filled, so the test waits for all four coupons
        // before reading their texts.
        Backend.waitUntil { list.adapter!!.itemCount == 4 }
        // 12 yuan: the 50 yuan threshold is not reached
        assertEquals(true, texts(list).contains("配送费未满50元"))
        row(list, "新客立减券").findViewById<View>(R.id.ll_content)!!.performClick()
        click(coupons, R.id.tv_ok)
        // This answer goes to the app channel as a JSON string, not as a map to the module; "1" is
        // the log_id of the coupon just chosen.
        assertEquals("1", JSON.parseObject(last(app, MethodChannelConst.INVOKE_SELECT_COUPON)!!.arguments as String).getString("log_id"))

        // The answer must echo date "2" and add day 明天 (tomorrow) beside the given time.
        call(module, MethodChannelConst.SELECT_MAKE_MEAL_TIME, mapOf("type" to "2", "date" to "2", "time" to "12:00"))
        click(dialog<SelectTimeDialog>(activity, "SelectTimeDialog")!!, R.id.tv_ok)
        // The whole map is compared, so an extra or missing key fails as well as a wrong value.
        assertEquals(mapOf("date" to "2", "day" to "明天", "time" to "12:00"), last(module, MethodChannelConst.SELECT_MAKE_MEAL_TIME_CALLBACK)!!.arguments)
        // with no date given (the module's default), the time shown chosen is today's
        call(module, MethodChannelConst.SELECT_MAKE_MEAL_TIME, mapOf("type" to "2", "time" to "12:00"))
        click(dialog<SelectTimeDialog>(activity, "SelectTimeDialog")!!, R.id.tv_ok)
        assertEquals(mapOf("date" to "1", "day" to "今天", "time" to "12:00"), last(module, MethodChannelConst.SELECT_MAKE_MEAL_TIME_CALLBACK)!!.arguments)

        call(module, MethodChannelConst.PAY, mapOf("qr_pay_url" to "weixin://wxpay/1001", "price" to "9", "order_id" to "1001"))
        click(dialog<QrPayDialog>(activity, "QrPayDialog")!!, R.id.iv_close)
        // Closing the QR dialog without paying answers the module with status "0".
        assertEquals(mapOf("status" to "0"), last(module, MethodChannelConst.PAY_BACK)!!.arguments)
        // closed before its code is made, the dialog takes no load of it
        call(module, MethodChannelConst.PAY, mapOf("qr_pay_url" to "weixin://wxpay/1003", "price" to "5", "order_id" to "1003"))
        // This step has no assertion: it passes as long as delivering the late load to a removed
        // dialog throws nothing.
        val closed = dialog<QrPayDialog>(activity, "QrPayDialog")!!
        Thread.sleep(1000) // the code is made and its load posted meanwhile
        closed.dismiss()
        // Runs the dismissal at once, so the dialog is already removed when the posted load is
        // handled by the next wait.
        activity.supportFragmentManager.executePendingTransactions()
        Backend.waitUntil { true }
        // the screen built again (a rotation) shows the same payment
        call(module, MethodChannelConst.PAY, mapOf("qr_pay_url" to "weixin://wxpay/1002", "price" to "12", "order_id" to "1002"))
        // recreate returns a new activity instance, and dialog must search the new fragment
        // manager, so the field is replaced.
        activity = controller.recreate().get()
        Backend.waitUntil { dialog<QrPayDialog>(activity, "QrPayDialog") != null }
        val pay = dialog<QrPayDialog>(activity, "QrPayDialog")!!
        // The amount is 12, from the third PAY call, not 9 or 5 from the earlier ones, which shows
        // that the restored dialog holds the latest payment.
        assertEquals("12", pay.requireView().findViewById<TextView>(R.id.tv_money)!!.text.toString())
        click(pay, R.id.iv_close)
    }

    @Test
    fun manualOrderIsSentToTheCourierScanned() {
        // The camera permission is granted before the dialog opens; the scan click later is
        // expected to start ScanQrCourierActivity directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        call(module, MethodChannelConst.MANUAL_CREATE_ORDER, mapOf("order_id" to "1002"))
        val send = dialog<SendOrderDialog>(activity, "SendOrderDialog")!!
        // the first usable team is chosen 100 ms after the quote
        Backend.waitUntil {
            // Advances the main looper's clock by 100 ms on every check, so the delayed team
            // choice is reached; without it the fake clock would never move.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            // selectDelivery stays null until a team is chosen; the ?. keeps the check false
            // instead of throwing.
            send.viewModel.selectDelivery.value?.delivery_name == "蜀道跑腿"
        }
        click(send, R.id.ll_scan)
        // peek waits without taking the start. The next line then takes it, so a later read sees
        // only newer starts.
        Backend.waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ScanQrCourierActivity::class.java.name, scan.intent.component!!.className)
        // The scan page's result is fed back with token RFC-501; the checks below expect the order
        // to end with status "4" and courier_id "501".
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("scan_token", "RFC-501"))
        Backend.waitUntil { last(module, MethodChannelConst.MANUAL_CREATE_ORDER_CALLBACK) != null }
        // code is compared as the Int 1 and message as an empty string, so a "1" string would not
        // match.
        assertEquals(mapOf("code" to 1, "message" to ""), last(module, MethodChannelConst.MANUAL_CREATE_ORDER_CALLBACK)!!.arguments)
        // Reads the Backend's own order table, not the screen, to see what the host actually sent.
        val order = Backend.state().orders.first { it["order_id"] == "1002" }
        assertEquals(listOf("4", "501"), listOf(order["status"], order["courier_id"]))

        // 二次配送 opens the send dialog with the order's quotes; the scan page answers the module
        call(app, MethodChannelConst.ORDER_AGAIN_DELIVERY, mapOf("order_id" to "1001"))
        Backend.waitUntil { dialog<AggregationSendOrderDialog>(activity, "sendOrder") != null }
        // No separate wait is needed here: call has already let the page start run, so the next
        // line can take it at once.
        call(app, MethodChannelConst.JUMP_SCAN_QR_CODE, null)
        val page = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ScanQrCourierActivity::class.java.name, page.intent.component!!.className)
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK, Intent().putExtra("scan_token", "RFC-502"))
        // This flow passes the raw token string back to the app channel as it is.
        assertEquals("RFC-502", last(app, MethodChannelConst.INVOKE_SCAN_RESULT)!!.arguments)
    }
}
