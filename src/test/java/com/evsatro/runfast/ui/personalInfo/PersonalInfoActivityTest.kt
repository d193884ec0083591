/*
 * Tests the merchant profile screen, opened the way the Flutter module opens it. Backend is reset
 * and logged in, and location, camera and image permissions are granted. open() waits for the
 * account and region texts so later steps see a loaded profile. One test edits the region on a
 * wheel picker, the store address on the map search screen and the avatar through the picture
 * selector and crop engine, then checks the saved merchant row. The others seed Backend's merchant
 * or area tree and log in again, to test the save checks and the leave guard when the region is
 * unknown.
 */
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
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import io.flutter.plugin.common.MethodChannel
import java.io.File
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
        // tv_test holds the region text and stays empty until the regions load, so waiting on it
        // keeps region steps from racing the load.
        Backend.waitUntil { text(activity, R.id.tv_account) == "13800000001" && text(activity, R.id.tv_test) != "" }
        return activity
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    private fun clickExpectingToast(view: View, toast: String) {
        Backend.later()
        // Clearing toasts first means an older toast with the same text cannot satisfy the wait.
        ShadowToast.reset()
        view.performClick()
        Backend.waitUntil { ShadowToast.getTextOfLatestToast() == toast }
    }

    /**
     * The merchant row with id 1, edited in place, so writes here change what Backend serves next.
     */
    private fun merchant() = State.find(Backend.state().merchants, "merchant_id", "1")!!

    @Test
    fun editsRegionAddressAndAvatarAndSavesThem() {
        val activity = open()
        assertEquals("四川省-成都市-锦江区", text(activity, R.id.tv_test))

        // region: 重庆市 / 市辖区 / 江北区 on the picker's wheels
        activity.findViewById<View>(R.id.tv_test)!!.performClick()
        val picker = ShadowDialog.getLatestDialog()
        val wheels = ArrayList<NumberPicker>()
        // Gathers NumberPickers depth-first, so wheels[0], wheels[1] and wheels[2] follow the
        // picker's column order.
        fun collect(v: View) { if (v is NumberPicker) wheels.add(v) else if (v is android.view.ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) } }
        collect(picker.window!!.decorView)
        // Only columns 0 and 2 are set to index 1, and column 1 stays on its first entry. Setting
        // value fires no listener, so onValueChange is called by hand to let the picker react as
        // it does to a real spin.
        for ((column, index) in listOf(0 to 1, 2 to 1)) {
            wheels[column].value = index
            shadowOf(wheels[column]).onValueChangeListener.onValueChange(wheels[column], 0, index)
        }
        // Depth-first search for the first TextView whose text matches exactly, or null when none
        // does.
        fun find(v: View, t: String): View? = if (v is TextView && v.text == t) v else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), t) } }
        find(picker.window!!.decorView, "确定")!!.performClick()
        assertEquals("重庆市-市辖区-江北区", text(activity, R.id.tv_test))

        // store address: the picker opens on the saved one; a drag picks the place next door
        activity.findViewById<View>(R.id.tv_common_address)!!.performClick()
        val request = shadowOf(activity).nextStartedActivity
        val map = Robolectric.buildActivity(MapSearchAddressActivity::class.java, request).setup().get()
        val amap = (map.findViewById<MapContainerView>(R.id.map_view)!!.getChildAt(0) as com.amap.api.maps.MapView).map
        // The camera starts on the saved store address's latitude, within 1e-6.
        assertEquals(30.6578, amap.cameraPosition.target.latitude, 1e-6)
        amap.dragTo(com.amap.api.maps.model.LatLng(30.6541, 104.0791))
        // The confirm button is enabled only after the dragged point has been resolved to a place.
        Backend.waitUntil { map.findViewById<View>(R.id.btn_confirm)!!.isEnabled }
        map.findViewById<View>(R.id.btn_confirm)!!.performClick()
        // The map screen's result is delivered to the profile by hand, with the same request
        // intent.
        shadowOf(activity).receiveResult(request, shadowOf(map).resultCode, shadowOf(map).resultIntent)
        assertEquals("总府路火锅店", text(activity, R.id.tv_common_address))

        // avatar from the album
        Backend.pictureTapLater()
        // Clearing the listener first means the wait below sees only the one set by this avatar
        // click.
        SelectorProviders.getInstance().selectorConfig?.onResultCallListener = null
        // The avatar click opens a chooser, and item 1 is taken as the album choice.
        activity.findViewById<View>(R.id.iv_avatar)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1L)
        Backend.waitUntil { SelectorProviders.getInstance().selectorConfig?.onResultCallListener != null }
        val image = File(app.cacheDir, "shop.jpg")
        // Writes a real 400x300 JPEG so the crop and the upload have a decodable file.
        image.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val config = SelectorProviders.getInstance().selectorConfig
        // CropResult is added as a fragment because onStartCrop takes a fragment to start from.
        val crop = StartApp.CropResult(arrayListOf(LocalMedia.generateLocalMedia(activity, image.absolutePath)), config.onResultCallListener)
        (activity as FragmentActivity).supportFragmentManager.beginTransaction().add(crop, "crop").commitNow()
        config.cropFileEngine.onStartCrop(crop, android.net.Uri.fromFile(image), android.net.Uri.fromFile(File(app.cacheDir, "cut.jpg")), ArrayList(), 69)
        val http = com.zhy.http.okhttp.OkHttpUtils.getInstance().okHttpClient.dispatcher()
        // Waits for the upload to reach Backend and for OkHttp to have no running calls, so the
        // photo URL is settled before saving.
        Backend.waitUntil { Backend.state().uploads.isNotEmpty() && http.runningCallsCount() == 0 }

        activity.findViewById<EditText>(R.id.et_contact)!!.setText("13900000001")
        clickExpectingToast(activity.findViewById(R.id.btn_save)!!, "商户信息修改成功！")
        assertTrue(activity.isFinishing)
        val m = merchant()
        // The tag puts longitude first: the drag to 30.6541, 104.0791 is saved as
        // "104.079,30.654". The city is stored as its code, the province and area by name.
        assertEquals(listOf("重庆市", "500100", "江北区", "总府路火锅店", "104.079,30.654", "13900000001"),
            listOf("province_name", "city", "area_name", "address", "tag", "contact_tel").map { State.str(m[it]) })
        // The photo is Backend's base URL plus uploads/ plus the key of the one uploaded file.
        assertEquals(backend.BackendServer.BASE_URL + "uploads/" + Backend.state().uploads.keys.single(), State.str(m["photo"]))
    }

    @Test
    fun savingChecksThePhoneAndTheRegion() {
        // a saved region the tree doesn't hold is shown as not chosen
        merchant()["province_name"] = "河北省"
        // Logging in again makes the session carry the edited merchant row.
        Backend.login("13800000001", "123456")
        val activity = open()
        assertEquals("请选择", text(activity, R.id.tv_test))
        // 123456 fails the phone check; 1234567 passes it, and the save then stops at the unchosen
        // region.
        activity.findViewById<EditText>(R.id.et_contact)!!.setText("123456")
        clickExpectingToast(activity.findViewById(R.id.btn_save)!!, "联系电话输入不正确")
        activity.findViewById<EditText>(R.id.et_contact)!!.setText("1234567")
        clickExpectingToast(activity.findViewById(R.id.btn_save)!!, "请将信息填写完整")
        // Neither failed save reaches Backend, so the stored phone is unchanged.
        assertEquals("13800000001", State.str(merchant()["contact_tel"]))
    }

    @Test
    fun aCityWithoutAreasOpensAndLeavingNeedsAnAddress() {
        // Adds a city with no children under the first province, so the picker has no areas to
        // offer for it.
        @Suppress("UNCHECKED_CAST")
        (Backend.state().areas[0]["children"] as MutableList<Any>).add(mutableMapOf("id" to "510800", "name" to "广元市"))
        merchant().putAll(mapOf("city_name" to "广元市", "area_name" to "", "address" to ""))
        Backend.login("13800000001", "123456")
        val activity = open()
        assertEquals("请选择", text(activity, R.id.tv_test))
        // With no address, both the back button and system back keep the screen open, and the
        // button also toasts.
        clickExpectingToast(activity.findViewById(R.id.btn_back)!!, "请完善资料")
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }
}
