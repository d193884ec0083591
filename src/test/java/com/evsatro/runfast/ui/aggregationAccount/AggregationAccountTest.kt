/*
 * Opens AggregationAccountActivity the way the Flutter side asks for it, through a method channel
 * call on MyFlutterActivity, and checks its two fragments, one per money type. setUp logs in and
 * appends twelve of today's rows for merchant 1 and money type 1, alternating two change types.
 * The tests then drive the date buttons, the calendar dialog, the type wheel and paging, and read
 * the server's last request to see which parameters were sent. Views are measured and laid out by
 * hand so their RecyclerViews bind rows, and the default Locale is restored after each test
 * because one test changes it.
 */
package com.evsatro.runfast.ui.aggregationAccount

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.runfast.R
import com.evsatro.runfast.testing.Backend
import com.evsatro.runfast.ui.dialog.RangeDateDialog
import com.evsatro.runfast.ui.flutter.MethodChannelConst
import com.evsatro.runfast.ui.flutter.MyFlutterActivity
import com.evsatro.runfast.views.rangedatepicker.CalendarPickerView
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** The aggregation account (J31): two tabs, date range, type filter and load more, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AggregationAccountTest {
    /**
     * Captured when the test instance is built, before any test changes the default, so tearDown
     * can restore it.
     */
    private val locale = Locale.getDefault()
    /**
     * Has no explicit locale and is built before any test changes the default; its pattern is all
     * digits, matching the screen's date labels and the start_date parameter.
     */
    private val day = SimpleDateFormat("yyyy-MM-dd")
    private lateinit var activity: AggregationAccountActivity

    @Before
    fun setUp() {
        Backend.reset()
        Backend.login("13800000001", "123456")
        // twelve of today's rows of the available balance: six top-ups of 1 yuan and six orders of 2 yuan
        val now = System.currentTimeMillis() / 1000
        // Even i is change type 1 with +1.00 and odd i is type 2 with -2.00, each i minutes before
        // now; that makes an expense total of 6 × 2.00 = 12.00 and an income total of 6 × 1.00 =
        // 6.00.
        repeat(12) { i ->
            Backend.state().table("aggregation_logs").add(linkedMapOf(
                "merchant_id" to "1", "money_type" to "1", "change_type" to if (i % 2 == 0) "1" else "2",
                "change_type_text" to if (i % 2 == 0) "充值" else "发单", "trade_no" to "T$i",
                "money" to if (i % 2 == 0) "+1.00" else "-2.00", "color" to "#E53935", "balance" to "$i.00",
                "create_time" to now - i * 60))
        }
    }

    /**
     * Undoes the Locale.UK default set by dateFiltersSendTheirRange, so later tests format dates
     * as before.
     */
    @After
    fun tearDown() = Locale.setDefault(locale)

    /** Opens the screen as the Flutter module asks for it, lays its pages out and waits for both lists. */
    private fun open() {
        // The Flutter activity is built first so that the channel call below has an activity to
        // start the page from.
        val flutter = Robolectric.buildActivity(MyFlutterActivity::class.java).setup().get()
        // Asks for the native page aggregation_account; success and error are ignored, and
        // notImplemented fails the test since the page name must be known.
        MethodChannel.named(MethodChannelConst.CHANNEL_NAME).callFromModule(MethodChannelConst.PUSH_NATIVE_PAGE,
            mapOf("page" to "aggregation_account"), object : MethodChannel.Result {
                override fun success(result: Any?) {}
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                override fun notImplemented() = throw AssertionError("not a page")
            })
        // The intent MyFlutterActivity started is taken from its shadow, so the screen is built
        // with the same extras the app would pass.
        val intent = shadowOf(flutter).nextStartedActivity
        activity = Robolectric.buildActivity(AggregationAccountActivity::class.java, intent).setup().get()
        // Laying out the decor view lets the screen's pages attach both fragments.
        layout(activity.window.decorView)
        // More than one item per list means at least one row besides the load-more footer has
        // loaded.
        Backend.waitUntil { fragments().size == 2 && list(1).adapter!!.itemCount > 1 && list(2).adapter!!.itemCount > 1 }
    }

    private fun layout(view: View, height: Int = 1920) {
        // Both dimensions are EXACTLY, so the list gets exactly this height even when its rows
        // would need more.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, height)
    }

    private fun fragments() = activity.supportFragmentManager.fragments.filterIsInstance<AggregationAccountFragment>()
    /**
     * The two fragments differ only in their moneyType argument: 1 is the available balance and 2
     * the unavailable one.
     */
    private fun fragment(type: Int) = fragments().first { it.requireArguments().getInt("moneyType") == type }
    private fun <T : View> view(type: Int, id: Int) = fragment(type).requireView().findViewById<T>(id)!!
    private fun list(type: Int) = view<RecyclerView>(type, R.id.recycler_view)
    private fun text(type: Int, id: Int) = view<TextView>(type, id).text.toString()

    /** Rows shown (the load-more footer left out) and their titles. */
    private fun rows(type: Int): List<String> {
        val rv = list(type)
        layout(rv)
        // The last adapter item is the load-more footer and is left out; each position is scrolled
        // to and laid out again so its view holder exists even beyond the first screen.
        return (0 until rv.adapter!!.itemCount - 1).map {
            rv.scrollToPosition(it)
            layout(rv)
            rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_title)!!.text.toString()
        }
    }

    /** Scrolls the list up to its end, as a finger does, so that its load-more listener asks for the next page. */
    private fun scrollToEnd(type: Int) {
        val rv = list(type)
        // At 600 px tall, ten rows overflow the list, so there is room to scroll.
        layout(rv, 600)
        // The three calls take the list through a started scroll, a jump past its end and a stop,
        // as a fling by a finger would.
        rv.smoothScrollBy(0, 1)
        rv.scrollBy(0, 100_000)
        rv.stopScroll()
    }

    /** Turns the type picker's wheel to the index and confirms. */
    private fun pickType(index: Int) {
        // The type picker opens from the first fragment's type row.
        view<View>(1, R.id.ll_type).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val wheel = find(dialog.window!!.decorView) { it is NumberPicker } as NumberPicker
        // setValueInternal is private in NumberPicker; calling it with notify true fires the
        // value-change listener as turning the wheel does, which setValue does not.
        ReflectionHelpers.callInstanceMethod<Any>(wheel, "setValueInternal",
            ClassParameter.from(Int::class.javaPrimitiveType, index), ClassParameter.from(Boolean::class.javaPrimitiveType, true))
        dialog.findViewById<View>(R.id.tv_confirm)!!.performClick()
    }

    /**
     * Depth-first search that returns the first view, the root included, that matches.
     */
    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }

    @Test
    fun twoTabsByDateAndTypeAndLoadMore() {
        open()
        val today = day.format(Date())
        assertEquals("$today 至 $today", text(1, R.id.tv_date))
        // The setUp rows give 12.00 spent and 6.00 received.
        assertEquals("支出：￥12.00 收入：￥6.00", text(1, R.id.tv_total))
        // The first page holds 10 of the 12 rows.
        assertEquals(10, rows(1).size)
        scrollToEnd(1)
        // The second page adds the last 2 rows: 12 rows plus the footer make 13.
        Backend.waitUntil { list(1).adapter!!.itemCount == 13 }
        // the next page is empty: paging ends and asks no more
        scrollToEnd(1)
        // Scrolling again asks for page 3, which comes back empty.
        Backend.waitUntil { Backend.server().lastRequest.param("page") == "3" }
        scrollToEnd(1)
        Backend.waitUntil { true }
        // After that empty page a further scroll sends nothing, so the last request still names
        // page 3.
        assertEquals("3", Backend.server().lastRequest.param("page"))

        // Wheel index 2 is the second change type; its 6 rows plus the footer make 7 items.
        pickType(2)
        Backend.waitUntil { text(1, R.id.tv_type) == "发单" && list(1).adapter!!.itemCount == 7 }
        assertEquals(List(6) { "发单" }, rows(1))
        // With only the second change type shown, income falls to 0.00 while expense stays 12.00.
        assertEquals("支出：￥12.00 收入：￥0.00", text(1, R.id.tv_total))

        // the unavailable balance: no date filter, the seed's 白跑费 row
        assertEquals(View.GONE, view<View>(2, R.id.ll_top).visibility)
        // The unavailable balance shows only the row seeded on the server, not the twelve added in
        // setUp.
        assertEquals(listOf("白跑费"), rows(2))
    }

    @Test
    fun dateFiltersSendTheirRange() {
        // weeks start on Monday here; "this week" still runs from its Sunday up to today
        Locale.setDefault(Locale.UK)
        open()
        // Calendar numbers Sunday as 1 in every locale, so adding SUNDAY minus today's weekday
        // gives the Sunday on or before today; on a Wednesday (4) that adds 1 - 4 = -3 days.
        val sunday = day.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - get(Calendar.DAY_OF_WEEK)) }.time)
        val today = day.format(Date())
        view<View>(1, R.id.tv_week).performClick()
        // The week button sends a new request starting on that Sunday.
        Backend.waitUntil { Backend.server().lastRequest.param("start_date") == sunday }
        assertEquals("$sunday 至 $today", text(1, R.id.tv_date))

        view<View>(1, R.id.tv_month).performClick()
        // The first 8 characters of yyyy-MM-dd are the year, month and dash, so appending 01 gives
        // the 1st of this month.
        val first = today.substring(0, 8) + "01"
        Backend.waitUntil { Backend.server().lastRequest.param("start_date") == first }
        assertEquals("$first 至 $today", text(1, R.id.tv_date))

        // a range picked in the calendar: nothing picked is refused, then the 1st to today
        view<View>(1, R.id.tv_filter).performClick()
        Backend.waitUntil { true }
        // single() fails when the filter opened no range dialog, or more than one.
        val dialog = fragment(1).childFragmentManager.fragments.filterIsInstance<RangeDateDialog>().single()
        // Confirming with no range picked shows a toast and keeps the dialog open.
        dialog.requireView().findViewById<View>(R.id.tv_confirm)!!.performClick()
        assertEquals("请选择日期", ShadowToast.getTextOfLatestToast())
        val picker = dialog.requireView().findViewById<CalendarPickerView>(R.id.picker)!!
        layout(picker)
        // The picker's last item is taken as the month to pick in; it must be laid out so its view
        // holder exists.
        val month = picker.findViewHolderForAdapterPosition(picker.adapter!!.itemCount - 1)!!.itemView
        // Taps the 1st and then today's day; hasOnClickListeners leaves out texts with the same
        // digits that take no taps.
        for (d in listOf("1", Calendar.getInstance().get(Calendar.DAY_OF_MONTH).toString())) {
            find(month) { it is TextView && it.text.toString() == d && it.hasOnClickListeners() }!!.performClick()
        }
        dialog.requireView().findViewById<View>(R.id.tv_confirm)!!.performClick()
        Backend.waitUntil { text(1, R.id.tv_date) == "$first 至 $today" }
        // A valid range closes the dialog once it has applied the dates.
        assertFalse(dialog.isAdded)
    }

    @Test
    fun aLateLoadMoreReplyDoesNotOverwriteANewFilter() {
        open()
        // Idles the looper once more so nothing from opening the screen is still queued.
        Backend.waitUntil { true }
        // the next page is asked for; its reply waits on the main thread while the type changes
        scrollToEnd(1)
        // Spins until the page-2 reply has been posted to the main looper but not yet run, so the
        // type change below goes ahead of it.
        while (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(5)
        pickType(1)
        // Six type-1 rows plus the footer make 7 items once the filtered reload lands.
        Backend.waitUntil { text(1, R.id.tv_type) == "充值" && list(1).adapter!!.itemCount == 7 }
        // Lets the queued page-2 reply run now, after the filter change.
        Backend.waitUntil { true }
        assertEquals(List(6) { "充值" }, rows(1))
        // The filter's reload asked for page 1, and the rows checked above stay those of the new
        // filter after the late reply has run.
        assertEquals("1", Backend.server().lastRequest.param("page"))
    }
}
