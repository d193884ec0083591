package com.evsatro.runfast.ui.dialog

import android.content.Context
import androidx.recyclerview.widget.DividerItemDecoration

/** 列表项之间的分隔线 */
class MyDividerItemDecoration(context: Context, orientation: Int) : DividerItemDecoration(context, orientation)
