/*
 * Covers the push settings screen, the keep-alive settings screen, and how the app reacts to push
 * notifications that arrive or are opened. setUp resets Backend, logs in, marks the push service
 * authorized and connected with its alias deleted, and empties the LogEvent table, so each test
 * counts only its own log rows. Pushes go in through JPushStandIn.notificationArrived with a JSON
 * extras string. Their effects are read from PushMessageReceiver's ringtone, shown dialogs, home
 * tab counts and LogEvent rows. Keep-alive tests set the device manufacturer with ShadowBuild and
 * check which vendor panel shows and which settings screen a button starts.
 */
package com.evsatro.runfast.ui.pushSetting

import android.app.ProgressDialog
import android.content.Context
import android.media.Ringtone
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.JPushStandIn
import cn.jpush.android.api.NotificationMessage
import com.evsatro.runfast.R
import com.evsatro.runfast.model.LogEvent
import com.evsatro.runfast.push.PushHelper
import com.evsatro.runfast.push.jpush.PushMessageReceiver
import com.evsatro.runfast.testing.Backend
import com.evsatro.runfast.ui.flutter.MethodChannelConst
import com.evsatro.runfast.ui.flutter.MyFlutterActivity
import com.evsatro.runfast.ui.main.MainActivity
import com.google.android.material.tabs.TabLayout
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Push settings and keep-alive settings (J28) and push messages as the app hears them (J35). */
@RunWith(RobolectricTestRunner::class)
class PushSettingTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Backend.reset()
        Backend.login("13800000001", "123456")
        // the push service: linked, with no alias bound
        JPushStandIn.setAuthorized(true)
        JPushStandIn.setConnected(app, true)
        // Sequence 99 only tags the request; the wait after it lets the deletion finish before any
        // test reads the alias state.
        JPushInterface.deleteAlias(app, 99)
        Backend.waitUntil { true }
        // Cleared so that log counts and uploads see only rows written during this test.
        LitePal.deleteAll(LogEvent::class.java)
        // the tones play (the media player here knows no file by itself)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
    }

    private fun open(): PushSettingActivity {
        val flutter = Robolectric.buildActivity(MyFlutterActivity::class.java).setup().get()
        MethodChannel.named(MethodChannelConst.CHANNEL_NAME).callFromModule(MethodChannelConst.PUSH_NATIVE_PAGE,
            mapOf("page" to "push_setting"), object : MethodChannel.Result {
                override fun success(result: Any?) {}
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                // Throwing on notImplemented makes an unknown page name fail the test instead of
                // being ignored.
                override fun notImplemented() = throw AssertionError("not a page")
            })
        return Robolectric.buildActivity(PushSettingActivity::class.java, shadowOf(flutter).nextStartedActivity).setup().get()
    }

    private fun label(activity: PushSettingActivity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
    /**
     * True while any shown ProgressDialog is still showing; used to tell when a reset or reconnect
     * has finished.
     */
    private fun progress() = ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>().any { it.isShowing }

    /**
     * Every push carries order_id 1001 in its extras, and event picks the sound or the dialog.
     */
    private fun push(event: String, title: String = "新订单", content: String = "您有新的订单") =
        JPushStandIn.notificationArrived(app, NotificationMessage().apply {
            notificationTitle = title
            notificationContent = content
            notificationExtras = "{\"event\":\"$event\",\"order_id\":\"1001\"}"
        })

    @Test
    fun pushSettingsShowStatusResetAliasReconnectAndUploadLogs() {
        Backend.later()
        val activity = open()
        // With the alias deleted in setUp, the connection reads normal and the alias abnormal.
        Backend.waitUntil { label(activity, R.id.tv_connection_state) == "正常" && label(activity, R.id.tv_alias_state) == "异常" }
        activity.findViewById<View>(R.id.btn_reconnect)!!.performClick()
        // A reconnect while already connected only toasts, and the toast is there at once, without
        // waiting.
        assertEquals("当前连接正常", ShadowToast.getTextOfLatestToast())

        // the alias comes from the server and is bound at the push service
        activity.findViewById<View>(R.id.btn_reset)!!.performClick()
        // The progress dialog stays up until the alias has been fetched from the server and bound.
        assertTrue(progress())
        Backend.waitUntil { label(activity, R.id.tv_alias_state) == "正常" && !progress() }
        assertEquals("merchant_1", JPushStandIn.getAlias())
        Backend.later()
        // A second reset with the alias already bound only toasts.
        activity.findViewById<View>(R.id.btn_reset)!!.performClick()
        assertEquals("当前状态正常", ShadowToast.getTextOfLatestToast())

        // the link drops: the main screen's periodic check finds it, the app starts push again,
        // and reconnecting waits for the next check
        JPushStandIn.setConnected(app, false)
        // The check finds the dropped link and starts push again, so the push service reports
        // connected while the screen still reads abnormal.
        PushHelper.checkJpushStatus()
        Backend.waitUntil { label(activity, R.id.tv_connection_state) == "异常" && JPushStandIn.isConnected() }
        activity.findViewById<View>(R.id.btn_reconnect)!!.performClick()
        // Reconnect keeps the progress dialog up until the next check reports the link normal.
        assertTrue(progress())
        PushHelper.checkJpushStatus()
        Backend.waitUntil { label(activity, R.id.tv_connection_state) == "正常" && !progress() }

        // the push log (the link's ups and downs) goes up, then none is left
        Backend.later()
        activity.findViewById<View>(R.id.btn_upload_logs)!!.performClick()
        Backend.waitUntil { ShadowToast.getTextOfLatestToast() == "上传成功" }
        // The uploaded log is written under filesDir and holds the link going down and then back
        // up.
        val sent = File(app.filesDir, "sls/keloop-cn-courier-android/app_push_log.log").readText()
        // The file holds literal backslash-t sequences, not tab characters.
        assertTrue(sent, sent.contains("onConnected\\tfalse") && sent.contains("onConnected\\ttrue"))
        // Uploading deletes the LogEvent rows, so a second upload finds none.
        assertEquals(0, LitePal.count(LogEvent::class.java))
        Backend.later()
        activity.findViewById<View>(R.id.btn_upload_logs)!!.performClick()
        assertEquals("没有日志记录", ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.btn_into_setting)!!.performClick()
        assertEquals(KeepAliveSettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun command2004TellsConnectedOrNotAndAFailedAliasReachesTheScreen() {
        JPushStandIn.setConnected(app, false)
        // Built directly rather than through the Flutter host; on start the screen asks for the
        // push status, which reports not connected.
        val activity = Robolectric.buildActivity(PushSettingActivity::class.java).setup().get()
        // "not connect": abnormal, and push is started again
        Backend.waitUntil { label(activity, R.id.tv_connection_state) == "异常" && JPushStandIn.isConnected() }
        PushHelper.checkJpushStatus()
        Backend.waitUntil { label(activity, R.id.tv_connection_state) == "正常" }
        // an alias the push service refuses
        Backend.state().merchants[0]["alias"] = "merchant 1"
        Backend.later()
        activity.findViewById<View>(R.id.btn_reset)!!.performClick()
        Backend.waitUntil { ShadowToast.getTextOfLatestToast() == "重连失败" && !progress() }
        assertEquals("异常", label(activity, R.id.tv_alias_state))
    }

    @Test
    fun pushEventsChooseTheirSoundAndM6ShowsItsDialog() {
        Robolectric.buildActivity(KeepAliveSettingActivity::class.java).setup()
        // Events M1 to M4 each map to their own raw resource.
        val tones = mapOf("M1" to R.raw.incoming_order, "M2" to R.raw.m2jiedan, "M3" to R.raw.m3songda, "M4" to R.raw.update)
        for ((event, tone) in tones) {
            push(event)
            Backend.waitUntil { true }
            // The receiver keeps the last ringtone in a private static field, read here by
            // reflection.
            val ringtone = ReflectionHelpers.getStaticField<Ringtone>(PushMessageReceiver::class.java, "mRingtone")
            assertEquals(event, "android.resource://${app.packageName}/$tone", ringtone.uri.toString())
        }
        // M6 shows a dialog with the push's title, its content and a dismiss button, instead of
        // playing a sound.
        push("M6", "系统通知", "平台将于今晚维护")
        Backend.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val texts = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("系统通知", "平台将于今晚维护", "知道了")))
        // opening a notification brings the main screen back
        JPushStandIn.notificationOpened(app, NotificationMessage())
        Backend.waitUntil { true }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun newOrderPushRefreshesHomeAndPushTipOpensSettings() {
        Backend.state().merchants[0]["push_fails"] = "3"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)!!
        Backend.waitUntil { tabs.getTabAt(0)?.text == "待发单(2)" }
        // A copy of order 1001 with a new id and the current time adds one pending order, taking
        // the tab from 2 to 3 once the M1 push refreshes the home.
        val order = HashMap(Backend.state().orders.first { it["order_id"] == "1001" })
        order["order_id"] = "9001"
        order["order_time"] = System.currentTimeMillis() / 1000
        Backend.state().orders.add(order)
        push("M1")
        Backend.waitUntil { tabs.getTabAt(0)?.text == "待发单(3)" }
        // extras without an event, or none at all, still refresh the home and are logged
        Backend.state().orders.add(HashMap(order).apply { put("order_id", "9002") })
        // Empty extras and extras with no event both still refresh the home; the one new order
        // 9002 takes the count to 4.
        for (extras in listOf("", "{\"order_id\":\"9002\"}")) {
            JPushStandIn.notificationArrived(app, NotificationMessage().apply { notificationExtras = extras })
        }
        Backend.waitUntil { tabs.getTabAt(0)?.text == "待发单(4)" }
        // Three arrivals were logged: the M1 push and the two without an event.
        assertEquals(3, LitePal.findAll(LogEvent::class.java).count { it.event!!.startsWith("onNotifyMessageArrived") })

        // the bell's push tip opens the push settings
        activity.findViewById<View>(R.id.fl_bell)!!.performClick()
        // The tip dialog may be a child fragment, so each fragment's child manager is searched as
        // well.
        Backend.waitUntil { activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments + it }.any { it is DialogFragment && it.isAdded } }
        // The last added dialog is the one the bell just opened.
        val dialog = activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments + it }.filterIsInstance<DialogFragment>().last { it.isAdded }
        val tips = dialog.requireView().findViewById<RecyclerView>(R.id.recycler_view)!!
        // The tip list binds rows only after it is measured and laid out.
        tips.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        tips.layout(0, 0, 1080, tips.measuredHeight)
        val row = (0 until tips.childCount).map { tips.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tv_title)!!.text == "推送异常" }
        assertEquals("去设置", row.findViewById<TextView>(R.id.tv_main_button)!!.text)
        row.findViewById<View>(R.id.tv_main_button)!!.performClick()
        assertEquals(PushSettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /**
     * Lists the four vendor panels in a fixed order, each entry saying whether that panel is
     * visible.
     */
    private fun panels(activity: KeepAliveSettingActivity) =
        listOf(R.id.ll_huawei, R.id.ll_oppo, R.id.ll_vivo, R.id.ll_xiaomi).map { activity.findViewById<View>(it)!!.visibility == View.VISIBLE }

    /**
     * Hidden views are included here; only the view's type decides whether its text is collected.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the first TextView, depth-first, whose text equals the label, or null.
     */
    private fun button(view: View, text: String): View? = when {
        view is TextView && view.text == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { button(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun keepAliveSettingsOpenTheVendorScreens() {
        Backend.later()
        ShadowBuild.setManufacturer("HUAWEI")
        val activity = Robolectric.buildActivity(KeepAliveSettingActivity::class.java).setup().get()
        assertEquals(listOf(true, false, false, false), panels(activity))
        button(activity.window.decorView, "启动管理")!!.performClick()
        // The startup-management button starts the vendor's own screen by explicit component name.
        assertEquals("com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            shadowOf(activity).nextStartedActivity.component!!.className)
        button(activity.window.decorView, "忽略电池优化")!!.performClick()
        val battery = shadowOf(activity).nextStartedActivity
        // Without the exemption, the battery button asks for it for this package.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:${app.packageName}", battery.dataString)
        // Once the package is exempted, the same button only toasts.
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        Backend.later()
        button(activity.window.decorView, "忽略电池优化")!!.performClick()
        assertEquals("已开启", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun keepAlivePanelFollowsTheManufacturer() {
        // Each manufacturer maps to the index of the one panel expected visible, and -1 means
        // none. For panel 1, List(4) { it == 1 } gives [false, true, false, false]; for -1 all
        // four are false. The lower-case first entry is expected on panel 0.
        val expected = mapOf("honor" to 0, "OPPO" to 1, "vivo" to 2, "Xiaomi" to 3, "samsung" to -1)
        for ((maker, panel) in expected) {
            ShadowBuild.setManufacturer(maker)
            val activity = Robolectric.buildActivity(KeepAliveSettingActivity::class.java).setup().get()
            // The manufacturer is the failure message, so a failing case names itself.
            assertEquals(maker, List(4) { it == panel }, panels(activity))
        }
    }
}
