// Stand-in for com.baidu.idl.face.platform.ui.utils.ImageUtils (Baidu face SDK UI module, not
// served by any registry): only the members this app calls.
package com.baidu.idl.face.platform.ui.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream

object ImageUtils {

    /** Decodes base64 image data; null when the data is null, not base64, or not an image. */
    @JvmStatic
    fun base64ToBitmap(base64Data: String?): Bitmap? {
        if (base64Data == null) return null
        val bytes = try {
            Base64.decode(base64Data, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return null
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * A copy of [bitmap] with both sides multiplied by [scale] (at least 1 pixel each). A null
     * bitmap throws IllegalArgumentException.
     */
    @JvmStatic
    fun scaleBitmap(bitmap: Bitmap?, scale: Float): Bitmap {
        requireNotNull(bitmap) { "No bitmap to scale" }
        val width = maxOf(1, (bitmap.width * scale).toInt())
        val height = maxOf(1, (bitmap.height * scale).toInt())
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    /** The bitmap compressed as JPEG (quality 100), in base64 without line breaks. */
    @JvmStatic
    fun bitmapToBase64(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** Decoding options that load the image at 1/[sampleSize] of its width and height. */
    @JvmStatic
    fun getBitmapOption(sampleSize: Int): BitmapFactory.Options =
        BitmapFactory.Options().apply { inSampleSize = sampleSize }
}
