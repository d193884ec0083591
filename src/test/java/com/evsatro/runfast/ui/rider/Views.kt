package com.evsatro.runfast.ui.rider

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.runfast.testing.Backend

/** Test helpers for the rider, order-log and order-action screens: shown texts, list rows, open dialogs. */
internal object Views {
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Lays the list out so that its rows exist, and returns them. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun row(list: RecyclerView, text: String): View = rows(list).first { r -> texts(r).any { it.contains(text) } }

    /** Clicks the view and lets the main looper run what it started. */
    fun click(v: View) {
        v.performClick()
        Backend.waitUntil { true }
    }

    /** The shown dialog fragment of the tag, in the activity or a fragment of it. */
    fun dialog(activity: FragmentActivity, tag: String): DialogFragment? {
        fun all(fm: androidx.fragment.app.FragmentManager): List<androidx.fragment.app.Fragment> =
            fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
        return all(activity.supportFragmentManager).filterIsInstance<DialogFragment>().lastOrNull { it.tag == tag && it.isAdded }
    }

    fun waitDialog(activity: FragmentActivity, tag: String): View {
        Backend.waitUntil { dialog(activity, tag)?.view != null }
        return dialog(activity, tag)!!.requireView()
    }
}
