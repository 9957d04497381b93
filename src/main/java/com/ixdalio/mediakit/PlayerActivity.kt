/*
 * Plays the PlanVideo passed in the intent and, on completion or whenever it finishes, returns the
 * furthest position reached in seconds. When the intent's record flag is set, that position is
 * also stored in MediaKit.progressRecord under the chapter id.
 */
package com.ixdalio.mediakit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.ixdalio.planmodulekotlin.activity.PlanVideo
import com.ixdalio.qx.R

/**
 * The plan player: plays the chapter it was handed from its start position and, on leaving,
 * answers the position reached (seconds) under ARG_PLAY_PROCESS with RESULT_OK.
 */
class PlayerActivity : AppCompatActivity() {

    companion object {
        const val ARG_VIDEO = "ARG_VIDEO"
        const val ARG_RECORD = "ARG_RECORD"
        const val ARG_PLAY_PROCESS = "ARG_PLAY_PROCESS"
    }

    private lateinit var videoView: VideoView
    private var video: PlanVideo? = null
    /** The furthest position reached, in seconds. */
    var reached = 0
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_player)
        video = intent.getSerializableExtra(ARG_VIDEO) as PlanVideo?
        title = video?.title ?: getString(R.string.player_title)
        // Starting from the video's start value means the reported position is never below where
        // play began.
        reached = video?.start ?: 0
        videoView = findViewById(R.id.plan_video_view)
        video?.videoUrl?.let { videoView.setVideoURI(Uri.parse(it)) }
        videoView.setOnPreparedListener {
            // Positions are kept in seconds but VideoView works in milliseconds, so a start of 90
            // seeks to 90000.
            videoView.seekTo(reached * 1000)
            videoView.start()
        }
        videoView.setOnCompletionListener { finish() }
    }

    override fun onPause() {
        super.onPause()
        // Taking the maximum keeps a seek backwards from lowering the result. The integer division
        // drops part seconds, so 12999 ms counts as 12.
        reached = maxOf(reached, videoView.currentPosition / 1000)
    }

    override fun finish() {
        reached = maxOf(reached, videoView.currentPosition / 1000)
        val played = video
        if (played != null && intent.getBooleanExtra(ARG_RECORD, false)) {
            MediaKit.progressRecord[played.chapterId] = reached
        }
        // The result has to be set before super.finish() for the caller's onActivityResult to
        // receive it.
        setResult(Activity.RESULT_OK, Intent().putExtra(ARG_PLAY_PROCESS, reached))
        super.finish()
    }
}
