/*
 * Opens InputSearchAddressActivity the way the Flutter module does, through a SELECT_ADDRESS call
 * on the method channel. It then types queries and reads the result rows. In one test a chosen
 * address inside the team's range goes back through the Flutter activity to the module as a
 * RETURN_ADDRESS call. In the other, an address outside the range only raises a toast and the
 * screen stays open. Each test logs in itself, because the two tests use different accounts.
 */
package com.evsatro.runfast.ui.searchAddress

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.runfast.R
import com.evsatro.runfast.testing.Backend
import com.evsatro.runfast.ui.flutter.MethodChannelConst
import com.evsatro.runfast.ui.flutter.MyFlutterActivity
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The typed address search (J25) as the Flutter module opens it, and its delivery-range check. */
@RunWith(RobolectricTestRunner::class)
class InputSearchAddressActivityTest {

    @Before
    fun setUp() {
        Backend.reset()
    }

    /** The module asks for an address; the search screen it gets, with the shown rows' names. */
    private fun open(): Pair<MyFlutterActivity, InputSearchAddressActivity> {
        val flutter = Robolectric.buildActivity(MyFlutterActivity::class.java).setup().get()
        // The simulated module call makes MyFlutterActivity start the search screen.
        MethodChannel.named(MethodChannelConst.CHANNEL_NAME).callFromModule(MethodChannelConst.SELECT_ADDRESS, null, null)
        // peekNextStartedActivity leaves the intent queued, so that nextStartedActivity can still
        // take it when the result is delivered later.
        val search = Robolectric.buildActivity(InputSearchAddressActivity::class.java, shadowOf(flutter).peekNextStartedActivity()).setup().get()
        return flutter to search
    }

    /**
     * Waits for the confirm button to show, which marks the result as ready. It then lays the list
     * out on an exact 1080x1920 area so that rows exist, and returns each row's name.
     */
    private fun type(activity: Activity, text: String): List<String> {
        activity.findViewById<EditText>(R.id.et_search)!!.setText(text)
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)!!
        Backend.waitUntil { activity.findViewById<View>(R.id.btn_confirm)!!.visibility == View.VISIBLE }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_name)!!.text.toString() }
    }

    @Test
    fun findsAnAddressByTypingAndHandsItToTheModule() {
        Backend.login("13800000001", "123456")
        val (flutter, search) = open()
        assertEquals(listOf("宽窄巷子"), type(search, "宽"))
        // The district query returns four places, and the second of them is picked below.
        assertEquals(listOf("春熙路步行街", "红星路三段1号", "太古里", "总府路火锅店"), type(search, "锦江区"))
        // a second row chosen, then confirmed: it lies in the team's delivery range
        search.findViewById<RecyclerView>(R.id.recycler_view)!!.getChildAt(1).findViewById<View>(R.id.ll_item)!!.performClick()
        search.findViewById<View>(R.id.btn_confirm)!!.performClick()
        Backend.waitUntil { search.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)
        val result = shadowOf(search).resultIntent
        assertEquals("红星路三段1号", result.getStringExtra("name"))
        assertEquals("锦江区红星路三段1号", result.getStringExtra("address"))
        // The tag holds longitude then latitude, "104.0817,30.6578", for the chosen place.
        assertEquals("104.0817,30.6578", result.getStringExtra("tag"))

        // Handing the search result back to MyFlutterActivity makes it forward the address to the
        // module. The last invoked channel call is that forward.
        shadowOf(flutter).receiveResult(shadowOf(flutter).nextStartedActivity, Activity.RESULT_OK, result)
        val sent = MethodChannel.named(MethodChannelConst.CHANNEL_NAME).invokedCalls.last()
        assertEquals(MethodChannelConst.RETURN_ADDRESS, sent.method)
        assertEquals("红星路三段1号", sent.argument<String>("name"))
        assertEquals("104.0817,30.6578", sent.argument<String>("tag"))
    }

    @Test
    fun anAddressOutsideTheDeliveryRangeIsNotReturned() {
        // this team delivers in the centre of the city only
        Backend.login("13800000002", "654321", "lanmei_jx")
        val (_, search) = open()
        assertEquals(listOf("高新区软件园"), type(search, "软件园"))
        Backend.later()
        search.findViewById<View>(R.id.btn_confirm)!!.performClick()
        // The refusal shows only as this toast. The search screen does not finish.
        Backend.waitUntil { ShadowToast.getTextOfLatestToast() == "选择的地址不在配送范围内" }
        assertFalse(search.isFinishing)
    }
}
