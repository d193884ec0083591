package com.evsatro.runfast.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * 通知详情中的图片区（通知详情页的布局引用）
 */
class NoticeImgsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr)
