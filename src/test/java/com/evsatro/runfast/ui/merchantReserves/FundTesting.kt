package com.evsatro.runfast.ui.merchantReserves

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.runfast.testing.Backend
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Test helpers for the reserve-fund and order-count screens. */
object FundTesting {

    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id)!!.text.toString()

    /** Lays the list out tall enough for every row and returns the rows. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Clicks the view of the row whose texts contain text. */
    fun clickRow(list: RecyclerView, text: String, id: Int) {
        rows(list).first { texts(it).contains(text) }.findViewById<View>(id)!!.performClick()
        Backend.waitUntil { true }
    }

    /** Clicks and waits for the toast it should give (ToastUtils drops a toast within 1 s of the last). */
    fun clickExpectingToast(view: View, toast: String) {
        Backend.later()
        ShadowToast.reset()
        view.performClick()
        Backend.waitUntil { toast == ShadowToast.getTextOfLatestToast() }
    }

    /** The next activity the activity started (waited for), skipping none. */
    fun next(a: Activity): Intent {
        Backend.waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity
    }

    /** Waits until the activity has started one of cls, passing over others (permission requests...). */
    fun waitStarted(a: Activity, cls: Class<*>): Intent {
        var found: Intent? = null
        Backend.waitUntil {
            var i = shadowOf(a).nextStartedActivity
            while (i != null && found == null) {
                if (i.component?.className == cls.name) found = i
                i = shadowOf(a).nextStartedActivity
            }
            found != null
        }
        return found!!
    }

    /** Scrolls the list to its end as a user would, so that its load-more listener runs. */
    @Suppress("UNCHECKED_CAST")
    fun scrollToEnd(list: RecyclerView) {
        rows(list)
        val field = RecyclerView::class.java.getDeclaredField("mScrollListeners").apply { isAccessible = true }
        for (l in ArrayList(field.get(list) as List<RecyclerView.OnScrollListener>)) {
            l.onScrolled(list, 0, 10)
            l.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE)
        }
    }

    fun dialog(a: FragmentActivity, tag: String) =
        a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
}
