/*
 * Sets up a CameraView in video mode and starts one recording when the button is tapped. It ends
 * with the file the camera library hands back in onVideoTaken.
 */
package com.ixdalio.rx.camera

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixdalio.qx.R
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Mode
import java.io.File

/**
 * Records a video of "videoDuration" seconds with the front camera and returns its file, as a
 * File under "videoFile", with RESULT_OK.
 */
class VideoCaptureActivity : AppCompatActivity() {

    /**
     * Lazy so the lookup runs after setContentView; reading it earlier would find no view.
     */
    private val cameraView: CameraView by lazy { findViewById<CameraView>(R.id.videoCaptureCameraView) }

    private val recordButton: TextView by lazy { findViewById<TextView>(R.id.videoCaptureButton) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_capture)
        val seconds = intent.getIntExtra("videoDuration", 0)
        // Ties the camera's opening and closing to this activity's lifecycle.
        cameraView.setLifecycleOwner(this)
        cameraView.mode = Mode.VIDEO
        cameraView.addCameraListener(object : CameraListener() {
            override fun onVideoTaken(result: VideoResult) {
                setResult(Activity.RESULT_OK, Intent().putExtra("videoFile", result.file))
                finish()
            }
        })
        recordButton.text = getString(R.string.record_seconds, seconds)
        recordButton.setOnClickListener {
            // Taps during a recording are ignored, so only one runs at a time. Each file name
            // carries the current time, and the duration is in milliseconds, so 15 seconds gives
            // 15000.
            if (!cameraView.isTakingVideo) {
                recordButton.text = getString(R.string.recording)
                cameraView.takeVideo(File(cacheDir, "record_${System.currentTimeMillis()}.mp4"), seconds * 1000)
            }
        }
    }
}
