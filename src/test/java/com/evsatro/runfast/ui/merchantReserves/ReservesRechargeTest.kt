/*
 * Drives the reserve-fund recharge screen under Robolectric against Backend. Backend is reset and
 * logged in before each test, then edited directly to steer its answers. Each test first calls
 * open(), which waits for the balance and three plans to load, then clicks through the recharge
 * checks or a plan row. Each later screen is built from the intent the screen before it started,
 * through build() or payScreen(), so the recharge, detail, pay and paid screens run in the order
 * the app starts them. Payment is judged by the pay_logs row Backend records and by results handed
 * back up the chain with receiveResult.
 */
package com.evsatro.runfast.ui.merchantReserves

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.runfast.R
import com.evsatro.runfast.global.GlobalVariables
import com.evsatro.runfast.testing.Backend
import com.evsatro.runfast.ui.merchantReserves.FundTesting.clickExpectingToast
import com.evsatro.runfast.ui.merchantReserves.FundTesting.clickRow
import com.evsatro.runfast.ui.merchantReserves.FundTesting.dialog
import com.evsatro.runfast.ui.merchantReserves.FundTesting.next
import com.evsatro.runfast.ui.merchantReserves.FundTesting.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J29 reserve fund: balance, plans or an amount, the checks before paying, paying (unpaid), a plan's detail. */
@RunWith(RobolectricTestRunner::class)
class ReservesRechargeTest {

    /**
     * Set by open(); every test must call open() before using plans(), v() or type().
     */
    private lateinit var a: ReservesRechargeActivity

    @Before
    fun setUp() {
        Backend.reset()
        Backend.login("13800000001", "123456")
    }

    private fun open() {
        a = Robolectric.buildActivity(ReservesRechargeActivity::class.java).setup().get()
        // Waits for both the balance text and the plan count, so later clicks on plan rows find
        // three bound rows instead of racing the load.
        Backend.waitUntil { text(a, R.id.tv_balance) == "126.50" && plans().adapter!!.itemCount == 3 }
    }

    private fun plans() = a.findViewById<RecyclerView>(R.id.recycler_view)!!
    private fun v(id: Int) = a.findViewById<View>(id)!!
    /**
     * Sets the amount field directly, replacing any earlier text rather than appending to it.
     */
    private fun type(amount: String) = a.findViewById<EditText>(R.id.et_input)!!.setText(amount)

    private fun <T : Activity> build(cls: Class<T>, intent: Intent): T {
        // Fails early if the intent targets another screen, since buildActivity would otherwise
        // start cls with extras meant for something else.
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The pay screen has its pay page open; "我已完成支付" asks the pay status. */
    private fun payScreen(intent: Intent): ReservesPayOnlineActivity {
        val pay = build(ReservesPayOnlineActivity::class.java, intent)
        // The pay page loads asynchronously; checking the pay status before the WebView has a URL
        // would test an unloaded page.
        Backend.waitUntil { shadowOf(pay.findViewById<WebView>(R.id.web_view)!!).lastLoadedUrl != null }
        return pay
    }

    @Test
    fun rechargeIsStoppedBelowTheMinimumAndToldUnpaid() {
        open()
        assertEquals("充值团队：蜀道跑腿", text(a, R.id.tv_team_name))
        v(R.id.ll_agreement).performClick()
        v(R.id.cv_input).performClick()
        // Below the minimum, the button text turns into the minimum hint, and a click only toasts
        // without starting anything.
        type("50")
        assertEquals("100元起充", text(a, R.id.btn_recharge))
        clickExpectingToast(v(R.id.btn_recharge), "充值金额不可低于100元")
        assertNull(shadowOf(a).nextStartedActivity)

        // Choosing a plan clears the typed amount and restores the normal button text, so the
        // plan's amount, not the earlier 50, is what the pay intent carries.
        clickRow(plans(), "300", R.id.cv_content)
        assertEquals("", text(a, R.id.et_input))
        assertEquals("立即充值", text(a, R.id.btn_recharge))
        v(R.id.btn_recharge).performClick()
        val intent = next(a)
        assertEquals("300", intent.getStringExtra("money"))
        val pay = payScreen(intent)
        assertEquals("￥300", text(pay, R.id.tv_money))
        clickExpectingToast(pay.findViewById(R.id.btn_check)!!, "尚未支付，请完成支付")
        // single() also asserts that opening the pay screen wrote exactly one pay log.
        val log = Backend.state().table("pay_logs").single()
        // Status -1 on the pay log is what the screen reports as unpaid, so the check toasts and
        // starts nothing.
        assertEquals("300" to "-1", log["money"] to log["status"])
        assertNull(shadowOf(pay).nextStartedActivity)
    }

    @Test
    fun rechargeChecksRunInOrder() {
        open()
        val recharge = v(R.id.btn_recharge)
        // Each toast in this test comes from the first check that fails, so these steps follow the
        // order in which the screen checks: agreement, plan choice, online pay, amount, minimum.
        clickExpectingToast(recharge, "需阅读并同意《商户充值协议》")
        v(R.id.ll_agreement).performClick()
        clickExpectingToast(recharge, "请选择充值方案")
        v(R.id.cv_input).performClick()
        val merchant = GlobalVariables.merchant!!
        // The copy with wechat_pay "0" turns online pay off only until the saved merchant is put
        // back below.
        GlobalVariables.merchant = merchant.copy(wechat_pay = "0")
        clickExpectingToast(recharge, "团队未开启在线支付")
        // no merchant bound: no team to call
        GlobalVariables.merchant = null
        v(R.id.ll_contact).performClick()
        assertNull(shadowOf(a).nextStartedActivity)
        GlobalVariables.merchant = merchant
        clickExpectingToast(recharge, "请输入充值金额")
        // a number being typed counts as 0
        type(".")
        assertEquals("100元起充", text(a, R.id.btn_recharge))
        clickExpectingToast(recharge, "充值金额不可低于100元")
        // 99.5 is still below the minimum; 100 is the first amount here that starts the pay
        // screen.
        type("99.5")
        clickExpectingToast(recharge, "充值金额不可低于100元")
        type("100")
        recharge.performClick()
        assertEquals("100", next(a).getStringExtra("money"))
        // the rules give the minimum as the button does
        v(R.id.btn_info).performClick()
        Backend.waitUntil { dialog(a, "SimpleDialog") != null }
        val message = dialog(a, "SimpleDialog")!!.requireView().findViewById<TextView>(R.id.tv_message)!!.text
        assertTrue(message.startsWith("1.充值金额不得低于100元\n"))
    }

    @Test
    fun planDetailPaysAndThePaidScreenRefreshesTheBalance() {
        open()
        clickRow(plans(), "300", R.id.ll_detail)
        // The same start also sits in the plain started-activity queue; next(a) is called to take
        // it from there, so later reads of that queue see only newer starts.
        val detailIntent = shadowOf(a).nextStartedActivityForResult
        next(a)
        // The detail is started for a result under PaySuccessActivity.PAY, which is how the
        // reserve screen later learns to refresh.
        assertEquals(PaySuccessActivity.PAY, detailIntent.requestCode)
        assertEquals("2", detailIntent.intent.getStringExtra("case_id"))
        val detail = build(ReservesRechargeDetailActivity::class.java, detailIntent.intent)
        Backend.waitUntil { text(detail, R.id.tv_value) == "送￥20" }
        assertEquals("赠送3张3元优惠券", text(detail, R.id.tv_coupon))
        detail.findViewById<View>(R.id.btn_recharge)!!.performClick()
        val payIntent = next(detail)
        assertEquals("2", payIntent.getStringExtra("case_id"))
        val pay = payScreen(payIntent)

        // the billing service reports the pay log paid
        Backend.state().table("pay_logs").single()["status"] = "1"
        // With the log now marked paid, the check moves on to the paid screen instead of showing
        // the unpaid toast.
        pay.findViewById<View>(R.id.btn_check)!!.performClick()
        val paid = next(pay)
        val success = build(PaySuccessActivity::class.java, paid)
        assertEquals("￥300", text(success, R.id.tv_money))
        assertEquals(Activity.RESULT_OK, shadowOf(success).resultCode)

        // Results are delivered by hand from the innermost screen outward; each screen finishes on
        // the result it gets and passes its own result code up.
        shadowOf(pay).receiveResult(paid, Activity.RESULT_OK, null)
        assertTrue(pay.isFinishing)
        shadowOf(detail).receiveResult(payIntent, shadowOf(pay).resultCode, null)
        assertTrue(detail.isFinishing)
        // The balance changes only after paying, so seeing 426.50 shows the reserve screen fetched
        // its balance again on the result rather than keeping 126.50 (126.50 plus 300 gives
        // 426.50).
        Backend.state().funds[0]["balance"] = "426.50"
        shadowOf(a).receiveResult(detailIntent.intent, shadowOf(detail).resultCode, null)
        Backend.waitUntil { text(a, R.id.tv_balance) == "426.50" }
    }
}
