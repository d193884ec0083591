package com.evsatro.runfast.image.imageUploader

/**
 * 图片上传过程回调
 */
interface IImageUploader {
    fun onStart()

    fun onSuccess(url: String)

    fun onFail(msg: String)

    // ImageUploader 以此名通知失败
    fun onFailure(msg: String) = onFail(msg)

    fun onFinish()
}
