// Stand-in for the Baidu face SDK's liveness screen (com.baidu.idl.face.platform.ui, not served by
// any registry): only what the app's BdFaceLivenessActivity builds on. There is no camera and no
// face engine: the "capture" is a face image drawn on a bitmap, and the check always passes.
package com.baidu.idl.face.platform.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import com.baidu.idl.face.platform.FaceSDKManager
import com.baidu.idl.face.platform.FaceStatusNewEnum
import com.baidu.idl.face.platform.LivenessTypeEnum
import com.baidu.idl.face.platform.ui.utils.ImageUtils

/**
 * Shows the captured frame and, once after the first onResume, calls [onLivenessCompletion] on
 * the main thread with status OK, a message naming the actions checked, and the frame as base64
 * JPEG under the key [IMAGE_KEY]. The frame is cropFaceValue pixels square (at least 1), and
 * the actions come from FaceSDKManager.getInstance().faceConfig.
 */
open class FaceLivenessActivity : Activity() {

    private var completionPosted = false
    private var capturedFrame: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val size = maxOf(1, FaceSDKManager.getInstance().faceConfig.cropFaceValue)
        val frame = drawFace(size)
        capturedFrame = frame
        setContentView(ImageView(this).apply { setImageBitmap(frame) })
    }

    override fun onResume() {
        super.onResume()
        val frame = capturedFrame ?: return
        if (completionPosted) return
        completionPosted = true
        val actions = chosenActions()
        val images = hashMapOf(IMAGE_KEY to ImageUtils.bitmapToBase64(frame))
        val message = "Liveness passed: " + actions.joinToString()
        Log.d(TAG, message)
        Handler(Looper.getMainLooper()).post {
            if (!isFinishing && !isDestroyed) onLivenessCompletion(FaceStatusNewEnum.OK, message, images)
        }
    }

    /**
     * Called once the liveness check is over. [base64ImageMap] maps an image name to the
     * base64 JPEG of that capture.
     */
    open fun onLivenessCompletion(
        status: FaceStatusNewEnum,
        message: String?,
        base64ImageMap: HashMap<String, String>?
    ) {
    }

    private fun chosenActions(): List<LivenessTypeEnum> {
        val config = FaceSDKManager.getInstance().faceConfig
        val all = config.livenessTypeList
        return if (config.isLivenessRandom) all.shuffled().take(maxOf(0, config.livenessRandomCount)) else all
    }

    /** A light background with a skin-toned oval face, eyes and mouth. */
    private fun drawFace(size: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val s = size.toFloat()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawColor(Color.rgb(230, 236, 242))
        paint.color = Color.rgb(241, 194, 160)
        canvas.drawOval(RectF(s * 0.2f, s * 0.1f, s * 0.8f, s * 0.9f), paint)
        paint.color = Color.rgb(60, 40, 30)
        canvas.drawCircle(s * 0.38f, s * 0.4f, s * 0.04f, paint)
        canvas.drawCircle(s * 0.62f, s * 0.4f, s * 0.04f, paint)
        paint.color = Color.rgb(180, 80, 80)
        canvas.drawOval(RectF(s * 0.4f, s * 0.65f, s * 0.6f, s * 0.72f), paint)
        return bitmap
    }

    companion object {
        private const val TAG = "FaceLivenessActivity"

        /** The key of the captured frame in the map given to onLivenessCompletion. */
        const val IMAGE_KEY = "bestImage0"
    }
}
