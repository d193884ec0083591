/*
 * Lets the user pick gallery images or take a photo, behind a runtime-permission request with an
 * on-screen notice, and also reads a barcode from an image file. selectImage and takePhone share
 * one flow. Once permission is granted, PictureSelector opens, and a UCrop screen is added when
 * cropping is requested. Cropped results come back as crop paths. Other results are scaled by
 * loadScaled and re-encoded as JPEG files in cacheDir on a worker thread. Callbacks are posted
 * back to the main thread. decodeQRCodeFromPath subsamples the file with calculateInSampleSize
 * before handing its pixels to ZXing.
 */
package com.evsatro.runfast.image.imageGetter

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.evsatro.runfast.pop.PermissionNotifyPop
import com.evsatro.runfast.pop.PermissionNotifyType
import com.evsatro.runfast.utils.goAppPermissionDetail
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.engine.CompressFileEngine
import com.luck.picture.lib.engine.CropFileEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropImageEngine
import com.yanzhenjie.permission.AndPermission
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread

object ImageSelect {

    /**
     * Gallery entry point: maxSelect is passed straight to PictureSelector. onError receives a
     * message on cancel, on denial, or when a picked image can't be loaded. callback receives
     * either the crop paths or the re-encoded file paths.
     */
    fun selectImage(
        context: Context, maxSelect: Int = 1, crop: Boolean = false,
        cropWidth: Int = 0,
        cropHeight: Int = 0,
        onError: (msg: String) -> Unit,
        callback: (list: List<String>) -> Unit,
    ) {
        // The crop screen is added only when both target sizes are positive; without it the
        // pictures are re-encoded as when crop is false.
        val cropped = crop && cropWidth > 0 && cropHeight > 0
        (context as? FragmentActivity)?.takeIf { !it.isDestroyed }?.let { act ->
            PermissionNotifyPop.show(context, PermissionNotifyType.STORAGE)
            // This block runs only when context is a FragmentActivity that isn't destroyed;
            // otherwise the function returns silently and neither onError nor callback is ever
            // called.
            AndPermission.with(context as Activity).runtime()
                .permission(
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        // Below API 33 the legacy storage pair is requested.
                        arrayOf(
                            "android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                        )
                    } else {
                        // From API 33 (TIRAMISU) image access has its own media permission, so
                        // only READ_MEDIA_IMAGES is asked for.
                        arrayOf("android.permission.READ_MEDIA_IMAGES")
                    }
                )
                .onGranted {
                    // The permission notice is closed before the gallery opens, so it never covers
                    // the picker.
                    PermissionNotifyPop.dismiss()
                    PictureSelector.create(act)
                        .openGallery(SelectMimeType.ofImage())
                        .setMaxSelectNum(maxSelect)
                        .setImageEngine(GlideEngine.createGlideEngine())
                        .apply {
                            if (cropped) {
                                // The crop engine is attached only for the cropped case, and that
                                // same flag later chooses cutPath over path.
                                setCropEngine(ImageFileCropEngine(cropWidth, cropHeight))
                            }
                        }
                        .forResult(object : OnResultCallbackListener<LocalMedia> {
                            override fun onResult(result: ArrayList<LocalMedia>) {
                                // Each LocalMedia maps to one string, keeping the selection order.
                                // Cropped items yield cutPath, the UCrop output; the rest yield
                                // the selector's original path.
                                val path = result.map {
                                    if (cropped) {
                                        return@map it.cutPath
                                    }
                                    it.path
                                }
                                if (cropped) {
                                    callback.invoke(path)
                                } else {
                                    // Re-encode the picked images at a reduced size off the main thread
                                    val filesPath: ArrayList<File> = ArrayList()
                                    // The worker thread can't call back directly, so onError and
                                    // callback are posted through this main-looper handler.
                                    val mainHandler = Handler(Looper.getMainLooper())
                                    thread {
                                        path.forEach {
                                            // loadScaled blocks, which is why this runs inside
                                            // thread. The first image that fails ends the whole
                                            // batch, and files already written for earlier images
                                            // are not passed to callback.
                                            val glideBitmap = loadScaled(act, it) ?: run {
                                                // A picture Glide cannot load or decode is
                                                // reported through onError; nothing is handed back.
                                                mainHandler.post { onError.invoke("图片加载失败") }
                                                return@thread
                                            }
                                            // The name carries the timestamp plus the current list
                                            // size, so two images written in the same millisecond
                                            // still differ, e.g. compress_<ms>_0.jpg then
                                            // compress_<ms>_1.jpg.
                                            val file = File(
                                                act.cacheDir,
                                                "compress_${System.currentTimeMillis()}_${filesPath.size}.jpg"
                                            )
                                            val out = FileOutputStream(file)
                                            // Re-encoded at JPEG quality 90.
                                            glideBitmap.compress(
                                                Bitmap.CompressFormat.JPEG,
                                                90,
                                                out
                                            )
                                            out.flush()
                                            out.close()
                                            filesPath.add(file)
                                            // The file is only registered for deletion when the VM
                                            // exits; until then it stays in cacheDir and its path
                                            // stays valid for the caller.
                                            file.deleteOnExit()
                                        }
                                        // Runs once, after every image is written, with absolute
                                        // paths in selection order.
                                        mainHandler.post {
                                            callback(filesPath.map { f -> f.absolutePath })
                                        }
                                    }

                                }

                            }

                            // Cancelling the picker reports the same message as a denied
                            // permission, so the caller can't tell the two apart.
                            override fun onCancel() {
                                onError.invoke("用户取消选择")
                            }

                        })
                }
                .onDenied {
                    // On denial the app's permission settings page is opened, the notice is
                    // dismissed, and the error is reported, in that order.
                    goAppPermissionDetail(context)
                    PermissionNotifyPop.dismiss()
                    onError.invoke("用户取消选择")
                }
                .start()
        }
    }

    /**
     * Camera counterpart of selectImage with the same permission, crop and re-encode flow. It
     * differs only in the permission asked for, in having no maxSelect, in JPEG quality 100, and
     * in file names that carry no index.
     */
    fun takePhone(
        context: Context, crop: Boolean = false,
        cropWidth: Int = 0,
        cropHeight: Int = 0,
        onError: (msg: String) -> Unit,
        callback: (path: List<String>) -> Unit,
    ) {
        // Cropping needs both sizes positive; crop = true with a zero size silently falls back to
        // re-encoding.
        val cropped = crop && cropWidth > 0 && cropHeight > 0
        (context as? FragmentActivity)?.takeIf { !it.isDestroyed }?.let { act ->
            PermissionNotifyPop.show(context, PermissionNotifyType.CAMERA)
            // Only CAMERA is requested here; storage permission isn't asked for on this path.
            AndPermission.with(context as Activity)
                .runtime()
                .permission(
                    arrayOf("android.permission.CAMERA"),
                )
                .onGranted {
                    PermissionNotifyPop.dismiss()
                    PictureSelector.create(act)
                        .openCamera(SelectMimeType.ofImage())
                        .apply {
                            if (cropped) {
                                this.setCropEngine(ImageFileCropEngine(cropWidth, cropHeight))
                            }
                        }
                        .forResult(object : OnResultCallbackListener<LocalMedia> {
                            override fun onResult(result: ArrayList<LocalMedia>) {
                                val path = result.map {
                                    if (cropped) {
                                        return@map it.cutPath
                                    }
                                    it.path
                                }
                                if (cropped) {
                                    callback.invoke(path)
                                } else {
                                    val filesPath: ArrayList<File> = ArrayList()
                                    val mainHandler = Handler(Looper.getMainLooper())
                                    thread {
                                        path.forEach {
                                            // As in selectImage, one undecodable result aborts the
                                            // batch before callback runs.
                                            val glideBitmap = loadScaled(act, it) ?: run {
                                                // A picture Glide cannot load or decode is
                                                // reported through onError; nothing is handed back.
                                                mainHandler.post { onError.invoke("图片加载失败") }
                                                return@thread
                                            }
                                            // Named by timestamp alone, without the index that the
                                            // gallery path appends.
                                            val file = File(
                                                act.cacheDir,
                                                "compress_${System.currentTimeMillis()}.jpg"
                                            )
                                            val out = FileOutputStream(file)
                                            // Quality 100 here, against 90 for gallery picks.
                                            glideBitmap.compress(
                                                Bitmap.CompressFormat.JPEG,
                                                100,
                                                out
                                            )
                                            out.flush()
                                            out.close()
                                            filesPath.add(file)
                                            file.deleteOnExit()
                                        }
                                        mainHandler.post {
                                            callback(filesPath.map { f -> f.absolutePath })
                                        }
                                    }

                                }
                            }

                            override fun onCancel() {
                                onError.invoke("用户取消选择")
                            }

                        })
                }
                .onDenied {
                    goAppPermissionDetail(context)
                    PermissionNotifyPop.dismiss()
                    onError.invoke("用户取消选择")
                }
                .start()

        }

    }

    /**
     * Crop engine that PictureSelector calls with source and destination URIs. It launches UCrop
     * with a fixed aspect ratio and an output cap taken from width and height, and loads its
     * images through Glide.
     */
    private class ImageFileCropEngine(val width: Int, val height: Int) : CropFileEngine {
        override fun onStartCrop(
            fragment: Fragment,
            srcUri: Uri?,
            destinationUri: Uri?,
            dataSource: ArrayList<String>?,
            requestCode: Int
        ) {
            // Both URIs are force-unwrapped, so a null from PictureSelector throws
            // NullPointerException here. dataSource is forwarded so UCrop can step through several
            // images.
            buildOptions(width, height).let { options ->
                val uCrop = UCrop.of(srcUri!!, destinationUri!!, dataSource)
                uCrop.withOptions(options)
                uCrop.setImageEngine(object : UCropImageEngine {
                    // Plain Glide load into the view, used by UCrop for its thumbnails.
                    override fun loadImage(context: Context, url: String, imageView: ImageView) {
                        Glide.with(context).load(url).into(imageView)
                    }

                    override fun loadImage(
                        context: Context,
                        url: Uri,
                        maxWidth: Int,
                        maxHeight: Int,
                        call: UCropImageEngine.OnCallbackListener<Bitmap>?
                    ) {
                        // Glide decodes the bitmap no larger than UCrop's maxWidth x maxHeight and
                        // hands it to UCrop through call.
                        Glide.with(context)
                            .asBitmap()
                            .load(url)
                            .override(maxWidth, maxHeight)
                            .into(object : CustomTarget<Bitmap>() {
                                override fun onResourceReady(
                                    resource: Bitmap,
                                    transition: Transition<in Bitmap>?
                                ) {
                                    call?.onCall(resource)
                                }

                                override fun onLoadCleared(placeholder: Drawable?) {
                                    // When Glide clears the target, UCrop gets null in place of a
                                    // bitmap.
                                    call?.onCall(null)
                                }
                            })
                    }
                })
                // Started against the fragment, so the crop result returns to that fragment under
                // requestCode, where PictureSelector picks it up.
                uCrop.start(fragment.requireActivity(), fragment, requestCode)
            }
        }
    }

    /**
     * Returns the decoded text, or null when the file is missing, can't be decoded into a bitmap,
     * holds no readable code, or anything else throws, since every Exception is caught.
     */
    fun decodeQRCodeFromPath(imagePath: String): String? {
        try {
            val file = File(imagePath)
            if (!file.exists()) {
                return null
            }
            val options = BitmapFactory.Options().apply {
                // Bounds-only pass: decodeFile fills outWidth and outHeight without allocating
                // pixels, which calculateInSampleSize needs.
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeFile(imagePath, options)
            options.inSampleSize = calculateInSampleSize(options, 1024, 1024)
            // The second pass decodes real pixels at the chosen sample size.
            options.inJustDecodeBounds = false
            val bitmap = BitmapFactory.decodeFile(imagePath, options) ?: return null
            // ARGB ints in row-major order with stride equal to the width, which is the layout
            // RGBLuminanceSource expects.
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
            // HybridBinarizer thresholds the luminance per local block, which copes with uneven
            // lighting in photos.
            val binaryBitmap = BinaryBitmap(HybridBinarizer(source))
            // MultiFormatReader tries each format ZXing supports, not only QR. When nothing is
            // found, decode throws and the catch returns null.
            val reader = MultiFormatReader()
            val result = reader.decode(binaryBitmap)
            return result.text
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Returns a power of two that keeps both halved dimensions at or above the requested size.
     * Example, 4000 x 3000 against 1024: half sizes are 2000 and 1500; at 1 both are at least
     * 1024, so it becomes 2; 1500 / 2 = 750 then stops the loop, so the result is 2 and the decode
     * is about 2000 x 1500.
     */
    private fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        var inSampleSize = 1
        val height = options.outHeight
        val width = options.outWidth

        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2

            // Both sides must stay large for the loop to continue, so one short side keeps the
            // factor at 1. For example, 2048 wide by 1000 high gives halfHeight 500, below 1024,
            // so the result is 1 and nothing is subsampled.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /** The picture scaled by Glide to fit 540 x 960, or null when it can't be loaded or decoded; blocks, so off the main thread only. */
    private fun loadScaled(act: FragmentActivity, path: String?): Bitmap? =
        try {
            // get() waits for Glide's background load. A failed load or an interrupted wait
            // surfaces as an exception, which the catch turns into null for the caller's error
            // path.
            Glide.with(act).asBitmap().load(path).submit(540, 960).get()
        } catch (e: Exception) {
            null
        }

    private class ImageFileCompressEngine : CompressFileEngine {
        override fun onStartCompress(
            context: Context?,
            source: ArrayList<Uri>,
            call: OnKeyValueResultCallbackListener
        ) {

        }
    }

    private fun buildOptions(width: Int, height: Int): UCrop.Options {
        val options = UCrop.Options()
        // After the user drags the image, it isn't eased back to the centre automatically.
        options.isCropDragSmoothToCenter(false)
        // When several images are cropped in one go, the user can't skip any of them.
        options.isForbidSkipMultipleCrop(true)
        // Allows zooming up to 100x, so very small areas can be framed.
        options.setMaxScaleMultiplier(100f)
        // The crop output is capped at the target pixel size.
        options.withMaxResultSize(width, height)
        // The aspect ratio comes from the same two sizes, so 300 x 200 locks the crop frame to
        // 3:2.
        options.withAspectRatio(width.toFloat(), height.toFloat())
        return options
    }
}
