/*
 * Gets images from the camera or the album through ImageSelect, uploads each one through
 * UploadImgModel and reports progress to an IImageUploader. Every public entry calls onStart,
 * sends picker errors to onFail and passes the picked paths to upload. upload counts the answers
 * to know when to call onFinish. destroy passes straight through to the model.
 */
package com.evsatro.runfast.image.imageUploader

import android.content.Context
import com.evsatro.runfast.image.Base64BitmapUtil
import com.evsatro.runfast.image.imageGetter.ImageSelect
import com.evsatro.runfast.network.HttpCallBack

class ImageUploader {
    /**
     * The model is built on first use. If destroy is called before any upload, it is built just to
     * be destroyed.
     */
    private val uploadImgModel by lazy { UploadImgModel() }

    fun uploadImageFromCamera(context: Context, imageUploader: IImageUploader) {
        imageUploader.onStart()
        ImageSelect.takePhone(context, false, 0, 0, { imageUploader.onFail(it) }) {
            upload(it, imageUploader)
        }
    }

    fun uploadImageFromCubCamera(context: Context, width: Int, height: Int, imageUploader: IImageUploader) {
        imageUploader.onStart()
        // Unlike uploadImageFromCamera, this passes true with the caller's width and height
        // instead of false, 0, 0.
        ImageSelect.takePhone(context, true, width, height, { imageUploader.onFail(it) }) {
            upload(it, imageUploader)
        }
    }

    fun uploadImageFromAlbum(context: Context, count: Int, imageUploader: IImageUploader) {
        imageUploader.onStart()
        ImageSelect.selectImage(context, count, false, 0, 0, { imageUploader.onFail(it) }) {
            upload(it, imageUploader)
        }
    }

    fun uploadImageCubFromAlbum(context: Context, width: Int, height: Int, imageUploader: IImageUploader) {
        imageUploader.onStart()
        // Always asks for exactly one image, whereas uploadImageFromAlbum lets the caller choose
        // how many.
        ImageSelect.selectImage(context, 1, true, width, height, { imageUploader.onFail(it) }) {
            upload(it, imageUploader)
        }
    }

    /**
     * Each path is sent as a base64 data URI. onSuccess or onFail fires per image, and onFinish
     * fires once after all have answered. An empty list sends nothing and never calls onFinish.
     */
    private fun upload(images: List<String>, imageUploader: IImageUploader) {
        // Entries have already called onStart before picking, so listeners get onStart twice for
        // each pick.
        imageUploader.onStart()
        // One-element arrays act as mutable counters that the callbacks can share. For example,
        // with 3 paths, onFinish fires on the third answer, whether that answer is a success or a
        // failure.
        val totalCount = intArrayOf(images.size)
        val doneCount = intArrayOf(0)
        for (path in images) {
            val base64String = Base64BitmapUtil.imageToBase64(path)
            // The data-URI prefix is always jpg, whatever the source file type.
            uploadImgModel.uploadImg("data:image/jpg;base64," + base64String, object : HttpCallBack {
                override fun onSuccess(url: String) {
                    doneCount[0]++
                    imageUploader.onSuccess(url)
                    // every image has been answered
                    if (doneCount[0] == totalCount[0]) {
                        imageUploader.onFinish()
                    }
                }

                override fun onFailure(msg: String) {
                    // Failures count as answers too, so onFinish still fires when every upload
                    // fails.
                    doneCount[0]++
                    imageUploader.onFail(msg)
                    if (doneCount[0] == totalCount[0]) {
                        imageUploader.onFinish()
                    }
                }
            })
        }
    }

    fun destroy() {
        uploadImgModel.destroy()
    }
}
