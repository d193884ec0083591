package com.evsatro.runfast.utils

/**
 * utils.EventBus 上传递的页面动作：type 为动作类别，action 为具体动作，code/msg 为附带数据
 */
data class ActionEvent(val type: Int, val action: Int, val code: Int, val msg: String?) {
    companion object {
        /** 页面跳转 */
        const val INTENT_ACTION = 1

        /** 跳转储备金充值 */
        const val JUMP_TO_DEPOSIT = 101
    }
}
