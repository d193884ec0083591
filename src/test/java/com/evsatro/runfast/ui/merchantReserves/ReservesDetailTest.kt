/*
 * Opens the reserve-fund log from the recharge screen's detail entry and checks its rows, type
 * filter and paging against the Backend fake's fund_logs table. open clicks ll_reserves_detail and
 * builds ReservesDetailActivity from the intent that click started. titles reads tv_title from
 * each laid-out row, dropping the footer. pick opens ReservesTypeDialog, chooses a type row,
 * confirms and waits until the dialog is gone. addLogs adds rows so paging spans more than one
 * page.
 */
package com.evsatro.runfast.ui.merchantReserves

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.runfast.R
import com.evsatro.runfast.testing.Backend
import com.evsatro.runfast.ui.merchantReserves.FundTesting.dialog
import com.evsatro.runfast.ui.merchantReserves.FundTesting.next
import com.evsatro.runfast.ui.merchantReserves.FundTesting.rows
import com.evsatro.runfast.ui.merchantReserves.FundTesting.scrollToEnd
import com.evsatro.runfast.ui.merchantReserves.FundTesting.text
import com.evsatro.runfast.ui.merchantReserves.FundTesting.texts
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J29 the reserve-fund log: by type (ReservesTypeDialog), paged, a new filter never mixed with a late page. */
@RunWith(RobolectricTestRunner::class)
class ReservesDetailTest {

    /**
     * Set by open; every test calls open before reading it.
     */
    private lateinit var a: ReservesDetailActivity

    @Before
    fun setUp() {
        Backend.reset()
        Backend.login("13800000001", "123456")
    }

    private fun open() {
        val recharge = Robolectric.buildActivity(ReservesRechargeActivity::class.java).setup().get()
        recharge.findViewById<View>(R.id.ll_reserves_detail)!!.performClick()
        // The detail screen is built from the intent the recharge screen started, so it gets
        // whatever extras that click passed.
        a = Robolectric.buildActivity(ReservesDetailActivity::class.java, next(recharge)).setup().get()
    }

    private fun list() = a.findViewById<RecyclerView>(R.id.recycler_view)!!

    /** The rows shown (the footer row has no title). */
    private fun titles() = rows(list()).mapNotNull { it.findViewById<TextView>(R.id.tv_title)?.text?.toString() }

    private fun pick(typeRow: Int) {
        a.findViewById<View>(R.id.ll_type)!!.performClick()
        // Waits for the dialog's view, not only the fragment, because the rows are clicked inside
        // that view.
        Backend.waitUntil { dialog(a, "ReservesTypeDialog")?.view != null }
        val view = dialog(a, "ReservesTypeDialog")!!.requireView()
        view.findViewById<View>(typeRow)!!.performClick()
        view.findViewById<View>(R.id.tv_confirm)!!.performClick()
        // The dialog is gone only after the confirm has been handled.
        Backend.waitUntil { dialog(a, "ReservesTypeDialog") == null }
    }

    /** Adds n reserve-fund log rows of type 6, older than the seed's. */
    private fun addLogs(n: Int) {
        // create_time is in seconds, 600000 s (about 6.9 days) before now minus i. Each added row
        // is older than the last, and trade_no X0, X1, ... stays unique.
        repeat(n) { i ->
            Backend.state().table("fund_logs").add(hashMapOf("merchant_id" to "1", "trade_no" to "X$i", "type" to "6",
                "type_desc" to "在线充值储备金", "money" to 1.0, "balance" to "1.00", "backups" to "充值$i",
                "create_time" to System.currentTimeMillis() / 1000 - 600000 - i))
        }
    }

    @Test
    fun logListsByType() {
        open()
        assertEquals("储备金明细", text(a, R.id.tv_title))
        // The seed holds four log rows for this merchant.
        Backend.waitUntil { titles().size == 4 }
        assertEquals(listOf("白跑费扣减储备金", "小费扣减储备金", "发单扣减储备金", "在线充值储备金"), titles())
        val row = rows(list())[2]
        // The third row's first four texts are its title, amount, note and remaining balance.
        assertEquals(listOf("发单扣减储备金", "-12.50", "订单1001配送费", "余额 ￥137.50"), texts(row).take(4))

        pick(R.id.ll_type4)
        // The chosen type's name is shown in the filter bar.
        assertEquals("发单扣减储备金", text(a, R.id.tv_type))
        Backend.waitUntil { titles() == listOf("发单扣减储备金") }
        pick(R.id.ll_type_other)
        Backend.waitUntil { titles() == listOf("白跑费扣减储备金") }
        pick(R.id.ll_type1)
        // A type with no rows shows the empty view and hides the list.
        Backend.waitUntil { a.findViewById<View>(R.id.ll_no_log)!!.visibility == View.VISIBLE }
        assertEquals(View.GONE, list().visibility)
    }

    @Test
    fun logPagesUntilTheEnd() {
        // 21 added rows plus the four seed rows make 25: two full pages of 10 and a last page of
        // 5.
        addLogs(21)
        open()
        Backend.waitUntil { titles().size == 10 }
        scrollToEnd(list())
        Backend.waitUntil { titles().size == 20 }
        scrollToEnd(list())
        Backend.waitUntil { titles().size == 25 }
        scrollToEnd(list())
        // The footer row's text tells that all pages are loaded.
        Backend.waitUntil { rows(list()).last().let { texts(it).contains("没有更多了") } }
        // A scroll past the end must send no new request, so the last request seen is compared
        // before and after.
        val asked = Backend.server().lastRequest
        scrollToEnd(list())
        Backend.waitUntil { true }
        assertEquals(asked, Backend.server().lastRequest)
        assertEquals(25, titles().size)
    }

    @Test
    fun aLatePageDoesNotMixIntoANewFilter() {
        addLogs(21)
        open()
        Backend.waitUntil { titles().size == 10 }
        // the next page is asked while the server is busy; a filter is chosen before it is answered
        synchronized(Backend.state()) {
            scrollToEnd(list())
            pick(R.id.ll_type4)
        }
        Backend.waitUntil { titles() == listOf("发单扣减储备金") }
        // Real time for the late page's answer to arrive; the check below shows it was dropped
        // instead of being appended to the filtered list.
        Thread.sleep(300)
        Backend.waitUntil { true }
        assertEquals(listOf("发单扣减储备金"), titles())
    }
}
