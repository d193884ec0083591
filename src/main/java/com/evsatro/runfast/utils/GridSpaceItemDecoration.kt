/*
 * Spaces grid items evenly by splitting each column gap between the cells on either side and
 * giving every row except the first a top gap.
 */
package com.evsatro.runfast.utils

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 网格等间距：行间距 rowSpacing、列间距 columnSpacing（px），四周不留边
 */
class GridSpaceItemDecoration(
    private val spanCount: Int,
    private val rowSpacing: Int,
    private val columnSpacing: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val column = position % spanCount
        // 每列分到的左右间距之和相同，列宽因此一致
        outRect.left = column * columnSpacing / spanCount
        // With spanCount 3 and columnSpacing 30, the columns get left/right insets of 0/20, 10/10
        // and 20/0.
        outRect.right = columnSpacing - (column + 1) * columnSpacing / spanCount
        if (position >= spanCount) {
            outRect.top = rowSpacing
        }
    }
}
