/*
 * Drives the common-address flow end to end under Robolectric, starting from the Flutter host
 * activity, which receives the module's request to select a common address. Each new screen is
 * built from the intent the previous screen started, so the steps form a single chain of
 * activities. After each step the test checks both the UI and the backend's address rows. The
 * steps have to run in this order: adding creates a third row, and the edit, delete and choose
 * steps then reach rows by their position in the list.
 */
package com.evsatro.runfast.ui.sendOrder

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.runfast.R
import com.evsatro.runfast.map.view.MapContainerView
import com.evsatro.runfast.model.CommonAddress
import com.evsatro.runfast.testing.Backend
import com.evsatro.runfast.ui.flutter.MethodChannelConst
import com.evsatro.runfast.ui.flutter.MyFlutterActivity
import com.evsatro.runfast.ui.searchAddress.MapSearchAddressActivity
import backend.State
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Common addresses (J26): the module's list, adding (with its empty-field message), editing, deleting, choosing one. */
@RunWith(RobolectricTestRunner::class)
class AddAddressActivityTest {

    /**
     * Calls Backend.later before the click, as the delete step also does before confirming. It
     * then blocks until the latest toast shows the expected text, which lets the asynchronous save
     * finish before the next assertion.
     */
    private fun clickExpectingToast(view: View, toast: String) {
        Backend.later()
        view.performClick()
        Backend.waitUntil { ShadowToast.getTextOfLatestToast() == toast }
    }

    /**
     * Measures and lays out at a fixed 1080x1920 so the RecyclerView creates item views for its
     * rows. The edit and choose steps call it only for this side effect, before getChildAt. It
     * returns each row's tv_address text from the top down.
     */
    private fun rows(list: RecyclerView): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_address)!!.text.toString() }
    }

    /**
     * The address rows whose merchant_id is "1". The add step reads the newest of them through
     * last(), and the edit step checks that the count stays the same.
     */
    private fun mine() = State.findAll(Backend.state().addresses, "merchant_id", "1")

    /**
     * Follows the intent that `from` started most recently and runs the new activity through
     * setup. nextStartedActivity consumes that intent, so each start can be followed only once.
     */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T =
        Robolectric.buildActivity(cls, shadowOf(from).nextStartedActivity).setup().get()

    @Test
    fun addsEditsDeletesAndChoosesACommonAddress() {
        Backend.reset()
        Backend.login("13800000001", "123456")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val flutter = Robolectric.buildActivity(MyFlutterActivity::class.java).setup().get()
        val module = MethodChannel.named(MethodChannelConst.MODULE_CHANNEL_NAME)
        // This module call is what makes the Flutter host start CommonAddressActivity, and next
        // then picks that activity up.
        module.callFromModule(MethodChannelConst.SELECT_COMMON_ADDRESS, null, null)
        val list = next(flutter, CommonAddressActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.rv_content)!!
        // The seeded merchant starts with two common addresses. After the add there are three, and
        // after the delete there are two again.
        Backend.waitUntil { rv.adapter!!.itemCount == 2 }

        // add: the phone is missing at first
        list.findViewById<View>(R.id.btn_add)!!.performClick()
        val add = next(list, AddAddressActivity::class.java)
        assertEquals("新增地址", add.findViewById<TextView>(R.id.tv_title)!!.text)
        add.findViewById<EditText>(R.id.et_name)!!.setText("周先生")
        // Only the name is filled in at this point, so saving is refused with "请补全信息" and nothing
        // is stored.
        clickExpectingToast(add.findViewById(R.id.btn_save)!!, "请补全信息")
        add.findViewById<EditText>(R.id.et_tel)!!.setText("13300000009")
        add.findViewById<View>(R.id.ll_address)!!.performClick()
        val picker = next(add, MapSearchAddressActivity::class.java)
        // The AMap MapView is the first child of MapContainerView. Dragging it gives the picker a
        // location, and confirm stays disabled until the picker has one.
        val map = (picker.findViewById<MapContainerView>(R.id.map_view)!!.getChildAt(0) as com.amap.api.maps.MapView).map
        map.dragTo(com.amap.api.maps.model.LatLng(30.6691, 104.0551))
        Backend.waitUntil { picker.findViewById<View>(R.id.btn_confirm)!!.isEnabled }
        picker.findViewById<View>(R.id.btn_confirm)!!.performClick()
        // Robolectric does not deliver activity results by itself, so the picker's result code and
        // intent are fed back to the add screen by hand. The choose step does the same thing for
        // the Flutter host.
        shadowOf(add).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("宽窄巷子", add.findViewById<TextView>(R.id.tv_address)!!.text.toString())
        add.findViewById<EditText>(R.id.et_address_details)!!.setText("3号院")
        clickExpectingToast(add.findViewById(R.id.btn_save)!!, "新增成功")
        // The stored tag is "lng,lat" with three decimals: dragging to (30.6691, 104.0551) is
        // stored as "104.055,30.669", longitude first.
        val added = mine().last()
        assertEquals(listOf("周先生", "13300000009", "宽窄巷子", "3号院", "104.055,30.669"),
            listOf("contact_name", "contact_tel", "address", "detail", "tag").map { State.str(added[it]) })
        // Returning from the add screen refreshes the list, which then has three rows.
        Backend.waitUntil { rv.adapter!!.itemCount == 3 }

        // edit the new one: another phone
        rows(rv)
        // Index 2 is the address just added, the last of the three rows.
        rv.getChildAt(2).findViewById<View>(R.id.tv_edit)!!.performClick()
        val edit = next(list, AddAddressActivity::class.java)
        assertEquals("编辑地址", edit.findViewById<TextView>(R.id.tv_title)!!.text)
        // The edit screen is prefilled from the stored row, so the detail typed during the add
        // shows up here.
        assertEquals("3号院", edit.findViewById<EditText>(R.id.et_address_details)!!.text.toString())
        edit.findViewById<EditText>(R.id.et_tel)!!.setText("13300000010")
        clickExpectingToast(edit.findViewById(R.id.btn_save)!!, "编辑成功")
        assertEquals("13300000010", State.str(mine().last()["contact_tel"]))
        // The size stays at three, so the save updated the row in place instead of adding a new
        // one.
        assertEquals(3, mine().size)

        // delete the first one, after confirming
        Backend.waitUntil { rows(rv)[2] == "宽窄巷子 3号院" }
        // Each row's text is the address and the detail joined by a space. Row 0 is the seeded
        // address with id 1, which the assertion below expects to be gone.
        rv.getChildAt(0).findViewById<View>(R.id.tv_edit)!!.performClick()
        val delete = next(list, AddAddressActivity::class.java)
        delete.findViewById<View>(R.id.btn_delete)!!.performClick()
        // Deleting asks for confirmation in an AlertDialog, and only the positive button goes on
        // to the delete request.
        Backend.later()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Backend.waitUntil { ShadowToast.getTextOfLatestToast() == "删除成功" }
        assertNull(State.find(Backend.state().addresses, "id", "1"))
        Backend.waitUntil { rv.adapter!!.itemCount == 2 }

        // choosing one hands it to the module
        rows(rv)
        // After the delete, index 1 is the address that was added and then edited. The module
        // should therefore receive its new phone and the same tag.
        rv.getChildAt(1).findViewById<View>(R.id.ll_item)!!.performClick()
        shadowOf(flutter).receiveResult(list.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        val sent = module.invokedCalls.last()
        assertEquals(MethodChannelConst.INVOKE_SELECT_COMMON_ADDRESS, sent.method)
        assertEquals(listOf("宽窄巷子", "13300000010", "104.055,30.669"), listOf("address", "contact_tel", "tag").map { sent.argument<String>(it) })
        // The id sent to the module equals the id of the CommonAddress in the list's result
        // intent. This ties the method-channel call to the row that was chosen.
        assertEquals((shadowOf(list).resultIntent.getSerializableExtra("commonAddress") as CommonAddress).id, sent.argument<String>("id"))
    }
}
