/*
 * Draws a QR code for a known token into a PNG in the app cache and opens ScanQrCourierActivity
 * with storage permissions granted. It then hands that picture to the picture selector's result
 * callback, as if it had been chosen from the album. The screen must finish with RESULT_OK and
 * return the decoded text as "scan_token". NATIVE graphics mode gives real bitmap pixels and PNG
 * encoding, which the decoding of the saved file depends on.
 */
package com.evsatro.runfast.ui.scan

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import com.evsatro.runfast.R
import com.evsatro.runfast.testing.Backend
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import java.io.File

/** Scanning a courier's code (J16): the picture's QR code comes back as the scan_token. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanQrCourierActivityTest {

    @Test
    fun pictureOfTheCourierCodeGivesItsToken() {
        val app = RuntimeEnvironment.getApplication()
        // Both the newer and the older storage permissions are granted, so the album path does not
        // stop for a permission request on any SDK level.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(ScanQrCourierActivity::class.java).setup().get()
        val matrix = QRCodeWriter().encode("RFC-501", BarcodeFormat.QR_CODE, 300, 300)
        val bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        // Each true cell of the 300x300 matrix becomes a black pixel and every other cell a white
        // one. This gives a one-to-one image of the code.
        for (x in 0 until 300) for (y in 0 until 300) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        val picture = File(app.cacheDir, "courier.png")
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // Lets work that startup posted in the first second run before the album button is
        // pressed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        activity.findViewById<android.view.View>(R.id.btn_album)!!.performClick()
        // The selector's listener exists only after the button has opened the selector, so the
        // callback below cannot be null.
        Backend.waitUntil { SelectorProviders.getInstance().selectorConfig.onResultCallListener != null }
        // the gallery answers with the picture
        SelectorProviders.getInstance().selectorConfig.onResultCallListener.onResult(arrayListOf(LocalMedia.generateLocalMedia(picture.path, "image/png")))
        Backend.waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("RFC-501", shadowOf(activity).resultIntent.getStringExtra("scan_token"))
    }
}
