/*
 * Takes a picture of one side of an ID card, with a mask overlay chosen from the side passed in
 * the starting intent. The picture is decoded to a bitmap and written as a JPEG at quality 100 to
 * a fixed file per side in internal storage. The result intent carries the side and the file path.
 * As in the plain camera screen, the CameraView follows the lifecycle, the button triggers
 * takePicture, and cameraListener sets the result and finishes.
 */
package com.ixdalio.rx.camera

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.ixdalio.rx.camera.view.CameraButton
import com.ixdalio.rx.camera.view.IdCardMaskView
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import java.io.File
import java.io.FileOutputStream

class IdCardCameraActivity : AppCompatActivity() {

    private val idCardCameraCameraView: CameraView by lazy {
        findViewById<CameraView>(R.id.idCardCameraCameraView)
    }

    private val idCardCameraButton: CameraButton by lazy {
        findViewById<CameraButton>(R.id.idCardCameraButton)
    }

    private val idCardCameraMaskView : IdCardMaskView by lazy {
        findViewById<IdCardMaskView>(R.id.idCardCameraMaskView)
    }

    /**
     * Set from the intent in onCreate before any capture, and read by the listener to pick the
     * file name.
     */
    private var idCardSideValue=idCardFront;

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_id_card_camera)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Let the content root's first child draw without system window insets
        val parentView: ViewGroup =
            window.findViewById<View>(Window.ID_ANDROID_CONTENT) as ViewGroup
        parentView.getChildAt(0)?.fitsSystemWindows = false

        idCardCameraCameraView.setLifecycleOwner(this)
        idCardCameraCameraView.addCameraListener(cameraListener)
        // When the extra is missing, the side defaults to front.
        idCardSideValue=intent.getIntExtra(idCardSide, idCardFront)
        // Any value other than idCardFront, including idCardBack, selects mask type 2.
        if(idCardSideValue==idCardFront){
            idCardCameraMaskView.setMaskType(1)
        }else{
            idCardCameraMaskView.setMaskType(2)
        }
        idCardCameraButton.setOnClickListener {
            idCardCameraCameraView.takePicture()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults array counts as all granted here, because all() on an empty array
        // returns true.
        val allGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        if (allGranted && !idCardCameraCameraView.isOpened) {
            idCardCameraCameraView.open()
        }
    }

    /**
     * Initialized at construction, so it is non-null when onCreate registers it.
     */
    private val cameraListener = object : CameraListener() {
        override fun onPictureTaken(result: PictureResult) {
            super.onPictureTaken(result)
            // The picture's own size is passed as the maximum width and height, so a 4000x3000
            // capture decodes at 4000x3000 without scaling.
            val cacheWidth=result.size.width;
            val cacheHeight=result.size.height;
            result.toBitmap(cacheWidth, cacheHeight) {
                // Fixed names mean a new capture of the same side replaces the earlier file.
                val pictureFileName = if(idCardSideValue==idCardFront) "idFront.jpg" else "idBack.jpg"
                val pictureFile=File(filesDir,pictureFileName);

                // A picture that cannot be decoded is dropped, so the side can be taken again.
                if (it == null) return@toBitmap
                // use closes the stream even if compressing or flushing throws.
                FileOutputStream(pictureFile).use { stream ->
                    it?.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                    stream.flush()
                }
                val resultIntent = Intent()
                // Echoes the side back, so a caller that handles both sides can tell which file
                // this is.
                resultIntent.putExtra(idCardSide, idCardSideValue)
                resultIntent.putExtra(idCardPicturePath, pictureFile.path)
                // The result code is -100, not RESULT_OK, so callers must match -100.
                setResult(-100, resultIntent)
                finish()
            }
        }
    }

    companion object {
        /**
         * Intent extra key for the saved file path.
         */
        const val idCardPicturePath="idCardPicturePath"

        /**
         * Intent extra key for the side, used both in the starting intent and in the result.
         */
        const val idCardSide="idCardSide"

        /**
         * Values passed under idCardSide.
         */
        const val idCardFront=10000

        /**
         * Value for the back side; onCreate treats it like any other non-front value.
         */
        const val idCardBack=10001
    }

}
