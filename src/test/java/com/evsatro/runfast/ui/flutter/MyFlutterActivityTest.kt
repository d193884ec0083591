/*
 * Checks how MyFlutterActivity answers module calls on both channels and what screens they start.
 * Each call goes through callFromModule with one shared result that records, in order, success
 * values, error codes prefixed error:, or notImplemented. The single test compares those answers
 * and the intents the activity started, and ends with logout, which must clear the token, start
 * LoginActivity on a cleared task and finish the host.
 */
package com.evsatro.runfast.ui.flutter

import android.content.Intent
import com.evsatro.runfast.global.GlobalVariables
import com.evsatro.runfast.testing.Backend
import com.evsatro.runfast.ui.login.LoginActivity
import com.evsatro.runfast.ui.webPage.WebPageActivity
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Flutter host (J36): the module's channel calls open native screens and are answered. */
@RunWith(RobolectricTestRunner::class)
class MyFlutterActivityTest {

    /**
     * The order matters: each answer is appended as its call completes.
     */
    private val answers = ArrayList<Any?>()
    private val result = object : MethodChannel.Result {
        override fun success(result: Any?) { answers.add(result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers.add("error:$errorCode") }
        override fun notImplemented() { answers.add("notImplemented") }
    }

    @Before
    fun setUp() {
        Backend.reset()
        Backend.login("13800000001", "123456")
    }

    @Test
    fun channelCallsOpenNativeScreensAndAnswer() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MyFlutterActivity::class.java).putExtra("module", "userCenter")
        val activity = Robolectric.buildActivity(MyFlutterActivity::class.java, intent).setup().get()
        val channel = MethodChannel.named(MethodChannelConst.CHANNEL_NAME)
        // Answered with the module extra, userCenter.
        channel.callFromModule(MethodChannelConst.GET_INIT_MODULE, null, result)
        // Answered with null, and a WebPageActivity is started.
        channel.callFromModule(MethodChannelConst.WEB_URL, mapOf("url" to "https://example.com/help"), result)
        assertEquals(WebPageActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        channel.callFromModule(MethodChannelConst.MAKING_CALL, mapOf("tel" to "13900000011"), result)
        // The call opens the dialer with ACTION_DIAL and is answered with null.
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)
        // An unknown method on the module channel is the fourth call, answered notImplemented.
        MethodChannel.named(MethodChannelConst.MODULE_CHANNEL_NAME).callFromModule("no_such_method", null, result)
        assertEquals(listOf("userCenter", null, null, "notImplemented"), answers)
        channel.callFromModule(MethodChannelConst.LOGOUT, null, result)
        assertEquals("", GlobalVariables.token)
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TASK must be among the login intent's flags.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(activity.isFinishing)
    }
}
