/*
 * Drives the home send dialog under Robolectric against the test Backend: opening it from a row,
 * choosing a quote, changing weight, time, coupon and tip, picking the pay method or a
 * self-delivery rider. It checks the fee text and other views as well as the Backend's stored
 * orders and funds. setUp builds MainActivity through a controller kept for a later pause and
 * resume, then waits for the two listed orders. The top-level helpers at the end find shown
 * dialogs through nested fragment managers, click a view and let the Backend run, and lay a
 * RecyclerView out at a fixed size before reading its visible texts.
 */
package com.evsatro.runfast.ui.dialog

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.runfast.R
import com.evsatro.runfast.model.Rider
import com.evsatro.runfast.testing.Backend
import com.evsatro.runfast.ui.calcRule.CalcRuleActivity
import com.evsatro.runfast.ui.rider.RiderManagerActivity
import com.evsatro.runfast.ui.main.MainActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Sending an order from the home (J15): quotes, their inputs, the pay method, payment (J18). */
@RunWith(RobolectricTestRunner::class)
class SendOrderTest {

    /**
     * Kept so payingOnlineIsToldTheOrderIsUnpaid can pause and resume the activity.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        Backend.reset()
        Backend.login("13800000001", "123456")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Every test starts once both orders are on the home list.
        Backend.waitUntil { orders().adapter!!.itemCount == 2 }
    }

    private fun orders() = activity.findViewById<RecyclerView>(R.id.rv_orders)!!
    private fun order(id: String) = Backend.state().orders.first { it["order_id"] == id }

    /** Opens the send dialog of the home row whose texts contain text, once its quotes are shown. */
    private fun openSend(text: String, quotes: Int = 4): AggregationSendOrderDialog {
        row(orders(), text).findViewById<View>(R.id.tv_send)!!.performClick()
        // Waits until a dialog tagged sendOrder is shown and its quote list holds exactly quotes
        // rows. A test that adds a delivery passes 5, and any other count stalls this wait.
        Backend.waitUntil { dialog<AggregationSendOrderDialog>(activity, "sendOrder")?.let { list(it).adapter!!.itemCount == quotes } == true }
        return dialog(activity, "sendOrder")!!
    }

    /**
     * The quote list, one row per delivery.
     */
    private fun list(d: DialogFragment) = d.requireView().findViewById<RecyclerView>(R.id.recycler_view)!!
    /**
     * Reads the fee as text inside ll_single_delivery, so callers compare exact strings such as
     * 7.65 or 10.0.
     */
    private fun fee(d: DialogFragment) = d.requireView().findViewById<View>(R.id.ll_single_delivery)!!.findViewById<TextView>(R.id.tv_fee)!!.text.toString()

    @Test
    fun sendToATeamMovesTheOrderToWaitAccept() {
        val send = openSend("赵女士")
        // Texts are gathered across all rows, so a failed quote shows as the 询价失败 text.
        assertTrue(texts(list(send)).containsAll(listOf("蜀道跑腿", "锦绣同城", "询价失败", "顺丰同城", "达达快送", "送达后结算")))
        row(list(send), "蜀道跑腿").performClick()
        click(send, R.id.tv_send_order)
        // After a team send the home switches to tab 1, and the sent row must appear there.
        Backend.waitUntil { activity.findViewById<TabLayout>(R.id.tab_layout)!!.selectedTabPosition == 1 && texts(orders()).contains("赵女士 13300000001") }
        assertEquals("2", order("1001")["status"])
        assertEquals("蜀道跑腿", order("1001")["delivery_name"])
        // The send dialog is dismissed once the send succeeds.
        assertTrue(!send.isAdded)
        // the sent order's fee detail, and its price rules
        row(orders(), "赵女士").findViewById<View>(R.id.tv_fee_detail)!!.performClick()
        Backend.waitUntil { dialog<PayFeeDialog>(activity, "PayFeeDialog") != null }
        val detail = dialog<PayFeeDialog>(activity, "PayFeeDialog")!!
        // The detail shows the merchant fee and the pay type of the sent order.
        assertEquals(listOf("¥6", "事后结算"), listOf(R.id.tv_merchant_pay_fee, R.id.tv_pay_type).map { detail.requireView().findViewById<TextView>(it)!!.text })
        click(detail, R.id.tv_fee_desc)
        // Builds the rules screen from the intent the tap started, so it gets the same extras.
        val rules = Robolectric.buildActivity(CalcRuleActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertTrue(texts(rules.findViewById(R.id.recycler_view)!!).containsAll(listOf("起步价:", "￥6 (3公里内)")))
    }

    @Test
    fun priceBreakdownAndPlatformListShowInTurn() {
        val send = openSend("赵女士")
        // A fee of 7.65 means the quotes have loaded and the first one is chosen.
        Backend.waitUntil { fee(send) == "7.65" }
        val breakdown = send.requireView().findViewById<View>(R.id.cl_money_list)!!
        val platforms = send.requireView().findViewById<View>(R.id.linear_layout_compat)!!
        // bt_question shows the breakdown and hides the platform list, and tv_cancel reverses it.
        // The alpha checks show each view ends fully opaque after its switch.
        click(send, R.id.bt_question)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(breakdown.visibility, platforms.visibility))
        assertEquals(1f, breakdown.alpha)
        click(send, R.id.tv_cancel)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(breakdown.visibility, platforms.visibility))
        assertEquals(1f, platforms.alpha)
    }

    @Test
    fun oneOfTwoAggregationQuotesIsChosenAndStaysChosen() {
        // Adds a fifth delivery, so openSend below waits for 5 quotes. Every value is given as a
        // string, as in the other rows.
        Backend.state().table("deliveries").add(mutableMapOf<String, Any>("delivery" to "203", "delivery_name" to "闪送", "channel" to "4",
            "team_id" to "", "start_fee" to "10", "start_km" to "3", "per_km" to "2", "per_kg" to "2", "desc" to ""))
        val send = openSend("赵女士", 5)
        // Lays the list out through texts, then keeps the rows whose iv_select drawable was
        // created from select_on and returns their delivery names.
        fun chosen() = list(send).also { texts(it) }.let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
            .filter { shadowOf(it.findViewById<ImageView>(R.id.iv_select)!!.drawable).createdFromResId == R.drawable.select_on }
            .map { it.findViewById<TextView>(R.id.tv_delivery_name)!!.text.toString() }
        // The quote named here is chosen first, before any tap.
        Backend.waitUntil { send.viewModel.selectDelivery.value?.delivery_name == "顺丰同城" }
        row(list(send), "闪送").performClick()
        Backend.waitUntil { true }
        assertEquals(listOf("闪送"), chosen())
        // quoted again for 2 kg: the same quote stays chosen
        click(send, R.id.ll_weight)
        // Idles 300 ms, past the keyboard's 200 ms delay noted below.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        val weight = dialog<WeightDialog>(activity, "WeightDialog")!!
        weight.requireView().findViewById<EditText>(R.id.et_weight)!!.setText("2")
        click(weight, R.id.tv_ok)
        // The added delivery (start_fee 10, per_kg 2) is quoted 12 once the weight is 2. Waiting
        // for that value shows the requote has landed.
        Backend.waitUntil { send.mainViewModel.deliveries.first { it.delivery == "203" }.original_price == "12" }
        assertEquals("闪送", send.viewModel.selectDelivery.value!!.delivery_name)
        // The same quote stays selected both in the view model and in the drawn rows.
        assertEquals(listOf("闪送"), chosen())
    }

    @Test
    fun quoteFollowsWeightTimeCouponAndTip() {
        val send = openSend("赵女士")
        // 顺丰同城 is chosen first: 9 yuan with the best usable coupon, 8.5 off (1.35)
        Backend.waitUntil { fee(send) == "7.65" }
        // closed at once, before the keyboard would come up
        click(send, R.id.ll_weight)
        // Cancels at once. After idling, the weight still reads 1kg.
        click(dialog<WeightDialog>(activity, "WeightDialog")!!, R.id.tv_cancel)
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertEquals("1kg", send.requireView().findViewById<TextView>(R.id.tv_weight)!!.text)
        click(send, R.id.ll_weight)
        val weight = dialog<WeightDialog>(activity, "WeightDialog")!!
        // the keyboard comes up 200 ms after the dialog
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        weight.requireView().findViewById<EditText>(R.id.et_weight)!!.setText("3")
        click(weight, R.id.tv_ok)
        // 3 kg: 13 yuan, now the 3 yuan coupon is the better one
        Backend.waitUntil { fee(send) == "10.0" && !weight.isAdded }
        assertEquals("3kg", send.requireView().findViewById<TextView>(R.id.tv_weight)!!.text)
        click(send, R.id.ll_pre_time)
        // Elvis binds tighter than the comparison, so a missing dialog or adapter counts as 0 rows
        // and the wait keeps going.
        Backend.waitUntil { dialog<AppointmentTimeDialog>(activity, "AppointmentTimeDialog")?.requireView()?.findViewById<RecyclerView>(R.id.rv_time)?.adapter?.itemCount ?: 0 > 0 }
        // Accepts whatever time is selected in the dialog.
        click(dialog<AppointmentTimeDialog>(activity, "AppointmentTimeDialog")!!, R.id.tv_ok)
        // an appointment adds 2 yuan
        Backend.waitUntil { fee(send) == "12.0" }
        assertTrue(send.requireView().findViewById<TextView>(R.id.tv_pre_time)!!.text.contains(":"))
        click(send, R.id.ll_coupon)
        val coupons = dialog<SelectCouponDialog>(activity, "select_coupon")!!
        // Four rows, including the row for using no coupon.
        Backend.waitUntil { coupons.requireView().findViewById<RecyclerView>(R.id.rv_coupon)!!.adapter!!.itemCount == 4 }
        row(coupons.requireView().findViewById(R.id.rv_coupon)!!, "不使用优惠券").findViewById<View>(R.id.ll_content)!!.performClick()
        click(coupons, R.id.tv_ok)
        // Dropping the coupon takes the fee from 12.0 to 15.0.
        Backend.waitUntil { fee(send) == "15.0" }
        assertEquals("未使用优惠券", send.requireView().findViewById<TextView>(R.id.tv_coupon)!!.text)
        click(send, R.id.ll_tips)
        // The tip dialog is looked up by type only, with no tag.
        val tips = dialog<AddMoneyDialog>(activity, null)!!
        click(tips, R.id.bt5)
        click(tips, R.id.tv_ok)
        // bt5 adds 5, taking 15.0 to 20.0, and the money breakdown gains a 小费 row.
        Backend.waitUntil { fee(send) == "20.0" && texts(send.requireView().findViewById(R.id.rv_money)!!).contains("小费") }
        assertTrue(!tips.isAdded)
    }

    @Test
    fun payingOnlineIsToldTheOrderIsUnpaid() {
        val send = openSend("赵女士")
        click(send, R.id.ll_pay_away)
        choose("微信支付")
        click(send, R.id.tv_send_order)
        // A pay_log_id stored on the order shows an online payment was started.
        Backend.waitUntil { Backend.state().orders.first { it["order_id"] == "1001" }["pay_log_id"] != null }
        // back from the wallet app: the status is asked and the order is still unpaid
        controller.pause().resume()
        Backend.waitUntil { simpleDialog()?.view?.findViewById<TextView>(R.id.tv_message)?.text == "订单未完成支付" }
        simpleDialog()!!.requireView().findViewById<View>(R.id.tv_negative)!!.performClick()
        Backend.waitUntil { simpleDialog() == null }
        // The order keeps status 1, and the send dialog stays open for another try.
        assertEquals("1", order("1001")["status"])
        assertTrue(send.isAdded)
    }

    @Test
    fun payMethodDecidesHowTheSendIsPaid() {
        val send = openSend("赵女士")
        Backend.waitUntil { send.requireView().findViewById<TextView>(R.id.tv_pay_away)!!.text == "扣储备金" }
        // The amount in brackets is shown beside the reserve-fund pay method.
        assertEquals("(￥126.50)", send.requireView().findViewById<TextView>(R.id.tv_money)!!.text)
        // the list offered each time is the server's, without a second 取消 row
        click(send, R.id.ll_pay_away)
        // Choosing 取消 closes the list. Reopening then shows exactly one 取消 row, so the offered
        // list is not added to each time.
        choose("取消")
        click(send, R.id.ll_pay_away)
        assertEquals(listOf("扣储备金", "微信支付", "支付宝支付", "取消"), texts(dialog<StringListDialog>(activity, null)!!.requireView().findViewById(R.id.rv_list)!!))
        choose("扣储备金")
        // too little in the reserve fund: 213 asks to top up
        Backend.state().funds[0]["balance"] = "5"
        click(send, R.id.tv_send_order)
        Backend.waitUntil { simpleDialog()?.view?.findViewById<TextView>(R.id.tv_message)?.text == "当前储备金不足，请充值后重新发配送" }
        // On 213 the send dialog is dismissed and the top-up SimpleDialog is shown.
        assertTrue(!send.isAdded)
        // enough: the fee comes off the fund and the order is sent
        Backend.state().funds[0]["balance"] = "20"
        // The send is retried on the other order with enough balance.
        val again = openSend("钱先生")
        Backend.waitUntil { again.requireView().findViewById<TextView>(R.id.tv_pay_away)!!.text == "扣储备金" }
        click(again, R.id.tv_send_order)
        Backend.waitUntil { order("1002")["status"] == "2" }
        // Reserve-fund payment is stored as pay_type 3, and the balance is reduced below 20.
        assertEquals("3", order("1002")["pay_type"])
        assertTrue(Backend.state().funds[0]["balance"].toString().toDouble() < 20)
    }

    @Test
    fun selfDeliveryGoesWithTheRiderPicked() {
        val send = openSend("赵女士")
        // a rider picked in the rider screen without a name is stopped
        pickRider(send, Rider("9", "", "13500000009"))
        click(send, R.id.tv_send_order)
        assertEquals("骑手姓名不能为空", ShadowToast.getTextOfLatestToast())
        pickRider(send, Rider("2", "周小五", "13500000002"))
        // The picked rider is shown as name and phone.
        assertEquals("周小五 13500000002", send.requireView().findViewById<TextView>(R.id.tv_add_courier_info)!!.text)
        click(send, R.id.tv_send_order)
        Backend.waitUntil { simpleDialog()?.view?.findViewById<TextView>(R.id.tv_message)?.text == "自配送下单成功！" }
        simpleDialog()!!.requireView().findViewById<View>(R.id.tv_negative)!!.performClick()
        // After the success dialog is closed, the send dialog is gone and the home is on tab 3.
        Backend.waitUntil { !send.isAdded && activity.findViewById<TabLayout>(R.id.tab_layout)!!.selectedTabPosition == 3 }
        assertEquals("5", order("1001")["status"])
        // The courier is stored as a nested map on the order.
        assertEquals("周小五", (order("1001")["courier"] as Map<*, *>)["courier_name"])
    }

    /**
     * Taps the courier field, checks that RiderManagerActivity was started for a result, and hands
     * back RESULT_OK with the rider extra instead of running that screen.
     */
    private fun pickRider(send: DialogFragment, rider: Rider) {
        click(send, R.id.tv_add_courier_info)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RiderManagerActivity::class.java.name, started.intent.component!!.className)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("rider", rider))
        Backend.waitUntil { true }
    }

    /**
     * Any SimpleDialog, whatever its tag; the last shown one wins.
     */
    private fun simpleDialog() = dialog<SimpleDialog>(activity, null)

    /**
     * Taps the row containing text in the shown string list, then waits until that list is
     * removed.
     */
    private fun choose(text: String) {
        val list = dialog<StringListDialog>(activity, null)!!
        row(list.requireView().findViewById(R.id.rv_list)!!, text).performClick()
        Backend.waitUntil { !list.isAdded }
    }
}

/** The shown dialog of that type (and tag when given), in the activity or any fragment's child manager. */
inline fun <reified T : DialogFragment> dialog(activity: FragmentActivity, tag: String?): T? =
    fragments(activity.supportFragmentManager).filterIsInstance<T>()
        .lastOrNull { (tag == null || it.tag == tag) && it.isAdded && it.view != null }

/**
 * Lists fragments depth first, each parent before its children. dialog() takes the last match, so
 * the most recently added or most nested shown dialog wins.
 */
fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

/**
 * Backend.waitUntil { true } follows the click so its run happens before the caller reads views.
 */
fun click(d: DialogFragment, id: Int) {
    d.requireView().findViewById<View>(id)!!.performClick()
    Backend.waitUntil { true }
}

/** Lays the list out and returns its row whose texts contain text. */
fun row(list: RecyclerView, text: String): View {
    // Width is fixed at 1080 px and height capped at 5000 px. Only rows that fit are created as
    // children, so a row past that cap cannot be found.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST))
    list.layout(0, 0, 1080, list.measuredHeight)
    // Matches on a substring of any visible text in the row and throws if no row matches.
    return (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).any { t -> t.contains(text) } }
}

/**
 * Visible texts in child order, depth first. An invisible or gone view hides its whole subtree,
 * and any TextView subclass gives its text. A RecyclerView is laid out when reached, so nested
 * lists give their rows too.
 */
fun texts(v: View): List<String> {
    if (v is RecyclerView) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST))
        v.layout(0, 0, 1080, v.measuredHeight)
    }
    return when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
