/*
 * Exercises the picture paths the Flutter module reaches over the channel, and ImageSelect
 * directly. Each request opens the picture selector, and pick answers it by calling the selector
 * config's result listener with a LocalMedia for a file in the cache dir. Replies to the module
 * are read from channel.invokedCalls: a list of file paths for a photo, or a URL built from
 * BASE_URL and the Backend's one stored upload. setUp grants camera and media permissions, writes
 * a 300×200 JPEG and clears any listener left from an earlier test.
 */
package com.evsatro.runfast.ui.flutter

import android.Manifest
import android.graphics.Bitmap
import com.evsatro.runfast.image.imageGetter.ImageSelect
import com.evsatro.runfast.testing.Backend
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The module's picture calls: a photo taken is handed back as a file, an album picture uploaded and its URL handed back. */
@RunWith(RobolectricTestRunner::class)
class PictureChannelTest {

    /**
     * Getters, so each use reads the current application and channel.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val channel get() = MethodChannel.named(MethodChannelConst.CHANNEL_NAME)
    private val image get() = File(app.cacheDir, "receipt.jpg")
    private lateinit var flutter: MyFlutterActivity

    @Before
    fun setUp() {
        Backend.reset()
        Backend.login("13800000001", "123456")
        // Both permissions are granted before any picture call is made.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, "android.permission.READ_MEDIA_IMAGES")
        flutter = Robolectric.buildActivity(MyFlutterActivity::class.java).setup().get()
        // Writes a real JPEG so the files handed back have bytes, which the length checks rely on.
        image.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Called again before each later selector request, as in the loop below.
        Backend.pictureTapLater()
        // Cleared so pick's wait only sees a listener set by this test's own call.
        SelectorProviders.getInstance().selectorConfig?.onResultCallListener = null
    }

    /** Waits for the picture selector's request and answers it with the file. */
    private fun pick(file: File = image) {
        // Waits for a listener, answers it with one picture, then clears it so the next pick waits
        // for a fresh request.
        Backend.waitUntil { SelectorProviders.getInstance().selectorConfig.onResultCallListener != null }
        val config = SelectorProviders.getInstance().selectorConfig
        config.onResultCallListener.onResult(arrayListOf(LocalMedia.generateLocalMedia(flutter, file.absolutePath)))
        config.onResultCallListener = null
    }

    @Test
    fun photosComeBackAsFilesAndUploadsAsTheirUrl() {
        channel.callFromModule(MethodChannelConst.TURN_ON_CAMERA, null, null)
        pick()
        Backend.waitUntil { channel.invokedCalls.any { it.method == MethodChannelConst.INVOKE_METHOD_PHOTO_INFO } }
        // The last call to the module carries a list of path strings, exactly one here.
        val photos = channel.invokedCalls.last().arguments as List<*>
        assertEquals(1, photos.size)
        assertTrue(File(photos[0] as String).length() > 0)

        Backend.pictureTapLater()
        MethodChannel.named(MethodChannelConst.MODULE_CHANNEL_NAME).callFromModule(MethodChannelConst.UPLOAD_IMG, null, null)
        pick()
        Backend.waitUntil { channel.invokedCalls.any { it.method == MethodChannelConst.UPLOAD_IMG_BACK } }
        val url = channel.invokedCalls.last().arguments as String
        // The URL must be BASE_URL plus uploads/ plus the key of the single stored upload;
        // single() fails unless exactly one upload exists.
        assertEquals(backend.BackendServer.BASE_URL + "uploads/" + Backend.state().uploads.keys.single(), url)
    }

    @Test
    fun aPictureThatCannotBeLoadedIsReported() {
        // This file is never written, so loading it fails.
        val gone = File(app.cacheDir, "deleted.jpg")
        for (method in listOf(MethodChannelConst.TURN_ON_CAMERA, MethodChannelConst.SELECT_ALBUM_IMAGE)) {
            // Reset so each pass waits for its own toast, not the one left by the first method.
            ShadowToast.reset()
            Backend.pictureTapLater()
            channel.callFromModule(method, null, null)
            pick(gone)
            Backend.waitUntil { ShadowToast.getTextOfLatestToast() == "图片加载失败" }
        }
    }

    @Test
    fun aCropWithoutASizeHandsBackThePicture() {
        var paths: List<String?>? = null
        // Crop is on with no size given; the callback stores the paths and errors are ignored.
        ImageSelect.selectImage(flutter, crop = true, onError = {}) { paths = it }
        pick()
        Backend.waitUntil { paths != null }
        assertTrue(File(paths!!.single()!!).length() > 0)
    }
}
