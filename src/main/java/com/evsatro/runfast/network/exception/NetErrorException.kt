/*
 * Carries a code, an optional raw body and a message that is never empty: when no message is
 * given, the text is chosen from the code.
 */
package com.evsatro.runfast.network.exception

/**
 * 网络请求错误。errorCode 为服务端返回的 code，或本地错误：0 解析错误，1 无网络，6 超时，7 连接失败，-99 其他。
 * response 为服务端原始返回体（非 JSON 的返回体也放在这里）。
 */
class NetErrorException : Exception {

    val errorCode: Int

    val response: String?

    override val message: String

    constructor(message: String?, errorCode: Int, response: String?) : super(message) {
        this.errorCode = errorCode
        this.response = response
        this.message = if (message.isNullOrEmpty()) describe(errorCode) else message
    }

    /**
     * For failures without a server answer; response stays null, and the message always comes from
     * the code.
     */
    constructor(cause: Throwable, errorCode: Int) : super(cause) {
        this.errorCode = errorCode
        this.response = null
        this.message = describe(errorCode)
    }

    private fun describe(code: Int): String = when (code) {
        0 -> "数据解析错误"
        1 -> "网络不可用，请检查网络设置"
        6 -> "网络连接超时，请稍后重试"
        7 -> "无法连接服务器，请稍后重试"
        -99 -> "未知错误"
        else -> "请求失败($code)"
    }
}
