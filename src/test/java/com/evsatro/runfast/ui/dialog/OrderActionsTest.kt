/*
 * Drives MainActivity's home order rows under Robolectric against the test Backend. It opens each
 * row's order log, print and send-failure dialogs and checks both the shown texts and the
 * Backend's stored orders and print jobs. Every test starts from a reset Backend with a logged-in
 * account, and launch builds the activity, waits for two listed orders, then selects a tab. Rows
 * are found by their texts and dialogs by tag through the rider Views helpers. One test goes
 * through the Flutter host's channel instead of a row and checks that the call is answered exactly
 * once with null.
 */
package com.evsatro.runfast.ui.dialog

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.runfast.R
import com.evsatro.runfast.testing.Backend
import com.evsatro.runfast.ui.flutter.MethodChannelConst
import com.evsatro.runfast.ui.flutter.MyFlutterActivity
import com.evsatro.runfast.ui.main.MainActivity
import com.evsatro.runfast.ui.rider.Views
import com.evsatro.runfast.ui.rider.Views.click
import com.evsatro.runfast.ui.rider.Views.row
import com.evsatro.runfast.ui.rider.Views.texts
import com.evsatro.runfast.ui.rider.Views.waitDialog
import com.google.android.material.tabs.TabLayout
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

/** The home rows' order actions: the order log with cancel / finish / call (J20), print (J21), send-fail reasons (J19). */
@RunWith(RobolectricTestRunner::class)
class OrderActionsTest {

    /**
     * Set only by launch, so the Flutter test, which never calls launch, must not use orders() or
     * action().
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Reset comes before login so each test starts from the same data. Edits a test makes to
        // an order (store_id, send_fail_reasons) therefore fall after setUp and before launch, so
        // the first load already sees them.
        Backend.reset()
        Backend.login("13800000001", "123456")
    }

    private fun launch(tab: Int) {
        // Waits for the default tab's two rows before switching. Otherwise the tab select could
        // race the first load.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Backend.waitUntil { orders().adapter!!.itemCount == 2 }
        activity.findViewById<TabLayout>(R.id.tab_layout)!!.getTabAt(tab)!!.select()
        // Both the tab position and a non-empty list are required, because the adapter holds the
        // new tab's rows only after they load. A tab with no orders can never meet this wait.
        Backend.waitUntil { (activity.findViewById<TabLayout>(R.id.tab_layout)!!).selectedTabPosition == tab && orders().adapter!!.itemCount > 0 }
    }

    private fun orders() = activity.findViewById<RecyclerView>(R.id.rv_orders)!!
    /**
     * Returns the live map from the Backend state, so assignments change what the Backend serves.
     * first throws if no order has the id.
     */
    private fun order(id: String) = Backend.state().orders.first { it["order_id"] == id }
    /**
     * Clicks the view with that id inside the first laid-out row whose texts contain the customer
     * text.
     */
    private fun action(customer: String, id: Int) = click(row(orders(), customer).findViewById(id)!!)
    /**
     * Views.rows is run on the log list only for its effect before texts reads it; also discards
     * its result.
     */
    private fun logTexts(v: View) = texts(v.findViewById<RecyclerView>(R.id.recycler_view)!!.also { Views.rows(it) })

    @Test
    fun orderLogShowsTheOrdersRecordsCancelsFinishesAndCalls() {
        // both orders in delivery at the shown store: one by a team's courier, one self-delivered
        order("1006")["store_id"] = "11"
        launch(3)
        // the self-delivered order: its own log, and "完成配送"
        action("冯先生", R.id.tv_order_log)
        // The variable is reused for each log opened below.
        var log = waitDialog(activity, "OrderLogDialog")
        Backend.waitUntil { logTexts(log).contains("[商家自配送]") }
        assertEquals("完成配送", log.findViewById<TextView>(R.id.tv_cancel)!!.text)
        click(log.findViewById(R.id.btn_close)!!)

        // the next order's log never shows the previous order's records, not even while its own are on the way
        synchronized(Backend.state()) {
            action("郑女士", R.id.tv_order_log)
            log = waitDialog(activity, "OrderLogDialog")
            assertFalse(logTexts(log).contains("[商家自配送]"))
        }
        Backend.waitUntil { logTexts(log).isNotEmpty() }
        assertEquals("蜀道跑腿（单号：SN1006）", logTexts(log)[0])
        // the delivery's status and the fee the order was sent for, as its detail shows it
        assertTrue(logTexts(log)[1].startsWith("配送中") && logTexts(log)[1].endsWith("配送费：66.00元"))
        // The assertion compares lists, so the order of the courier records matters as well as
        // their presence; every other row is dropped by the filter.
        assertEquals(listOf("骑手已取件", "骑手已接单", "已发单"), logTexts(log).filter { it.startsWith("骑手") || it == "已发单" })
        click(log.findViewById(R.id.ll_call)!!)
        // The call action starts an intent whose data is a tel: URI of the courier's number.
        assertEquals("tel:13900000011", shadowOf(activity).nextStartedActivity.data.toString())

        // cancel: the courier has it, so the server asks (219); declining keeps the order
        click(log.findViewById(R.id.ll_cancel)!!)
        // The first positive confirms the cancel. The server's 219 reply then shows a second
        // SimpleDialog, and waiting for its positive text to read 确定撤单 tells it apart from the
        // first.
        click(waitDialog(activity, "SimpleDialog").findViewById(R.id.tv_positive)!!)
        Backend.waitUntil { Views.dialog(activity, "SimpleDialog")?.view?.findViewById<TextView>(R.id.tv_positive)?.text == "确定撤单" }
        // Declining the second dialog leaves the order at status 5.
        click(Views.dialog(activity, "SimpleDialog")!!.requireView().findViewById(R.id.tv_negative)!!)
        assertEquals("5", order("1006")["status"])
        click(log.findViewById(R.id.ll_cancel)!!)
        click(waitDialog(activity, "SimpleDialog").findViewById(R.id.tv_positive)!!)
        Backend.waitUntil { Views.dialog(activity, "SimpleDialog")?.view?.findViewById<TextView>(R.id.tv_positive)?.text == "确定撤单" }
        click(Views.dialog(activity, "SimpleDialog")!!.requireView().findViewById(R.id.tv_positive)!!)
        // Accepting closes the log and removes the row from this tab, so the count goes from 2 to
        // 1.
        Backend.waitUntil { Views.dialog(activity, "OrderLogDialog") == null && orders().adapter!!.itemCount == 1 }
        assertEquals("7", order("1006")["status"])
        // The courier is cleared to an empty string, not removed from the map.
        assertEquals("", order("1006")["courier_id"])

        // finish the self delivery
        action("冯先生", R.id.tv_order_log)
        log = waitDialog(activity, "OrderLogDialog")
        Backend.waitUntil { logTexts(log).contains("[商家自配送]") }
        // On the self-delivered order ll_cancel is the finish action; its label read 完成配送 earlier.
        click(log.findViewById(R.id.ll_cancel)!!)
        click(waitDialog(activity, "SimpleDialog").findViewById(R.id.tv_positive)!!)
        // Finishing drops the last row from tab 3, taking the count from 1 to 0.
        Backend.waitUntil { Views.dialog(activity, "OrderLogDialog") == null && orders().adapter!!.itemCount == 0 }
        assertEquals("6", order("1007")["status"])
    }

    @Test
    fun flutterModuleOpensTheOrderLog() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MyFlutterActivity::class.java).putExtra("module", "userCenter")
        val host = Robolectric.buildActivity(MyFlutterActivity::class.java, intent).setup().get()
        // Each callback appends here. The later check for exactly one null proves success(null)
        // ran once and neither error nor notImplemented did.
        val answers = ArrayList<Any?>()
        // Sends JUMP_ORDER_PROCESS as the module would, with the order id, courier phone and
        // status as string values.
        MethodChannel.named(MethodChannelConst.CHANNEL_NAME).callFromModule(MethodChannelConst.JUMP_ORDER_PROCESS,
            mapOf("order_id" to "1005", "courier_tel" to "13900000011", "status" to "4"), object : MethodChannel.Result {
                override fun success(result: Any?) { answers.add(result) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers.add(errorCode) }
                override fun notImplemented() { answers.add("notImplemented") }
            })
        // The log opens over the Flutter host, not MainActivity.
        val log = waitDialog(host, "OrderLogDialog")
        Backend.waitUntil { logTexts(log).contains("骑手已接单") }
        assertEquals(listOf<Any?>(null), answers)
        assertEquals("蜀道跑腿（单号：SN1005）", logTexts(log)[0])
    }

    @Test
    fun printAddsTheOrderToTheChosenPrintersQueue() {
        // Tab 0 lists the orders that have not been sent yet.
        launch(0)
        action("赵女士", R.id.tv_print)
        val printer = waitDialog(activity, "PrinterDialog")
        click(printer.findViewById(R.id.btn_confirm)!!)
        // Confirming with no printer box checked only shows this toast.
        assertEquals("请选择打印机类型", ShadowToast.getTextOfLatestToast())
        click(printer.findViewById(R.id.cb_printer1)!!)
        click(printer.findViewById(R.id.cb_printer2)!!)
        click(printer.findViewById(R.id.btn_confirm)!!)
        Backend.waitUntil { ShadowToast.getTextOfLatestToast() == "加入队列成功" }
        // One print job is stored per checked box, with printer 1 and 2 matching cb_printer1 and
        // cb_printer2, in that order.
        assertEquals(listOf("1", "2"), Backend.state().table("print_jobs").filter { it["order_id"] == "1001" }.map { it["printer"] })
    }

    @Test
    fun aFailedSendShowsItsReasonsOnTheRow() {
        // The reasons are a list of maps with the delivery name and message that the dialog shows
        // per row.
        order("1002")["send_fail_reasons"] = listOf(mapOf("delivery_name" to "蜀道跑腿", "fail_msg" to "收货地址超出配送范围"))
        // The time is in seconds, as a string.
        order("1002")["send_fail_time"] = "1700000000"
        launch(0)
        // A row whose order has no reasons hides the reason link.
        assertEquals(View.GONE, row(orders(), "赵女士").findViewById<View>(R.id.tv_fail_reason)!!.visibility)
        action("钱先生", R.id.tv_fail_reason)
        val reasons = waitDialog(activity, "SendFailReasonDialog")
        Views.rows(reasons.findViewById(R.id.recycler_view)!!)
        // Multiplies the stored seconds by 1000 and formats the result in the runner's default
        // time zone, so the expected text matches whatever zone the dialog formats in.
        val sent = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(java.util.Date(1_700_000_000_000))
        // The list holds the visible texts in view order: title, close mark, send time, then each
        // reason's delivery name and message.
        assertEquals(listOf("发单失败原因", "✕", "发往配送时间：$sent", "蜀道跑腿", "收货地址超出配送范围"), texts(reasons))
    }
}
