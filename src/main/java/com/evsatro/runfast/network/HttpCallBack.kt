/*
 * Callback for one request: the resulting URL on success, or a message on failure.
 */
package com.evsatro.runfast.network

/**
 * 单次请求的结果回调（上传图片返回其地址）。
 */
interface HttpCallBack {
    fun onSuccess(url: String)

    fun onFailure(msg: String)
}
