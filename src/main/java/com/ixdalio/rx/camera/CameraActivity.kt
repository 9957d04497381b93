/*
 * Shows a full-screen camera preview and, when the button is tapped, takes a picture, saves it as
 * a JPEG in the app's internal files directory and finishes with its path. The CameraView is tied
 * to the activity lifecycle, and a permission result opens it if it is still closed. Control runs
 * from the button click to takePicture, then to cameraListener.onPictureTaken, then to the toFile
 * callback, which sets the result and finishes.
 */
package com.ixdalio.rx.camera

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.ixdalio.rx.camera.view.CameraButton
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import java.io.File
import java.util.UUID

class CameraActivity : AppCompatActivity() {

    /**
     * Lazy lookup, so the first access must come after setContentView in onCreate.
     */
    private val cameraCameraView: CameraView by lazy {
        findViewById<CameraView>(R.id.cameraCameraView)
    }

    private val cameraButton: CameraButton by lazy {
        findViewById<CameraButton>(R.id.cameraButton)
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        // Hides the navigation bar; FLAG_FULLSCREEN below hides the status bar.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Let the content root's first child draw without system window insets
        val parentView: ViewGroup =
            window.findViewById<View>(Window.ID_ANDROID_CONTENT) as ViewGroup
        parentView.getChildAt(0)?.fitsSystemWindows = false

        // Lets the CameraView open and close itself with this activity's lifecycle.
        cameraCameraView.setLifecycleOwner(this)
        cameraCameraView.addCameraListener(cameraListener)

        cameraButton.setOnClickListener {
            cameraCameraView.takePicture()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults array makes all() return true, so that case also leads to open().
        val allGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        if (allGranted && !cameraCameraView.isOpened) {
            cameraCameraView.open()
        }
    }

    /**
     * Property initializers run at construction, so this listener already exists when onCreate
     * registers it.
     */
    private val cameraListener = object : CameraListener() {
        override fun onPictureTaken(result: PictureResult) {
            super.onPictureTaken(result)
            // A random UUID name gives each capture its own file instead of overwriting the
            // previous one.
            val pictureFileName = "${UUID.randomUUID()}.jpg"
            val pictureFile = File(filesDir, pictureFileName)
            // The callback gets the written file or null, and it?.path then puts null into the
            // extra.
            result.toFile(pictureFile) {
                val resultIntent = Intent()
                resultIntent.putExtra(picturePath, it?.path)
                this@CameraActivity.setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
        }
    }

    companion object {
        /**
         * Intent extra key under which the saved picture's path is returned.
         */
        const val picturePath="picturePath"
    }

}
