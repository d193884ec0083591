/*
 * Checks batch sending from MainActivity: both seeded waiting orders are selected, the send dialog
 * tagged sendOrder is opened, the send is pressed, and a SendStateDialog inside it reports the
 * counts. View lookups, clicks, row searches and dialog waits come from the Views helpers, and
 * setUp resets the server and logs in before any activity is built. The tests change server state
 * before or after the dialog opens (the reserve fund balance, an order's status, the delivery
 * list) so that sending succeeds, fails order by order, or cannot start.
 */
package com.evsatro.runfast.ui.dialog

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.runfast.R
import com.evsatro.runfast.testing.Backend
import com.evsatro.runfast.ui.flutter.MyFlutterActivity
import com.evsatro.runfast.ui.main.MainActivity
import com.evsatro.runfast.ui.rider.Views
import com.evsatro.runfast.ui.rider.Views.click
import com.evsatro.runfast.ui.rider.Views.row
import com.evsatro.runfast.ui.rider.Views.texts
import com.evsatro.runfast.ui.rider.Views.waitDialog
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Batch send from the home (J10, J19): the selected orders quoted together, sent, and each order's result. */
@RunWith(RobolectricTestRunner::class)
class BatchSendTest {

    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        Backend.reset()
        Backend.login("13800000001", "123456")
    }

    private fun orders() = activity.findViewById<RecyclerView>(R.id.rv_orders)!!
    private fun order(id: String) = Backend.state().orders.first { it["order_id"] == id }
    private fun tabs() = activity.findViewById<TabLayout>(R.id.tab_layout)!!

    /** Selects both waiting orders and opens the send dialog for them. */
    private fun batchSend(): View {
        // Built here rather than in setUp so a test can change server state before the first load.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Backend.waitUntil { orders().adapter!!.itemCount == 2 }
        click(activity.findViewById(R.id.tv_batch)!!)
        click(activity.findViewById(R.id.tv_select_all)!!)
        click(activity.findViewById(R.id.btn_batch_send)!!)
        // Returns the root view of the sendOrder dialog once it is shown.
        return waitDialog(activity, "sendOrder")
    }

    /** The batch result dialog's three lines, once shown. */
    private fun result(): List<String> {
        Backend.waitUntil { stateDialog() != null }
        // dropLast(1) leaves out the last text of the dialog, which is not part of the three
        // result lines.
        return texts(stateDialog()!!.requireView()).dropLast(1)
    }

    /**
     * The result dialog is a child of the sendOrder dialog; the view check skips an instance whose
     * view is not yet created.
     */
    private fun stateDialog() = Views.dialog(activity, "sendOrder")?.childFragmentManager?.fragments
        ?.filterIsInstance<SendStateDialog>()?.firstOrNull { it.view != null }

    @Test
    fun twoOrdersSentTogetherShowTheirResult() {
        val send = batchSend()
        assertEquals(View.VISIBLE, send.findViewById<View>(R.id.tv_batch_title)!!.visibility)
        // The send button becomes visible only after the quote for the selected orders has loaded.
        Backend.waitUntil { send.findViewById<View>(R.id.tv_send_order)!!.visibility == View.VISIBLE }
        click(send.findViewById(R.id.tv_send_order)!!)
        assertEquals(listOf("批量发送：2", "发送成功：2", "发送失败：0"), result())
        click(stateDialog()!!.requireView().findViewById(R.id.bt_ok)!!)
        // After OK the send dialog closes and the second tab shows 3 orders: the 2 just sent and
        // the 1 seeded there.
        Backend.waitUntil { Views.dialog(activity, "sendOrder") == null && tabs().selectedTabPosition == 1 && orders().adapter!!.itemCount == 3 }
        // both through the aggregation platform, paid from the reserve fund
        assertEquals(listOf("2", "201", "2", "201"), listOf("1001", "1002").flatMap { listOf(order(it)["status"], order(it)["delivery"]) })
        // Counts the reserve fund log rows whose note names the aggregation platform: one per
        // order sent.
        assertEquals(2, Backend.state().table("fund_logs").count { it["backups"].toString().contains("顺丰同城") })
    }

    @Test
    fun eachOrderIsSentOrFailsOnItsOwn() {
        // meanwhile 1002 went out another way, and the reserve fund pays for no order
        Backend.state().funds.first { it["merchant_id"] == "1" }["balance"] = "0"
        val send = batchSend()
        // 1002 is changed only after the dialog has quoted it, so its send fails on the server and
        // not in the quote.
        order("1002")["status"] = "2"
        order("1002")["status_desc"] = "待接单"
        Backend.waitUntil { send.findViewById<View>(R.id.tv_send_order)!!.visibility == View.VISIBLE }
        click(send.findViewById(R.id.tv_send_order)!!)
        // Both orders fail: 1001 for the empty reserve fund, 1002 because it is no longer waiting.
        assertEquals(listOf("批量发送：2", "发送成功：0", "发送失败：2"), result())
        click(stateDialog()!!.requireView().findViewById(R.id.bt_ok)!!)
        // the order still waiting shows why it failed
        tabs().getTabAt(0)!!.select()
        // Only 1001 is still waiting after the failed send.
        Backend.waitUntil { Views.dialog(activity, "sendOrder") == null && tabs().selectedTabPosition == 0 && orders().adapter!!.itemCount == 1 }
        click(row(orders(), "赵女士").findViewById(R.id.tv_fail_reason)!!)
        // The reason dialog's last text is the server's message for the empty reserve fund.
        assertEquals("储备金余额不足，请充值后重新发配送", texts(waitDialog(activity, "SendFailReasonDialog")).last())
        // The failed send left 1001 in its original status 1.
        assertEquals("1", order("1001")["status"])
    }

    @Test
    fun withNoDeliveryTheMerchantIsSentToTheUserCentre() {
        // With no delivery platforms, the send dialog shows the authorisation row instead of a
        // quote.
        Backend.state().table("deliveries").clear()
        val send = batchSend()
        Backend.waitUntil { send.findViewById<View>(R.id.ll_delivery_auth)!!.visibility == View.VISIBLE }
        click(send.findViewById(R.id.ll_delivery_auth)!!)
        // Tapping the row starts MyFlutterActivity on the userCenter module.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MyFlutterActivity::class.java.name, started.component!!.className)
        assertEquals("userCenter", started.getStringExtra("module"))
        // The send dialog is dismissed once the user centre is started.
        assertEquals(null, Views.dialog(activity, "sendOrder"))
    }
}
