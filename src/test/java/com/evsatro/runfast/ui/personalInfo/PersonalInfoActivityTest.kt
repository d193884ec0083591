package com.evsatro.runfast.ui.personalInfo

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import backend.State
import com.evsatro.runfast.R
import com.evsatro.runfast.StartApp
import com.evsatro.runfast.map.view.MapContainerView
import com.evsatro.runfast.testing.Backend
import com.evsatro.runfast.ui.flutter.MethodChannelConst
import com.evsatro.runfast.ui.flutter.MyFlutterActivity
import com.evsatro.runfast.ui.searchAddress.MapSearchAddressActivity
import com.evsatro.runfast.utils.ToastUtils
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/** The merchant profile (J27): region, store address, avatar and save, its checks and its leave guard. */
@RunWith(RobolectricTestRunner::class)
class PersonalInfoActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Backend.reset()
        Backend.login("13800000001", "123456")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, "android.permission.READ_MEDIA_IMAGES")
    }

    /** Opened as the Flutter module opens it, its profile and regions loaded. */
    private fun open(): PersonalInfoActivity {
        val flutter = Robolectric.buildActivity(MyFlutterActivity::class.java).setup().get()
        MethodChannel.named(MethodChannelConst.CHANNEL_NAME).callFromModule(MethodChannelConst.PUSH_NATIVE_PAGE, mapOf("page" to "personal_info"), null)
        val activity = Robolectric.buildActivity(PersonalInfoActivity::class.java, shadowOf(flutter).nextStartedActivity).setup().get()
        Backend.waitUntil { text(activity, R.id.tv_account) == "13800000001" && text(activity, R.id.tv_test) != "" }
        return activity
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    private fun clickExpectingToast(view: View, toast: String) {
        ToastUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
        ShadowToast.reset()
        view.performClick()
        Backend.waitUntil { ShadowToast.getTextOfLatestToast() == toast }
    }

    private fun merchant() = State.find(Backend.state().merchants, "merchant_id", "1")!!

    @Test
    fun savingChecksThePhoneAndTheRegion() {
        // a saved region the tree doesn't hold is shown as not chosen
        merchant()["province_name"] = "河北省"
        Backend.login("13800000001", "123456")
        val activity = open()
        assertEquals("请选择", text(activity, R.id.tv_test))
        activity.findViewById<EditText>(R.id.et_contact)!!.setText("123456")
        clickExpectingToast(activity.findViewById(R.id.btn_save)!!, "联系电话输入不正确")
        activity.findViewById<EditText>(R.id.et_contact)!!.setText("1234567")
        clickExpectingToast(activity.findViewById(R.id.btn_save)!!, "请将信息填写完整")
        assertEquals("13800000001", State.str(merchant()["contact_tel"]))
    }

    @Test
    fun aCityWithoutAreasOpensAndLeavingNeedsAnAddress() {
        @Suppress("UNCHECKED_CAST")
        (Backend.state().areas[0]["children"] as MutableList<Any>).add(mutableMapOf("id" to "510800", "name" to "广元市"))
        merchant().putAll(mapOf("city_name" to "广元市", "area_name" to "", "address" to ""))
        Backend.login("13800000001", "123456")
        val activity = open()
        assertEquals("请选择", text(activity, R.id.tv_test))
        clickExpectingToast(activity.findViewById(R.id.btn_back)!!, "请完善资料")
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }
}
