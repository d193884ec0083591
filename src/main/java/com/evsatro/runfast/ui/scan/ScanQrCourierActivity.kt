/*
 * Lets the user photograph or pick a courier's QR code and decodes it off the main thread. The
 * decoded text is returned as "scan_token" with RESULT_OK; when nothing is decoded, the page stays
 * open and shows a hint.
 */
package com.evsatro.runfast.ui.scan

import android.content.Intent
import com.evsatro.runfast.base.BaseActivityNoP
import com.evsatro.runfast.databinding.ScanQrCourierActivityBinding
import com.evsatro.runfast.image.imageGetter.ImageSelect
import kotlin.concurrent.thread

/**
 * 扫骑手码：拍下或从相册选择骑手出示的二维码，识别出的内容作为 "scan_token" 返回给发单页面
 */
class ScanQrCourierActivity : BaseActivityNoP<ScanQrCourierActivityBinding>() {

    override fun getViewBinding() = ScanQrCourierActivityBinding.inflate(layoutInflater)

    override fun initView() {
        binding.rlHead.tvTitle.text = "扫骑手码"
    }

    override fun initVariables() {
        binding.btnCamera.setOnClickListener {
            ImageSelect.takePhone(this, onError = { toast(it) }, callback = ::decode)
        }
        binding.btnAlbum.setOnClickListener {
            ImageSelect.selectImage(this, onError = { toast(it) }, callback = ::decode)
        }
    }

    override fun fetchData() {}

    private fun decode(paths: List<String>) {
        // Only the first chosen image is decoded, and an empty selection does nothing.
        val path = paths.firstOrNull() ?: return
        // Decoding an image file is slow, so it runs on a worker thread and only the result is
        // handed back to the UI thread.
        thread {
            val token = ImageSelect.decodeQRCodeFromPath(path)
            runOnUiThread {
                if (token.isNullOrEmpty()) {
                    toast("未识别到骑手二维码，请重新选择")
                } else {
                    setResult(RESULT_OK, Intent().putExtra("scan_token", token))
                    finish()
                }
            }
        }
    }
}
