/*
 * Declares four upload callbacks: a URL is passed on success and a message on failure.
 */
package com.evsatro.runfast.image.imageUploader

/**
 * 图片上传过程回调
 */
interface IImageUploader {
    fun onStart()

    fun onSuccess(url: String)

    fun onFail(msg: String)

    fun onFinish()
}
