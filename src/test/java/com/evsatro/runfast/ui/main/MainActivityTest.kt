/*
 * Each test logs an account into the Backend fake, builds MainActivity with Robolectric and drives
 * it through events, looper time, key presses or dialog clicks. It then checks the screen, the
 * global merchant, preferences, the LitePal log table or a downloaded file. merchantText reads the
 * header text that several tests wait on. agreementDialog finds a shown AgreementDialog among the
 * activity's fragments. setUp resets the Backend; each test logs in itself because they use
 * different accounts.
 */
package com.evsatro.runfast.ui.main

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.evsatro.runfast.R
import com.evsatro.runfast.global.EventAction
import com.evsatro.runfast.global.GlobalVariables
import com.evsatro.runfast.model.LogEvent
import com.evsatro.runfast.model.MessageEvent
import com.evsatro.runfast.network.RetrofitWrap
import com.evsatro.runfast.storage.SharedPreferenceUtil
import com.evsatro.runfast.testing.Backend
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.litepal.LitePal
import java.io.File
import java.util.concurrent.TimeUnit

/** MainActivity's own jobs: merchant refresh (J12), grey update (J13), back twice (J14), agreement updates. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() {
        Backend.reset()
    }

    /**
     * The header joins the merchant name and the remaining order count with two spaces, e.g. the
     * name followed by "  剩余单量 20".
     */
    private fun merchantText(activity: MainActivity) = activity.findViewById<TextView>(R.id.tv_merchant_name)!!.text.toString()

    @Test
    fun merchantInfoRefreshesOnResumeAndOnRequest() {
        Backend.login("13800000001", "123456")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        Backend.waitUntil { merchantText(activity) == "川味小馆  剩余单量 20" }
        // Only the Backend's row is changed, so the new name can reach the screen only through a
        // fresh request.
        Backend.state().merchants[0]["merchant_name"] = "川味小馆(新)"
        EventBus.getDefault().post(MessageEvent(EventAction.GET_MERCHANT_INFO))
        Backend.waitUntil { merchantText(activity) == "川味小馆(新)  剩余单量 20" }
        // The refresh also replaces the global merchant, not just the text shown.
        assertEquals("川味小馆(新)", GlobalVariables.merchant!!.merchant_name)
        // after a rotation the surviving view model still makes its requests
        val rotated = controller.recreate().get()
        Backend.state().merchants[0]["merchant_name"] = "川味小馆(旋转)"
        EventBus.getDefault().post(MessageEvent(EventAction.GET_MERCHANT_INFO))
        Backend.waitUntil { merchantText(rotated) == "川味小馆(旋转)  剩余单量 20" }
    }

    @Test
    fun logsOfEarlierDaysAreClearedTenSecondsAfterStart() {
        Backend.login("13800000001", "123456")
        // A log row dated in the past is saved before the activity starts, so startup finds
        // something to clear.
        LogEvent().apply { event = "old"; date = "2020-01-01" }.save()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Moves the looper 11 s, one past the ten-second delay the test name gives.
        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS)
        // Only rows with the old date must be gone; other rows may remain.
        assertTrue(LitePal.findAll(LogEvent::class.java).none { it.date == "2020-01-01" })
    }

    @Test
    fun greyReleaseDownloadsAndInstalls() {
        // The third argument picks the login name; this account is the one offered the new
        // version.
        Backend.login("13800000002", "654321", "lanmei_jx")
        val app = RuntimeEnvironment.getApplication()
        // The package manager is set to allow install requests before the activity starts, so the
        // flow can go on to the install screen.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Backend.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val update = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("检测到新版本", shadowOf(update).title)
        // The positive button starts the download.
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val apk = File(activity.filesDir, "distributor.apk")
        // the install screen follows the download (the notification permission request came first)
        Backend.waitUntil { shadowOf(activity).nextStartedActivity?.action == Intent.ACTION_INSTALL_PACKAGE }
        // More than 256 KiB (262144 bytes) shows a real download, not an empty or partial file.
        assertTrue(apk.length() > 256 * 1024)
    }

    @Test
    fun backTwiceExits() {
        Backend.login("13800000001", "123456")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // The first back press only shows the hint toast.
        assertFalse(activity.isFinishing)
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        // The second press comes at once, with no looper time passed, so it is within the window
        // and finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun updatedAgreementsAskOnceAndAreRememberedByUpdateTime() {
        Backend.login("13800000001", "123456")
        // A stored time of "1" differs from the server's update times, so the agreement dialog
        // must be shown.
        SharedPreferenceUtil.putString("agreementTime", "1")
        // The agreements are fetched directly to learn the update times expected in the preference
        // afterwards.
        val agreements = RetrofitWrap.api.getAgreements(null, GlobalVariables.merchant!!.merchant_id, "1", "0").blockingFirst()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Backend.waitUntil { agreementDialog(activity) != null }
        agreementDialog(activity)!!.requireView().findViewById<TextView>(R.id.tv_positive)!!.performClick()
        Backend.waitUntil { true }
        // The stored value becomes each agreement's update_time joined by commas, e.g. "t1,t2" for
        // two agreements.
        assertEquals(agreements.joinToString(",") { it.update_time }, SharedPreferenceUtil.getString("agreementTime"))
        // the next start finds the same times and asks nothing
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waiting for the header shows that startup requests have run before the dialog's absence
        // is checked.
        Backend.waitUntil { again.findViewById<TextView>(R.id.tv_merchant_name)!!.text.isNotEmpty() }
        assertNull(agreementDialog(again))
    }

    /**
     * Matches by simple class name and isAdded, so a dialog already removed is not counted.
     */
    private fun agreementDialog(activity: MainActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
            .firstOrNull { it.javaClass.simpleName == "AgreementDialog" && it.isAdded }
}
