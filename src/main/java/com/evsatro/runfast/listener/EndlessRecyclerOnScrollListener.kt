/*
 * Records the direction of the latest scroll step and, when scrolling stops, asks a
 * LinearLayoutManager whether the last item is fully on screen.
 */
package com.evsatro.runfast.listener

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * 列表向上滑到最后一条完全可见并停下时回调 onLoadMore
 */
abstract class EndlessRecyclerOnScrollListener : RecyclerView.OnScrollListener() {

    private var isSlidingUpward = false

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // A positive dy means the content moved toward its end; a zero or negative last step
        // prevents the next load check.
        isSlidingUpward = dy > 0
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState != RecyclerView.SCROLL_STATE_IDLE || !isSlidingUpward) return
        // Other layout managers never trigger loading.
        val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        if (manager.findLastCompletelyVisibleItemPosition() == manager.itemCount - 1) {
            onLoadMore()
        }
    }

    abstract fun onLoadMore()
}
