package com.evsatro.runfast.model

import java.io.Serializable

/**
 * 协议。agreement_type: 2 用户协议，4 隐私政策，其他为团队自定义协议。
 */
data class Agreement(
    val id: String = "",
    val title: String = "",
    val agreement_type: String = "",
    val update_time: String = "",
    val content: String? = null
) : Serializable
