/*
 * Checks three ways the app opens the reserve-fund recharge and package recharge screens: tips in
 * the home bell dialog, the dialog shown after a send result of -1, and the Flutter channel's
 * PUSH_NATIVE_PAGE call. Navigation is checked with waitStarted, which passes over unrelated
 * starts. The local dialog helper searches both the activity's fragments and their child
 * fragments, because the dialogs here may be hosted at either level.
 */
package com.evsatro.runfast.ui.merchantReserves

import android.content.Intent
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.runfast.R
import com.evsatro.runfast.testing.Backend
import com.evsatro.runfast.ui.flutter.MethodChannelConst
import com.evsatro.runfast.ui.flutter.MyFlutterActivity
import com.evsatro.runfast.ui.main.MainActivity
import com.evsatro.runfast.ui.merchantReserves.FundTesting.rows
import com.evsatro.runfast.ui.merchantReserves.FundTesting.texts
import com.evsatro.runfast.ui.merchantReserves.FundTesting.waitStarted
import com.evsatro.runfast.ui.orderCount.CountRechargeActivity
import com.evsatro.runfast.utils.DialogUtils
import com.evsatro.runfast.utils.EventBus
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Where the app opens the recharge and package screens: home alert tips, the "reserve fund too low" dialog, Flutter. */
@RunWith(RobolectricTestRunner::class)
class FundEntriesTest {

    @Before
    fun setUp() {
        Backend.reset()
    }

    /**
     * Only one level of child fragments is searched. The last added match wins, and isAdded skips
     * dialogs that are already removed.
     */
    private fun dialog(activity: FragmentActivity, tag: String): DialogFragment? =
        (activity.supportFragmentManager.fragments + activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments })
            .filterIsInstance<DialogFragment>().lastOrNull { it.tag == tag && it.isAdded }

    private fun clickTip(main: MainActivity, title: String) {
        // The bell opens the tip dialog; its list fills after a request, so the tip's row is
        // waited for by title before its main button is clicked.
        main.findViewById<View>(R.id.fl_bell)!!.performClick()
        Backend.waitUntil { dialog(main, "ExceptionTipDialog") != null }
        val tips = dialog(main, "ExceptionTipDialog")!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)!!
        Backend.waitUntil { rows(tips).any { texts(it).contains(title) } }
        rows(tips).first { texts(it).contains(title) }.findViewById<View>(R.id.tv_main_button)!!.performClick()
    }

    @Test
    fun homeTipsOpenPackagesAndRecharge() {
        // this account has no orders left in its package and no reserve fund
        Backend.login("13800000002", "654321", "lanmei_sd")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The dot becomes visible once tips exist for this account.
        Backend.waitUntil { main.findViewById<View>(R.id.v_bell_dot)!!.visibility == View.VISIBLE }
        clickTip(main, "套餐单量不足")
        // Each tip starts its own screen: the package tip goes to CountRechargeActivity, the
        // reserve-fund tip to ReservesRechargeActivity.
        waitStarted(main, CountRechargeActivity::class.java)
        clickTip(main, "储备金不足")
        waitStarted(main, ReservesRechargeActivity::class.java)
    }

    @Test
    fun reserveFundTooLowDialogLeadsToRecharge() {
        Backend.login("13800000001", "123456")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The recharge start is expected from MainActivity although the click happens in another
        // activity, so MainActivity must be listening on the app's EventBus first.
        Backend.waitUntil { EventBus.instance.hasObservers() }
        // A plain FragmentActivity stands in for the sending screen that hosts the dialog.
        val sending = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // A result of -1 leads to the NotReservesDialog waited for next.
        DialogUtils.showSendOrderOkDialog(-1, sending)
        Backend.waitUntil { dialog(sending, "NotReservesDialog") != null }
        dialog(sending, "NotReservesDialog")!!.requireView().findViewById<View>(R.id.tv_positive)!!.performClick()
        waitStarted(main, ReservesRechargeActivity::class.java)
        // The sending screen closes itself after leading on to recharge.
        assertTrue(sending.isFinishing)
    }

    @Test
    fun flutterPagesOpenRechargeAndPackages() {
        Backend.login("13800000001", "123456")
        val intent = Intent(RuntimeEnvironment.getApplication(), MyFlutterActivity::class.java).putExtra("module", "userCenter")
        val host = Robolectric.buildActivity(MyFlutterActivity::class.java, intent).setup().get()
        val channel = MethodChannel.named(MethodChannelConst.CHANNEL_NAME)
        // Success records "ok"; an error records its code and a missing method records
        // "notImplemented", so the last check shows each call's outcome.
        val answers = ArrayList<Any?>()
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { answers.add("ok") }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers.add(errorCode) }
            override fun notImplemented() { answers.add("notImplemented") }
        }
        channel.callFromModule(MethodChannelConst.PUSH_NATIVE_PAGE, mapOf("page" to "reserves_recharge"), result)
        waitStarted(host, ReservesRechargeActivity::class.java)
        channel.callFromModule(MethodChannelConst.PUSH_NATIVE_PAGE, mapOf("page" to "count_recharge"), result)
        waitStarted(host, CountRechargeActivity::class.java)
        // Both page requests were answered with success, in order.
        assertTrue(answers == listOf("ok", "ok"))
    }
}
