/*
 * Drives RiderManagerActivity under Robolectric against the test Backend, logged in as a merchant
 * whose data starts with two riders. After each action it checks both the list on screen and the
 * backend's rider records. setUp resets the backend, logs in, builds the activity and waits for
 * two rows, so each test starts from the same data. The helpers read row texts through Views, keep
 * only merchant "1"'s riders, and read the Rider parcelable from the activity's result intent. The
 * main test runs add, edit, make-default and delete in one sequence, and each step relies on the
 * state the step before it left.
 */
package com.evsatro.runfast.ui.rider

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.runfast.R
import com.evsatro.runfast.model.Rider
import com.evsatro.runfast.testing.Backend
import com.evsatro.runfast.ui.rider.Views.click
import com.evsatro.runfast.ui.rider.Views.row
import com.evsatro.runfast.ui.rider.Views.rows
import com.evsatro.runfast.ui.rider.Views.texts
import com.evsatro.runfast.ui.rider.Views.waitDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The merchant's riders for self delivery (J17): list, add, edit, default, delete, and the rider handed back. */
@RunWith(RobolectricTestRunner::class)
class RiderManagerActivityTest {

    /**
     * Set in setUp and reassigned in the second test, so every helper reads from whichever
     * activity was built last.
     */
    private lateinit var activity: RiderManagerActivity

    @Before
    fun setUp() {
        // The reset comes before login and build, so riders changed by an earlier test never reach
        // this one.
        Backend.reset()
        Backend.login("13800000001", "123456")
        activity = Robolectric.buildActivity(RiderManagerActivity::class.java).setup().get()
        // The rows are read only after the adapter holds both riders, so no assertion sees a list
        // that is still empty.
        Backend.waitUntil { list().adapter!!.itemCount == 2 }
    }

    private fun list() = activity.findViewById<RecyclerView>(R.id.rv_rider)!!
    /**
     * Only records whose merchant_id is the string "1" count, so the sizes and lookups below
     * ignore other merchants' riders.
     */
    private fun riders() = Backend.state().riders.filter { it["merchant_id"] == "1" }
    /**
     * Throws NoSuchElementException when no stored rider has that name, which fails the test at
     * that line.
     */
    private fun rider(name: String) = riders().first { it["courier_name"] == name }
    /**
     * Views.texts skips hidden views, so this takes the first visible text under each row's name
     * view.
     */
    private fun names() = rows(list()).map { texts(it.findViewById<View>(R.id.tv_name)!!).first() }
    /**
     * Null when the activity has set no result intent or the intent has no "rider" extra.
     */
    private fun returned() = shadowOf(activity).resultIntent?.getParcelableExtra<Rider>("rider")

    /** Fills the add/edit dialog and confirms; returns the dialog's view. */
    private fun fill(name: String?, tel: String?, makeDefault: Boolean = false): View {
        // A null argument leaves that field as it is. This lets a refused confirm be retried with
        // only the missing field filled in.
        val v = waitDialog(activity, "AddRiderInfoDialog")
        name?.let { v.findViewById<EditText>(R.id.et_courier_name)!!.setText(it) }
        tel?.let { v.findViewById<EditText>(R.id.et_courier_tel)!!.setText(it) }
        // A click toggles the switch rather than setting it, so it is only pressed when asked.
        if (makeDefault) click(v.findViewById(R.id.sw_def)!!)
        click(v.findViewById(R.id.btn_confirm)!!)
        return v
    }

    @Test
    fun ridersAreAddedEditedMadeDefaultAndDeleted() {
        // the default rider first, handed back to the caller
        assertEquals(listOf("陈小二", "周小五"), names())
        // The select marker shows on the rider that is handed back, here the stored default.
        assertEquals(View.VISIBLE, row(list(), "陈小二").findViewById<View>(R.id.tv_select)!!.visibility)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("陈小二", returned()!!.courier_name)

        // an empty name is stopped before any request
        click(activity.findViewById(R.id.bt_add)!!)
        // Only the tel is typed. The refusal toast and the unchanged count of 2 show that nothing
        // was saved, and the dialog stays open for the next fill.
        fill(null, "13500000009")
        assertEquals("请填写配送员信息", ShadowToast.getTextOfLatestToast())
        assertEquals(2, riders().size)
        // added as the new default: it leads the list
        fill("孙小七", null, makeDefault = true)
        Backend.waitUntil { names() == listOf("孙小七", "陈小二", "周小五") }
        // Defaults are stored as the strings "1" and "0". Making one rider default clears the flag
        // on the previous default.
        assertEquals("1", rider("孙小七")["is_default"])
        assertEquals("0", rider("陈小二")["is_default"])
        // A successful save closes the add dialog, so no shown dialog with that tag is left.
        assertNull(Views.dialog(activity, "AddRiderInfoDialog"))

        // edit: the dialog shows the rider; a default rider stays default
        click(row(list(), "孙小七").findViewById(R.id.iv_edit)!!)
        val edit = fill("孙七", "13500000010")
        // The edit dialog shows the default marker for a rider that is already default.
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.tv_def)!!.visibility)
        Backend.waitUntil { names().first() == "孙七" }
        // Only the tel and the default flag are compared. The default flag is still "1" after the
        // edit.
        assertEquals(mapOf("courier_tel" to "13500000010", "is_default" to "1"), rider("孙七").filterKeys { it == "courier_tel" || it == "is_default" })

        // manage: another rider made default is handed back
        click(activity.findViewById(R.id.bt_manager)!!)
        // Manage mode renames the button to its done label and gives each row its default radio
        // button.
        assertEquals("完成", activity.findViewById<TextView>(R.id.bt_manager)!!.text)
        click(row(list(), "周小五").findViewById(R.id.rb_def)!!)
        Backend.waitUntil { names().first() == "周小五" }
        // Making a rider default in manage mode also replaces the Rider in the result intent.
        assertEquals("周小五", returned()!!.courier_name)

        // delete after confirming
        click(row(list(), "陈小二").findViewById(R.id.tv_delete)!!)
        // Deleting takes effect only after the positive button of the confirmation dialog.
        click(waitDialog(activity, "SimpleDialog").findViewById(R.id.tv_positive)!!)
        Backend.waitUntil { names() == listOf("周小五", "孙七") }
        // The backend keeps the same order as the list, with the default first.
        assertEquals(listOf("周小五", "孙七"), riders().map { it["courier_name"] })
    }

    @Test
    fun deletingTheRiderHandedBackHandsNoneBack() {
        // the only rider, not the default, is handed back until it is deleted
        Backend.state().riders.removeIf { it["courier_name"] == "陈小二" }
        // A new activity is built after the default rider is removed from the backend. The one
        // from setUp is left aside.
        activity = Robolectric.buildActivity(RiderManagerActivity::class.java).setup().get()
        Backend.waitUntil { names() == listOf("周小五") }
        // With no default, the single remaining rider is still handed back.
        assertEquals("周小五", returned()!!.courier_name)
        click(row(list(), "周小五").findViewById(R.id.tv_delete)!!)
        click(waitDialog(activity, "SimpleDialog").findViewById(R.id.tv_positive)!!)
        Backend.waitUntil { names().isEmpty() }
        // Once the handed-back rider is deleted, the result falls back to cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
