/*
 * Serves a fixed list of existing fragments to ViewPager2, keyed by parallel stable ids.
 */
package com.evsatro.runfast.ui.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * ViewPager2 的页面适配器：fragments 与 ids 一一对应（ids 为各页的稳定 id）
 */
class MainFragmentAdapter(
    private val fragments: List<Fragment>,
    private val ids: List<Long>,
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle
) : FragmentStateAdapter(fragmentManager, lifecycle) {

    override fun getItemCount(): Int = fragments.size

    /**
     * Returns the instance already in the list instead of building a new one.
     */
    override fun createFragment(position: Int): Fragment = fragments[position]

    /**
     * FragmentStateAdapter uses getItemId and containsItem to decide which fragments to keep when
     * the data changes, so the ids must be unique and have the same order as the fragments.
     */
    override fun getItemId(position: Int): Long = ids[position]

    override fun containsItem(itemId: Long): Boolean = ids.contains(itemId)
}
