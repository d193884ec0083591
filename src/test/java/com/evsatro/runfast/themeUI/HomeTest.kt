/*
 * Drives MainActivity's home screen under Robolectric against BackendServer, whose seeded orders
 * each test edits before or while the screen runs. setUp resets the server and logs in, so the
 * session token exists before MainActivity is built. launch then builds the activity and blocks
 * until the first tab and the order list both reflect the two seeded waiting orders. The helpers
 * read view trees as lists of texts, lay RecyclerViews out by hand so their rows exist, click rows
 * by text, and look up dialog fragments by tag. Edits to Backend.state() show on screen once a
 * posted event or a click makes the app reload.
 */
package com.evsatro.runfast.themeUI

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.runfast.R
import com.evsatro.runfast.testing.Backend
import com.evsatro.runfast.ui.main.MainActivity
import com.evsatro.runfast.utils.TimeUtils
import com.evsatro.runfast.views.selectView.view.SingleTagSelectView
import com.google.android.material.tabs.TabLayout
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The home screen (J9-J11) as MainActivity shows it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /**
     * Set by launch, or built directly in selectionStopsAtOneHundredOrders, which must seed orders
     * first and expects a count other than 2.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Reseeds the server, clears session and preferences, and drops the EventBus default
        // instance, so no screen from an earlier test answers this test's posts.
        Backend.reset()
        // The token and merchant that login stores are what MainActivity's first requests carry,
        // so this must run before any activity is built.
        Backend.login("13800000001", "123456")
    }

    private fun launch() {
        // setup() takes the activity through create, start and resume; the order requests it
        // starts finish asynchronously, hence the wait below.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Both the tab label and the adapter must show 2, so a test begins only once the counts
        // and the rows are loaded.
        Backend.waitUntil { tabText(0) == "待发单(2)" && orders().adapter!!.itemCount == 2 }
    }

    private fun tabs() = activity.findViewById<TabLayout>(R.id.tab_layout)!!
    private fun tabText(i: Int) = tabs().getTabAt(i)?.text?.toString()
    private fun orders() = activity.findViewById<RecyclerView>(R.id.rv_orders)!!
    private fun click(id: Int) = activity.findViewById<View>(id)!!.performClick()

    /** Lays the list out and clicks the row whose texts contain text. */
    private fun clickRow(list: RecyclerView, text: String) {
        // The list is measured 1080 px wide and at most 1920 px tall and then laid out, so
        // RecyclerView binds its visible rows as children; only rows that fit are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        // Matching is by substring, so "总单" picks the first row whose text contains it; first
        // throws when no laid-out row matches.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).any { t -> t.contains(text) } }
        row.performClick()
        // A condition that is already true makes waitUntil idle the main looper once, running
        // whatever the click posted.
        Backend.waitUntil { true }
    }

    /**
     * Collects texts depth-first in child order; any TextView subclass counts, and views that are
     * neither a TextView nor a ViewGroup add nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Depth-first search that returns the first RecyclerView found, used to reach the store list
     * inside a dialog's decor view.
     */
    private fun firstList(v: View): RecyclerView? = when (v) {
        is RecyclerView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { firstList(v.getChildAt(it)) }
        else -> null
    }

    /**
     * Looks at top-level fragments and one level of their child fragments; lastOrNull picks the
     * latest match, and isAdded leaves out dialogs no longer attached.
     */
    private fun dialog(activity: FragmentActivity, tag: String): DialogFragment? =
        (activity.supportFragmentManager.fragments + activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments })
            .filterIsInstance<DialogFragment>().lastOrNull { it.tag == tag && it.isAdded }

    @Test
    fun homeShowsTabsWithCountsFiltersAndStores() {
        launch()
        // The six status tabs with the counts of the seeded orders.
        assertEquals(listOf("待发单(2)", "待接单(1)", "待取件(1)", "配送中(1)", "已完成(1)", "已取消(0)"), (0..5).map { tabText(it) })
        assertTrue(texts(orders()).contains("赵女士 13300000001"))
        val tags = activity.findViewById<View>(R.id.tag_select_view)!!.findViewById<RecyclerView>(R.id.rv_tag_single_select)!!
        // Blank texts are dropped; the tag counts may arrive after the order list, hence the wait.
        Backend.waitUntil { texts(tags).filter { it.isNotEmpty() } == listOf("总单 2", "即时单 1", "预约单 1", "自配送 0", "待出餐 1") }
        // the default theme's tags: 12sp (the theme is set before the view model builds them)
        assertEquals(12f, (tags.getChildAt(0) as ViewGroup).findViewById<TextView>(R.id.tv_text)!!.textSize / activity.resources.displayMetrics.scaledDensity)
        // The message dot turns visible from the seeded data after launch.
        Backend.waitUntil { activity.findViewById<View>(R.id.v_msg_dot)!!.visibility == View.VISIBLE }
        // a pushed order shows at once
        Backend.state().orders.add(HashMap(Backend.state().orders[0]).apply { put("order_id", "1010") })
        // The copy of order 0 with id 1010 is seen only after this push event makes the home
        // reload, which raises the waiting count from 2 to 3.
        org.greenrobot.eventbus.EventBus.getDefault().post(com.evsatro.runfast.model.MessageEvent(com.evsatro.runfast.global.EventAction.PUSH_REFRESH_ORDERS))
        Backend.waitUntil { tabText(0) == "待发单(3)" && orders().adapter!!.itemCount == 3 }
        // 预约单 filter: only the appointment order
        clickRow(tags, "预约单")
        // With the appointment filter on, one of the three waiting orders remains.
        Backend.waitUntil { orders().adapter!!.itemCount == 1 }
        assertTrue(texts(orders()).contains("饿了么 #7"))
        // the second store has no appointment order waiting
        click(R.id.tv_store_name)
        // The store picker is the latest Dialog shown; its first RecyclerView holds the store
        // rows.
        clickRow(firstList(ShadowDialog.getLatestDialog().window!!.decorView)!!, "太古里店")
        // The second store has one waiting order, yet the list is empty because the appointment
        // filter chosen before still applies.
        Backend.waitUntil { tabText(0) == "待发单(1)" && orders().adapter!!.itemCount == 0 }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_empty)!!.visibility)
        assertTrue((activity.findViewById<TextView>(R.id.tv_store_name)!!).text.contains("太古里店"))
        // Choosing the total tag lifts the filter, so that store's waiting order appears.
        clickRow(tags, "总单")
        Backend.waitUntil { texts(orders()).contains("李先生 13300000004") }
        // a tab jump posted by the app shows that tab's orders
        org.greenrobot.eventbus.EventBus.getDefault().post(com.evsatro.runfast.model.MessageEvent(com.evsatro.runfast.global.EventAction.UPDATE_TAB_INDEX, 3))
        // UPDATE_TAB_INDEX with 3 selects the fourth tab and loads its orders.
        Backend.waitUntil { tabs().selectedTabPosition == 3 && texts(orders()).contains("郑女士 13300000007") }
    }

    @Test
    fun batchCancelReportsWhatTheServerCancelled() {
        launch()
        // Batch mode, then select all of the two waiting orders.
        click(R.id.tv_batch)
        click(R.id.tv_select_all)
        Backend.waitUntil { (activity.findViewById<TextView>(R.id.tv_selected_count)!!).text == "已选2单" }
        // meanwhile a courier picks up one of them
        Backend.state().orders.first { it["order_id"] == "1002" }["status"] = "5"
        // The server now holds 1002 in status 5 while the screen still lists it as waiting.
        click(R.id.btn_batch_cancel)
        Backend.waitUntil { dialog(activity, "SimpleDialog") != null }
        // Confirms the cancel in the SimpleDialog that the batch button opened.
        dialog(activity, "SimpleDialog")!!.requireView().findViewById<View>(R.id.tv_positive)!!.performClick()
        // The result comes back under the same dialog tag, so the wait reads the message until it
        // shows 2 asked, 1 cancelled and 1 failed.
        Backend.waitUntil { dialog(activity, "SimpleDialog")?.view?.findViewById<TextView>(R.id.tv_message)?.text == "共2单，成功1单，失败1单" }
        // The server moved 1001, the order still waiting, to status 7.
        assertEquals("7", Backend.state().orders.first { it["order_id"] == "1001" }["status"])
        // After the refresh the waiting tab is empty and the cancelled tab counts the one order.
        Backend.waitUntil { tabText(0) == "待发单(0)" && tabText(5) == "已取消(1)" }
    }

    @Test
    fun selectionStopsAtOneHundredOrders() {
        val template = Backend.state().orders.first { it["order_id"] == "1001" }
        // Adds 99 copies of 1001 with ids 5000 to 5098 before the activity is built, so the
        // waiting tab reads 2 + 99 = 101.
        repeat(99) { i -> Backend.state().orders.add(HashMap(template).apply { put("order_id", "${5000 + i}") }) }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Backend.waitUntil { tabText(0) == "待发单(101)" }
        click(R.id.tv_batch)
        click(R.id.tv_select_all)
        // Select all stops at 100 of the 101 orders and shows the limit toast.
        Backend.waitUntil { (activity.findViewById<TextView>(R.id.tv_selected_count)!!).text == "已选100单" }
        assertEquals("最多只能选择100个订单", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bellListsAlertsAndTheirButtonsJump() {
        // order 1002's meal is due within five minutes; order 1006 is overdue
        Backend.state().orders.first { it["order_id"] == "1002" }["pre_times"] = System.currentTimeMillis() / 1000 + 1860
        launch()
        // The bell dot shows once the alerts derived from the orders are loaded.
        Backend.waitUntil { activity.findViewById<View>(R.id.v_bell_dot)!!.visibility == View.VISIBLE }
        click(R.id.fl_bell)
        Backend.waitUntil { dialog(activity, "ExceptionTipDialog") != null }
        val tips = dialog(activity, "ExceptionTipDialog")!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)!!
        // Two alerts are expected: meal soon due for 1002 and overdue for 1006.
        Backend.waitUntil { tips.adapter!!.itemCount == 2 }
        // The overdue tip's button jumps to the fourth tab, where the overdue order's row is
        // awaited.
        clickButton(tips, "您有订单超时未送达，请尽快送达")
        Backend.waitUntil { tabs().selectedTabPosition == 3 && texts(orders()).contains("冯先生 13300000008") }
        // the meal-timeout tip goes to the waiting orders whose meal is not ready
        click(R.id.fl_bell)
        Backend.waitUntil { dialog(activity, "ExceptionTipDialog") != null }
        clickButton(dialog(activity, "ExceptionTipDialog")!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)!!, "您的订单即将出餐超时，请及时处理")
        // The meal tip's button selects the first tab with a filter that leaves one order.
        Backend.waitUntil { tabs().selectedTabPosition == 0 && orders().adapter!!.itemCount == 1 }
        assertTrue(texts(orders()).contains("钱先生 13300000002"))
    }

    @Test
    fun aFilterTagShowsACappedCount() {
        launch()
        val tagView = activity.findViewById<SingleTagSelectView>(R.id.tag_select_view)!!
        // Sets the first tag's number text directly and redraws, without the server, to check that
        // a capped value is shown as given.
        tagView.getDateSourceList()[0].numberText = "99+"
        tagView.notifyDataChangeAll()
        val tags = tagView.findViewById<RecyclerView>(R.id.rv_tag_single_select)!!
        // Laid out by hand so that child 0, the first tag's row, exists.
        tags.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        tags.layout(0, 0, 1080, tags.measuredHeight)
        val num = tags.getChildAt(0).findViewById<TextView>(R.id.tv_num)!!
        // Comparing a pair checks text and visibility together and reports both on failure.
        assertEquals("99+" to View.VISIBLE, num.text.toString() to num.visibility)
    }

    @Test
    fun timesAreLabelledByTheirDay() {
        // Adds 0, 1 or 2 days and then sets the hour to 12, so each timestamp sits at midday of
        // its day; a test run at 23:50 with d = 1 gives tomorrow at 12:50.
        val labels = (0..2).map { d ->
            TimeUtils.getTimeIndex(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, d); set(Calendar.HOUR_OF_DAY, 12) }.timeInMillis)
        }
        assertEquals(listOf("今天", "明天", "后天"), labels)
    }

    /**
     * Like clickRow, but the title must equal one text of the row exactly, and the row's main
     * button is clicked instead of the row.
     */
    private fun clickButton(tips: RecyclerView, title: String) {
        tips.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        tips.layout(0, 0, 1080, tips.measuredHeight)
        (0 until tips.childCount).map { tips.getChildAt(it) }.first { texts(it).contains(title) }
            .findViewById<View>(R.id.tv_main_button)!!.performClick()
        Backend.waitUntil { true }
    }
}
