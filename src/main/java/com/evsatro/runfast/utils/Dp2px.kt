package com.evsatro.runfast.utils

/**
 * dp 转 px（四舍五入），与 Int.dp2px() 相同
 */
fun dp2px(dp: Int): Int = CommonUtils.dp2px(dp.toFloat())

fun getPx(dp: Int): Int = dp2px(dp)
