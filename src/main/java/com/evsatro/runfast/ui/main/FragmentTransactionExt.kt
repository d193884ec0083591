/*
 * Extension that switches the fragment shown in a container inside an existing transaction and
 * returns that transaction for the caller to commit.
 */
package com.evsatro.runfast.ui.main

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

/**
 * 切换容器中的Fragment：移除 from（为 null 时保留原有的），已添加的 to 直接显示，否则添加
 */
fun FragmentTransaction.safeSwitch(containerId: Int, from: Fragment?, to: Fragment): FragmentTransaction {
    if (from != null && from.isAdded) remove(from)
    return if (to.isAdded) show(to) else add(containerId, to)
}
