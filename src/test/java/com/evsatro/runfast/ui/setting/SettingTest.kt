/*
 * Checks the about-us screen, the team-qualification screen and the login-device screen against
 * the seeded backend. Each screen is opened either through the Flutter module's page push or
 * directly without extras. setUp reseeds the backend before each test, and the devices test
 * reseeds again partway through to switch to another merchant. texts reads a view tree depth-first
 * as a flat list of every TextView's text, and rows lays out a RecyclerView so its item views
 * exist to be read. Most checks first wait on Backend.waitUntil, because the screens fill from
 * asynchronous requests.
 */
package com.evsatro.runfast.ui.setting

import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.runfast.R
import com.evsatro.runfast.storage.SharedPreferenceUtil
import com.evsatro.runfast.testing.Backend
import com.evsatro.runfast.ui.agreement.AgreementActivity
import com.evsatro.runfast.ui.flutter.MethodChannelConst
import com.evsatro.runfast.ui.flutter.MyFlutterActivity
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

/** About us with agreements and team qualification (J32) and the recent login devices (J33). */
@RunWith(RobolectricTestRunner::class)
class SettingTest {

    @Before
    fun setUp() {
        Backend.reset()
    }

    /** The screen the Flutter module asks for by its page name. */
    private fun page(name: String): Intent {
        val flutter = Robolectric.buildActivity(MyFlutterActivity::class.java).setup().get()
        // Only notImplemented fails here, so a page name the host does not handle ends in an
        // AssertionError. The success and error callbacks are ignored.
        MethodChannel.named(MethodChannelConst.CHANNEL_NAME).callFromModule(MethodChannelConst.PUSH_NATIVE_PAGE,
            mapOf("page" to name), object : MethodChannel.Result {
                override fun success(result: Any?) {}
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                override fun notImplemented() = throw AssertionError("not a page: $name")
            })
        // The started intent is handed to buildActivity, so the screen sees whatever extras the
        // host put into it.
        return shadowOf(flutter).nextStartedActivity
    }

    /**
     * Walks children in order, so texts(row)[0] is the first TextView met in the row, which the
     * agreement assertion relies on.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun rows(rv: RecyclerView): List<View> {
        // Here the height is capped at 1920 rather than fixed, and the layout uses the height that
        // was measured.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    @Test
    fun aboutUsShowsAgreementsAndTeamQualification() {
        Backend.login("13800000001", "123456")
        val activity = Robolectric.buildActivity(AboutUsActivity::class.java, page("about_us")).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)!!
        val filings = activity.findViewById<TextView>(R.id.tv_filings_number)!!
        // The agreement list and the filings number arrive separately, so the wait covers both
        // before either is read.
        Backend.waitUntil { list.adapter!!.itemCount == 5 && filings.visibility == View.VISIBLE }
        assertEquals("APP备案号：蜀ICP备20240001号-2A", filings.text)
        assertEquals("V8.3.3", activity.findViewById<TextView>(R.id.tv_version)!!.text)
        // the platform's agreements and the team's own
        assertEquals(listOf("用户协议", "隐私政策", "蜀道跑腿商户服务协议", "储备金充值协议", "计价规则说明"),
            rows(list).map { texts(it)[0] })
        // The third row is the team's own service agreement. Its click starts AgreementActivity
        // with type "5" and id "3" as string extras.
        rows(list)[2].performClick()
        val agreement = shadowOf(activity).nextStartedActivity
        assertEquals(AgreementActivity::class.java.name, agreement.component!!.className)
        assertEquals("5", agreement.getStringExtra("type"))
        assertEquals("3", agreement.getStringExtra("id"))

        // contact service: the team's phone
        activity.findViewById<View>(R.id.ll_contact_kf)!!.performClick()
        Backend.waitUntil { true }
        // Contact service adds a fragment, and the team's phone must appear among the texts of the
        // last fragment added.
        assertEquals(true, texts(activity.supportFragmentManager.fragments.last().requireView()).contains("02885550001"))

        // the certified team's qualification, and a call to one of its numbers
        val team = activity.findViewById<View>(R.id.ll_team)!!
        // The team entry is waited for here. The uncertified case in the next test checks that it
        // stays GONE.
        Backend.waitUntil { team.visibility == View.VISIBLE }
        team.performClick()
        val auth = Robolectric.buildActivity(TeamAuthActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("蜀道跑腿", auth.findViewById<TextView>(R.id.tv_name)!!.text)
        assertEquals("成都市锦江区春熙路1号", auth.findViewById<TextView>(R.id.tv_add)!!.text)
        auth.findViewById<View>(R.id.tv_tel)!!.performClick()
        val menu = ShadowDialog.getLatestDialog().window!!.decorView
        // The menu reads as a title, the two numbers and cancel. Child 2 of ll_content is the row
        // that dials 13600000001, as asserted below.
        assertEquals(listOf("联系电话", "02885550001", "13600000001", "取消"), texts(menu))
        (menu.findViewById<android.view.ViewGroup>(R.id.ll_content)!!).getChildAt(2).performClick()
        assertEquals("tel:13600000001", shadowOf(auth).nextStartedActivity.dataString)
    }

    @Test
    fun uncertifiedTeamShowsNoQualification() {
        Backend.login("13800000002", "654321", "lanmei_jx")
        val activity = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)!!
        // This merchant's about-us list has four rows, compared with five for the first merchant.
        Backend.waitUntil { list.adapter!!.itemCount == 4 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_team)!!.visibility)
        // a team with no phone numbers gives none to call
        val intent = Intent(activity, TeamAuthActivity::class.java).putExtra("data", com.evsatro.runfast.model.TeamAuthBean("0", "", "锦绣同城", "", "", ""))
        val auth = Robolectric.buildActivity(TeamAuthActivity::class.java, intent).setup().get()
        auth.findViewById<View>(R.id.tv_tel)!!.performClick()
        assertEquals("团队未设置联系电话", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loginDevicesListTheOthers() {
        Backend.login("13800000001", "123456")
        // The stored deviceId picks which of the merchant's devices fills the top in_login_device
        // block. The remaining devices go into rv_login_device.
        SharedPreferenceUtil.putString("deviceId", "dev-huawei-01")
        val activity = Robolectric.buildActivity(LoginDeviceActivity::class.java, page("login_device")).setup().get()
        val current = activity.findViewById<View>(R.id.in_login_device)!!
        Backend.waitUntil { texts(current).contains("Mate 40") }
        val day = SimpleDateFormat("yyyy-MM-dd")
        // 172800_000 ms is two days: the current device's seeded login is expected to show the day
        // two days before now, formatted yyyy-MM-dd.
        assertEquals(day.format(Date(System.currentTimeMillis() - 172800_000)), current.findViewById<TextView>(R.id.tv_login_time)!!.text)
        val others = rows(activity.findViewById(R.id.rv_login_device)!!)
        // single() fails unless exactly one other device is listed. Its first three texts are the
        // model, the brand and the device id.
        assertEquals(listOf("Redmi K50", "Xiaomi", "dev-xiaomi-02"), texts(others.single()).take(3))

        // a merchant with no other device: this phone's own info and the empty text
        Backend.reset()
        Backend.login("13800000002", "654321", "lanmei_jx")
        // "dev-new" is not among this merchant's devices, so the top block shows this phone's
        // Build.MODEL. The list then holds only the empty-state row.
        SharedPreferenceUtil.putString("deviceId", "dev-new")
        val other = Robolectric.buildActivity(LoginDeviceActivity::class.java).setup().get()
        Backend.waitUntil { texts(rows(other.findViewById(R.id.rv_login_device)!!).single()) == listOf("暂无其他登录设备") }
        assertEquals(Build.MODEL, other.findViewById<View>(R.id.in_login_device)!!.findViewById<TextView>(R.id.tv_model)!!.text)
    }
}
