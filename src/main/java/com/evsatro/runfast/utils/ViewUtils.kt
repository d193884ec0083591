/*
 * Sets a TextView's text with clickText turned into a colored, optionally underlined link that
 * passes taps to the listener.
 */
package com.evsatro.runfast.utils

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorRes

/**
 * 把 content 中的 clickText 设为带颜色的可点击文字（underline 决定是否加下划线）
 */
fun createSpannerString(
    textView: TextView,
    content: String,
    clickText: String,
    underline: Boolean,
    @ColorRes colorRes: Int,
    listener: View.OnClickListener
) {
    val spannable = SpannableString(content)
    // Only the first match is linked. If clickText is absent, the plain content is still set and
    // no span is added.
    val start = content.indexOf(clickText)
    if (start >= 0) {
        val color = colorResources(colorRes)
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                listener.onClick(widget)
            }

            // The paint is set directly, so the span uses the resolved resource color instead of
            // the TextView's link color.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = color
                ds.isUnderlineText = underline
            }
        }, start, start + clickText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    textView.text = spannable
    // LinkMovementMethod is what delivers taps to a ClickableSpan; without it onClick never fires.
    textView.movementMethod = LinkMovementMethod.getInstance()
    // A transparent highlight hides the background that a tapped span would otherwise show.
    textView.highlightColor = Color.TRANSPARENT
}
