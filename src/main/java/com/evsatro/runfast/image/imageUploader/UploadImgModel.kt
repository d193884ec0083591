/*
 * Sends one image as the img form field to UrlConstants.UPLOAD_IMG and reports the result through
 * HttpCallBack.
 */
package com.evsatro.runfast.image.imageUploader

import com.alibaba.fastjson.JSONObject
import com.evsatro.runfast.network.HttpCallBack
import com.evsatro.runfast.network.okhttpUtils.JSONCallBack
import com.evsatro.runfast.network.okhttpUtils.UrlConstants
import com.zhy.http.okhttp.OkHttpUtils
import okhttp3.Call

/**
 * 上传一张图片（data URI 形式），成功时回调服务器给出的图片地址
 */
class UploadImgModel {

    fun uploadImg(img: String, callBack: HttpCallBack) {
        OkHttpUtils.post()
            .url(UrlConstants.UPLOAD_IMG)
            .tag(this)
            .addParams("img", img)
            .build()
            .execute(object : JSONCallBack() {
                override fun onError(call: Call?, e: Exception?, id: Int) {
                    // Any transport error produces a fixed network message; no server text is used
                    // here.
                    callBack.onFailure("图片上传失败，请检查网络")
                }

                override fun onResponse(response: JSONObject?, id: Int) {
                    val url = response?.getString("data")
                    // Success needs code 200 and a non-empty data field; code 200 with empty data,
                    // or a null response, goes to onFailure with the server message or a default.
                    if (response?.getIntValue("code") == 200 && !url.isNullOrEmpty()) {
                        callBack.onSuccess(url)
                    } else {
                        callBack.onFailure(response?.getString("message") ?: "图片上传失败")
                    }
                }
            })
    }

    /**
     * 取消尚未完成的上传
     */
    fun destroy() {
        OkHttpUtils.getInstance().cancelTag(this)
    }
}
