package com.ixdalio.mediakit.play.video.view

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.ixdalio.rx.utils.NetUtil
import com.ixdalio.rx.utils.TimeUtils

/**
 * The course player: Android's MediaPlayer drawn on a surface, with a bar of controls (play or
 * pause, the progress bar, the time, the speed, picture-in-picture, full screen) under a title
 * line with a back button. While it plays it reports the duration and position to its
 * [VideoPlayCallback] once a second, in seconds.
 */
class SuperVideoPlayer @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), SurfaceHolder.Callback {

    /** What the player tells its screen. */
    interface VideoPlayCallback {
        /** Once a second while playing: the video's length and the position reached, in seconds. */
        fun onProgress(duration: Int, progress: Int)
        fun onPlayBegin()
        fun onPlayFinish()
        fun onFileNotFound()
        fun onNetDisconnect()
        /** The full-screen button: the screen switches between portrait and landscape. */
        fun onSwitchPageType()
        fun onBack()
        /** The picture-in-picture button. */
        fun onSwitchPip() {}
    }

    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var callback: VideoPlayCallback? = null
    private var surfaceHolder: SurfaceHolder? = null
    private var startPosition = 0
    private var prepared = false
    private var resumeOnReturn = false
    private var touchBackForward = true
    private var speedEnabled = true
    /** A section not yet studied to the end may not be dragged forward. */
    private var notFinished = true
    private val speeds = floatArrayOf(1.0f, 1.25f, 1.5f, 2.0f)
    private var speedIndex = 0

    private val surface = SurfaceView(context)
    private val titleText = TextView(context)
    private val backButton = TextView(context)
    private val playButton = TextView(context)
    private val seekBar = SeekBar(context)
    private val timeText = TextView(context)
    private val speedButton = TextView(context)
    private val pipButton = TextView(context)
    private val fullScreenButton = TextView(context)

    private val ticker = object : Runnable {
        override fun run() {
            val p = player ?: return
            if (prepared && p.isPlaying) {
                val duration = p.duration / 1000
                val position = p.currentPosition / 1000
                seekBar.max = duration
                seekBar.progress = position
                timeText.text = "${TimeUtils.getShortTimeStr(position * 1000L)}/${TimeUtils.getShortTimeStr(duration * 1000L)}"
                callback?.onProgress(duration, position)
                handler.postDelayed(this, 1000)
            }
        }
    }

    init {
        setBackgroundColor(Color.BLACK)
        addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        surface.holder.addCallback(this)
        val top = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(backButton.label("返回") { callback?.onBack() })
            addView(titleText.apply { setTextColor(Color.WHITE) })
        }
        addView(top, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        val bar = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(0x66000000)
            addView(playButton.label("播放") { if (player?.isPlaying == true) pausePlay(true) else goOnPlay() })
            addView(seekBar, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(timeText.apply { setTextColor(Color.WHITE) })
            addView(speedButton.label("1.0X") { nextSpeed() })
            addView(pipButton.label("小窗") { callback?.onSwitchPip() })
            addView(fullScreenButton.label("全屏") { callback?.onSwitchPageType() })
        }
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            private var from = 0
            override fun onStartTrackingTouch(bar: SeekBar) {
                from = bar.progress
            }

            override fun onStopTrackingTouch(bar: SeekBar) {
                if (!touchBackForward && notFinished && bar.progress > from) {
                    bar.progress = from
                } else {
                    player?.takeIf { prepared }?.seekTo(bar.progress * 1000)
                }
            }

            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {}
        })
    }

    private fun TextView.label(text: String, onClick: () -> Unit): TextView = apply {
        this.text = text
        setTextColor(Color.WHITE)
        setPadding(16, 8, 16, 8)
        setOnClickListener { onClick() }
    }

    fun setVideoPlayCallback(callback: VideoPlayCallback) {
        this.callback = callback
    }

    /** Whether dragging the progress bar may move forward over a section not yet studied. */
    fun enableTouchBackForward(enable: Boolean) {
        touchBackForward = enable
    }

    /** Shows or hides the speed button; hidden, play stays at normal speed. */
    fun enablePlaySpeed(enable: Boolean) {
        speedEnabled = enable
        speedButton.visibility = if (enable) View.VISIBLE else View.GONE
        if (!enable) speedIndex = 0
    }

    /** Marks the next video as one not yet studied to the end ([first] true) or one already finished. */
    fun firstPlay(first: Boolean = true) {
        notFinished = first
    }

    fun hidePlayProgressBar() {
        seekBar.visibility = View.GONE
    }

    /** Plays [url] (sent with [header]) from [position] seconds, titled [title]. */
    fun playCourseVideo(url: String, position: Int, title: String?, header: MutableMap<String, String>) {
        handler.removeCallbacks(ticker)
        player?.release()
        prepared = false
        startPosition = position
        titleText.text = title ?: ""
        val p = MediaPlayer()
        player = p
        surfaceHolder?.let { p.setDisplay(it) }
        p.setOnPreparedListener {
            prepared = true
            if (startPosition > 0) it.seekTo(startPosition * 1000)
            applySpeed()
            it.start()
            playButton.text = "暂停"
            callback?.onPlayBegin()
            handler.post(ticker)
        }
        p.setOnCompletionListener {
            handler.removeCallbacks(ticker)
            playButton.text = "播放"
            callback?.onPlayFinish()
        }
        p.setOnErrorListener { _, _, _ ->
            handler.removeCallbacks(ticker)
            reportFault()
            true
        }
        try {
            p.setDataSource(context, Uri.parse(url), header)
            p.prepareAsync()
        } catch (e: Exception) {
            reportFault()
        }
    }

    private fun reportFault() {
        if (NetUtil.isNetworkAvailable(context)) callback?.onFileNotFound() else callback?.onNetDisconnect()
    }

    /** Pauses; [showController] keeps the controls shown. */
    fun pausePlay(showController: Boolean) {
        handler.removeCallbacks(ticker)
        player?.takeIf { prepared && it.isPlaying }?.pause()
        playButton.text = "播放"
        if (showController) playButton.visibility = View.VISIBLE
    }

    /** Goes on from where [pausePlay] stopped. */
    fun goOnPlay() {
        val p = player ?: return
        if (!prepared || p.isPlaying) return
        p.start()
        playButton.text = "暂停"
        handler.removeCallbacks(ticker)
        handler.postDelayed(ticker, 1000)
    }

    private fun nextSpeed() {
        if (!speedEnabled) return
        speedIndex = (speedIndex + 1) % speeds.size
        speedButton.text = "${speeds[speedIndex]}X"
        applySpeed()
    }

    private fun applySpeed() {
        val p = player ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && speedIndex != 0 && prepared) {
            p.playbackParams = PlaybackParams().setSpeed(speeds[speedIndex])
        }
    }

    /** The screen came back: play goes on if leaving paused it. */
    fun onResume() {
        if (resumeOnReturn) {
            resumeOnReturn = false
            goOnPlay()
        }
    }

    /** The screen is left: play pauses. */
    fun onPause() {
        resumeOnReturn = player?.let { prepared && it.isPlaying } ?: false
        if (resumeOnReturn) pausePlay(true)
    }

    fun onDestroy() {
        handler.removeCallbacks(ticker)
        player?.release()
        player = null
        prepared = false
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceHolder = holder
        player?.setDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceHolder = null
        player?.setDisplay(null)
    }
}
