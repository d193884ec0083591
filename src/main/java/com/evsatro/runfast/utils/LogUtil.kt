package com.evsatro.runfast.utils

import timber.log.Timber

/**
 * 调试日志，经 Application 中种下的 Timber 树输出
 */
object LogUtil {

    @JvmStatic
    fun d(tag: String, msg: String?) {
        Timber.tag(tag).d(msg)
    }
}
