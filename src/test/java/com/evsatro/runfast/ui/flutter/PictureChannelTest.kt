package com.evsatro.runfast.ui.flutter

import android.Manifest
import android.graphics.Bitmap
import com.evsatro.runfast.testing.Backend
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The module's picture calls: a photo taken is handed back as a file, an album picture uploaded and its URL handed back. */
@RunWith(RobolectricTestRunner::class)
class PictureChannelTest {

    @Test
    fun photosComeBackAsFilesAndUploadsAsTheirUrl() {
        Backend.reset()
        Backend.login("13800000001", "123456")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, "android.permission.READ_MEDIA_IMAGES")
        val flutter = Robolectric.buildActivity(MyFlutterActivity::class.java).setup().get()
        val channel = MethodChannel.named(MethodChannelConst.CHANNEL_NAME)
        val image = File(app.cacheDir, "receipt.jpg")
        image.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }

        /** Waits for the picture selector's request and answers it with the image. */
        fun pick() {
            Backend.waitUntil { SelectorProviders.getInstance().selectorConfig.onResultCallListener != null }
            val config = SelectorProviders.getInstance().selectorConfig
            config.onResultCallListener.onResult(arrayListOf(LocalMedia.generateLocalMedia(flutter, image.absolutePath)))
            config.onResultCallListener = null
        }

        Backend.pictureTapLater()
        SelectorProviders.getInstance().selectorConfig?.onResultCallListener = null
        channel.callFromModule(MethodChannelConst.TURN_ON_CAMERA, null, null)
        pick()
        Backend.waitUntil { channel.invokedCalls.any { it.method == MethodChannelConst.INVOKE_METHOD_PHOTO_INFO } }
        val photos = channel.invokedCalls.last().arguments as List<*>
        assertEquals(1, photos.size)
        assertTrue(File(photos[0] as String).length() > 0)

        Backend.pictureTapLater()
        MethodChannel.named(MethodChannelConst.MODULE_CHANNEL_NAME).callFromModule(MethodChannelConst.UPLOAD_IMG, null, null)
        pick()
        Backend.waitUntil { channel.invokedCalls.any { it.method == MethodChannelConst.UPLOAD_IMG_BACK } }
        val url = channel.invokedCalls.last().arguments as String
        assertEquals(backend.BackendServer.BASE_URL + "uploads/" + Backend.state().uploads.keys.single(), url)
    }
}
