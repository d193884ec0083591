/*
 * Wraps a click listener so that a click within intervalMs of the last accepted one is dropped.
 * lastClickTime is captured per call, so each view keeps its own timer, and zero means no click
 * yet.
 */
package com.evsatro.runfast.utils

import android.os.SystemClock
import android.view.View

/**
 * 防重复点击：距上次有效点击不足 intervalMs 的点击被忽略
 */
fun View.throttleClicks(intervalMs: Long = 500, block: (View) -> Unit) {
    var lastClickTime = 0L
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime != 0L && now - lastClickTime < intervalMs) return@setOnClickListener
        lastClickTime = now
        block(view)
    }
}
