/*
 * Drives the order-count package screen under Robolectric against Backend, which is reset and
 * logged in before each test. open() builds the screen and waits for its three packages. Tests
 * then buy a package, read the rules dialog, check the free period or open the count log. The pay
 * screen is built from the intent the package screen started, and payment is judged by the single
 * pay_logs row that Backend records.
 */
package com.evsatro.runfast.ui.orderCount

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.runfast.R
import com.evsatro.runfast.testing.Backend
import com.evsatro.runfast.ui.merchantReserves.FundTesting.clickExpectingToast
import com.evsatro.runfast.ui.merchantReserves.FundTesting.clickRow
import com.evsatro.runfast.ui.merchantReserves.FundTesting.dialog
import com.evsatro.runfast.ui.merchantReserves.FundTesting.next
import com.evsatro.runfast.ui.merchantReserves.FundTesting.rows
import com.evsatro.runfast.ui.merchantReserves.FundTesting.text
import com.evsatro.runfast.ui.merchantReserves.FundTesting.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J30 order-count packages: buy one (unpaid), the rules, the free period, the log by type. */
@RunWith(RobolectricTestRunner::class)
class CountRechargeTest {

    /**
     * Set by open(), which every test calls before packages() or v().
     */
    private lateinit var a: CountRechargeActivity

    @Before
    fun setUp() {
        Backend.reset()
        Backend.login("13800000001", "123456")
    }

    private fun open() {
        a = Robolectric.buildActivity(CountRechargeActivity::class.java).setup().get()
        Backend.waitUntil { packages().adapter!!.itemCount == 3 }
    }

    private fun packages() = a.findViewById<RecyclerView>(R.id.recycler_view)!!
    private fun v(id: Int) = a.findViewById<View>(id)!!

    @Test
    fun buyingAPackageIsToldUnpaid() {
        open()
        assertEquals("20", text(a, R.id.tv_package_balance))
        assertEquals("立即购买", text(a, R.id.btn_recharge))
        // The package row "1000" carries price 80.00 and id 3, and both ride on the pay intent as
        // strings.
        clickRow(packages(), "1000", R.id.cv_content)
        v(R.id.btn_recharge).performClick()
        val intent = next(a)
        assertEquals(CountPayOnlineActivity::class.java.name, intent.component!!.className)
        assertEquals("80.00" to "3", intent.getStringExtra("money") to intent.getStringExtra("package_id"))
        val pay = Robolectric.buildActivity(CountPayOnlineActivity::class.java, intent).setup().get()
        assertEquals("购买订单条数", text(pay, R.id.tv_title))
        Backend.waitUntil { shadowOf(pay.findViewById<WebView>(R.id.web_view)!!).lastLoadedUrl != null }
        // Checking before the log is paid gives the unpaid toast, and the log keeps status -1.
        clickExpectingToast(pay.findViewById(R.id.btn_check)!!, "尚未支付，请完成支付")
        val log = Backend.state().table("pay_logs").single()
        assertEquals(listOf("3", "80.00", "-1"), listOf(log["package_id"], log["money"], log["status"]))
    }

    @Test
    fun rulesDialogCloses() {
        open()
        v(R.id.btn_info).performClick()
        Backend.waitUntil { dialog(a, "SimpleDialog") != null }
        val view = dialog(a, "SimpleDialog")!!.requireView()
        assertEquals("发单条数仅适用于发往三方配送", view.findViewById<TextView>(R.id.tv_message)!!.text.toString())
        view.findViewById<View>(R.id.tv_positive)!!.performClick()
        // The dialog fragment is gone once its positive button is tapped, not merely hidden.
        Backend.waitUntil { dialog(a, "SimpleDialog") == null }
    }

    @Test
    fun freePeriodFromTheReloadedMerchantBlocksBuying() {
        // The free period ends one day (86400 seconds) from now, in epoch seconds. It is set
        // before open() so the merchant the screen loads already carries it.
        Backend.state().merchants[0]["order_free_time"] = System.currentTimeMillis() / 1000 + 86400
        open()
        Backend.waitUntil { text(a, R.id.btn_recharge).startsWith("限时免费活动至") }
        // During the free period the buy options are hidden and the button text names the period's
        // end.
        assertEquals(View.GONE, v(R.id.ll_buy_options).visibility)
        v(R.id.btn_recharge).performClick()
        // Lets any work the click scheduled run before checking that nothing was started.
        Backend.waitUntil { true }
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun countLogListsByType() {
        open()
        v(R.id.ll_count_detail).performClick()
        val log = Robolectric.buildActivity(CountDetailActivity::class.java, next(a)).setup().get()
        val list = log.findViewById<RecyclerView>(R.id.recycler_view)!!
        // Rows without a title view are skipped rather than failing the comparison.
        fun titles() = rows(list).mapNotNull { it.findViewById<TextView>(R.id.tv_title)?.text?.toString() }
        Backend.waitUntil { titles() == listOf("发单扣减", "购买") }
        log.findViewById<View>(R.id.ll_type)!!.performClick()
        Backend.waitUntil { dialog(log, "CountTypeDialog")?.view != null }
        val view = dialog(log, "CountTypeDialog")!!.requireView()
        // Picking the first type and confirming filters the log to that type only, leaving the
        // single purchase entry.
        view.findViewById<View>(R.id.ll_type1)!!.performClick()
        view.findViewById<View>(R.id.tv_confirm)!!.performClick()
        Backend.waitUntil { titles() == listOf("购买") }
        assertEquals("购买订单条数", text(log, R.id.tv_type))
        // The remaining entry shows both the amount added and the count left after it.
        assertTrue(texts(rows(list).first()).containsAll(listOf("+100", "剩余 120 条")))
    }
}
