/*
 * Registers itself as a global layout listener on the root view when it is constructed. On each
 * layout pass it compares the window's visible frame with the root height. When the hidden part
 * crosses a quarter of that height, it flips the open flag and notifies every added listener once
 * per change.
 */
package com.evsatro.runfast.utils

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * 监听软键盘开合：根布局可见高度比整体高度少出 1/4 以上视为键盘弹出
 */
class SoftKeyboardStateHelper(private val activityRootView: View) :
    ViewTreeObserver.OnGlobalLayoutListener {

    interface SoftKeyboardStateListener {
        fun onSoftKeyboardOpened(keyboardHeightInPx: Int)
        fun onSoftKeyboardClosed()
    }

    private val listeners = ArrayList<SoftKeyboardStateListener>()
    /**
     * Holds the last reported state, so listeners hear only changes and not every layout pass.
     */
    private var isSoftKeyboardOpened = false

    init {
        activityRootView.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    override fun onGlobalLayout() {
        val rect = Rect()
        activityRootView.getWindowVisibleDisplayFrame(rect)
        val totalHeight = activityRootView.rootView.height
        val heightDiff = totalHeight - (rect.bottom - rect.top)
        // On a 2000 px root, a keyboard that hides 800 px gives 800 > 500, so opened is reported
        // with 800. A difference of exactly 500 triggers neither branch.
        if (!isSoftKeyboardOpened && heightDiff > totalHeight / 4) {
            isSoftKeyboardOpened = true
            listeners.forEach { it.onSoftKeyboardOpened(heightDiff) }
        } else if (isSoftKeyboardOpened && heightDiff < totalHeight / 4) {
            isSoftKeyboardOpened = false
            listeners.forEach { it.onSoftKeyboardClosed() }
        }
    }

    fun addSoftKeyboardStateListener(listener: SoftKeyboardStateListener) {
        listeners.add(listener)
    }
}
