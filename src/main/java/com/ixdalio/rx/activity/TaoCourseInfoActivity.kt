/*
 * Runs the course detail screen. It loads the course from the server, builds ordered lists of
 * playable and free sections, plays a chosen section in the embedded player, and saves progress
 * both locally and to the server. Control starts in onCreate, which calls getCourseInfo;
 * updateView and rebuildVideoData then prepare tabs and lists, and taps lead to playFreeVideo or
 * playVideo, then getVideo, then playWithRealUrl, which fetches the real URL and per-section
 * rules. From then on, player callbacks drive everything: each onProgress tick checks face,
 * recording, check-in and quiz marks, and onPlayFinish saves and moves to the next section. The
 * fields videos, videoIndex, playProcess, videoDuration and courseRecord are shared by these paths
 * and must stay consistent with the section on screen.
 */
package com.ixdalio.rx.activity

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.ixdalio.loading.hideLoading
import com.ixdalio.loading.listPageLoading
import com.ixdalio.mediakit.play.video.view.SuperVideoPlayer
import com.ixdalio.qx.R
import com.ixdalio.rx.GlobalCache
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.adapter.TaoCourseChapterAdapter
import com.ixdalio.rx.camera.VideoCaptureActivity
import com.ixdalio.rx.entity.CourseRecord
import com.ixdalio.rx.extensions.display
import com.ixdalio.rx.extensions.hideBar
import com.ixdalio.rx.extensions.showBar
import com.ixdalio.rx.face.FaceAuthorizeActivity
import com.ixdalio.rx.face.FaceKit
import com.ixdalio.rx.face.FaceLinvenessConfig
import com.ixdalio.rx.fragment.TaoCourseChapterFragment
import com.ixdalio.rx.fragment.TaoCourseDescFragment
import com.ixdalio.rx.fragment.TaoCoursePackageFragment
import com.ixdalio.rx.helper.RxDbHelp
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.network.comment.ApiComment
import com.ixdalio.rx.network.course.ApiCourse
import com.ixdalio.rx.network.course.CourseInfoModel
import com.ixdalio.rx.network.course.CourseUploadUFileModel
import com.ixdalio.rx.network.course.DateRange
import com.ixdalio.rx.network.course.SectionInfoModel
import com.ixdalio.rx.payment.Payment
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.TimeUtils
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager
import com.githang.statusbar.StatusBarCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.longsichao.app.rx.base.image.BaseImage

import kotlinx.android.synthetic.main.activity_tao_course_info.*

import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.math.max

import q.rorbin.badgeview.QBadgeView

/**
 * Implements the chapter list's click callback and the player's callback interface, so both the
 * chapter fragment and SuperVideoPlayer call back into this activity. The player's onProgress is
 * the single per-tick entry point for every mid-playback check.
 */
class TaoCourseInfoActivity : AppCompatActivity(), TaoCourseChapterFragment.OnListFragmentInteractionListener,
    SuperVideoPlayer.VideoPlayCallback {

    /**
     * Created and styled in onCreate; reading it before onCreate runs throws because it is
     * lateinit.
     */
    lateinit var badgeView: QBadgeView

    private lateinit var context: Context
    /**
     * Every section of every chapter, in chapter order, as built by rebuildVideoData; videoIndex
     * points into this list and is the section that saveProgress and saveRecord report on.
     */
    private var videos: MutableList<Video>? = null
    /**
     * The course preview, when there is one, comes first, followed only by sections marked
     * isFreePlay. When both this and videos are non-null, rebuildVideoData treats the lists as
     * already built and leaves them as they are.
     */
    private var freeVideos: MutableList<Video>? = null
    /**
     * -1 means no free video has played yet; getFreeVideo increments before reading, so the first
     * sequential call returns entry 0.
     */
    private var freeIndex = -1
    /**
     * -1 means no section has been chosen; -2 is set by the replay button and makes getVideo
     * restart at the first section instead of resuming the stored record. updateView resets it to
     * -1 on every course load.
     */
    private var videoIndex = -1
    private var isFavor: Boolean = false
    private var currentMenu: Menu? = null
    private var portrait = true
    private var pageAdapter: PageAdapter? = null
    private var chapterAdapter: TaoCourseChapterAdapter? = null
    /**
     * Any message resets the requested orientation to UNSPECIFIED so the sensor can rotate the
     * screen again; switchScreen posts message 0 two seconds after forcing portrait.
     */
    private var screenHandler = Handler {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        true
    }
    private var course: CourseInfoModel.CourseModel? = null
    /**
     * Read from the required "course_id" extra in onCreate; the !! there throws if the extra is
     * missing.
     */
    private lateinit var courseId: String
    private var packageId = ""
    private var courseRecord: CourseRecord? = null
    /**
     * Used only to format startTime as the study start sent by saveProgress; saveRecord builds its
     * own formatter with the default locale for the record's create_time.
     */
    private var dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
    private var from: String = ""
    private var currentSectionId = ""
    private var currentChapterId = ""
    /**
     * Set from the section info's showProgressBar; a value of 0 hides the player's progress bar
     * for that section.
     */
    private var hidePlayerProgressBar = true
    /**
     * Holds the section's face-check marks; a mark is removed only after a successful liveness
     * result, so a failed check can be offered again at the same mark.
     */
    private var faceVerifyPositionInfo: FaceVerifyPositionInfo? = null
    private var faceAlertDialog: AlertDialog? = null
    private var notAllowStudyDialog: AlertDialog? = null
    /**
     * True from the moment a face dialog opens until a RESULT_OK liveness result; while it is set,
     * onProgress skips both face and recording checks.
     */
    private var checkingFace = false
    /**
     * True while the quiz WebActivity is open so the quiz check does not fire again; onResume
     * clears it.
     */
    private var lessonTest = false
    /**
     * Set after the server rejects a study-status submission; from then on onProgress stops
     * calling checkSubmitStudyStatus.
     */
    private var limitPlay = false
    /**
     * Last study-time value seen by checkSubmitStudyStatus, so repeated ticks at the same value do
     * not submit twice.
     */
    private var submitStudyTime = 0
    /**
     * Seconds allowed to answer a face or check-in dialog, taken from faceVerifyLimitTime; it
     * stays -1 until a section's info has loaded.
     */
    private var dialogCountDownTime = -1
    private var dialogTimeLimit = false
    private var dialogCountDownTimeUntilFinished = 0
    private var faceAlertDialogStartMessageLayout: ConstraintLayout? = null
    private var faceAlertDialogCountdownView: TextView? = null
    private var faceAlertDialogEndMessageView: TextView? = null
    /**
     * Player progress at which the current section started playing; checkSubmitStudyStatus
     * subtracts it to get the time actually studied in this session.
     */
    private var beginPlayProgress = 0
    /**
     * Latest progress reported by onProgress. getVideo also seeds it from the stored record, so a
     * save made before the first tick still carries the resume point.
     */
    private var playProcess = 0
    private var startTime: Date? = null
    /**
     * Set when a dialog countdown expires and the section's server progress is cleared; onPause
     * then skips saveRecord so the stale position is not written back.
     */
    private var isResetProgress = false
    private var dialogLimitCountDownTimer: CountDownTimer? = null
    private var preferenceUtils: PreferenceUtils? = null
    private var continueLearn = true
    /**
     * A value greater than zero turns on the recording prompts and is passed to
     * VideoCaptureActivity as the length to record; it is reloaded for each section.
     */
    private var recordVideoDuration = 0
    private var videoDuration = 0
    /**
     * Progress marks at which a recording is requested; checkRecordeVideo removes each mark as it
     * fires, so each prompt appears once per section load.
     */
    private var recordVideoPoints: MutableList<Int>? = null
    /**
     * Kept after an upload starts so that the retry button in showUploadVideoAgainDialog can send
     * the same file again.
     */
    private var recordVideoFile: File? = null
    private var uploadProgressBar: ProgressBar? = null
    private var uploadProgressTextView: AppCompatTextView? = null
    private var uploadVideoDialog: AlertDialog? = null
    private var uploadVideoAgainDialog: AlertDialog? = null
    /**
     * Maps each quiz mark to whether its quiz has already been opened. It is cleared and refilled
     * with false values on every section load.
     */
    private val questionTimePoints: MutableMap<Int, Boolean> = mutableMapOf()
    /**
     * Ranges from each section load are appended to this list and none are removed, so ranges
     * loaded for earlier sections are still checked.
     */
    private val notAllowStudyDateRange: MutableList<DateRange> = mutableListOf()
    /**
     * Set to false when the current time falls inside a blocked range. The only place that sets it
     * back to true runs when the range list is empty, and the list only grows.
     */
    var allowStudy = true
    var saveProgressDialog: AlertDialog? = null
    /**
     * One-shot receiver for the result of the next saveProgress call. onFinishSubmit and
     * onPlayFinish install it before saving, and each of its callbacks clears it; when it is null,
     * the result is only logged.
     */
    private var onSaveProgressListener: OnSaveProgressListener? = null
    var saveFailDialog: AlertDialog? = null
    private var currentChapter: CourseInfoModel.ChapterModel? = null
    private var currentSection: CourseInfoModel.SectionModel? = null
    /**
     * limitFace and limitSuspend tell the shared countdown timer which dialog to update and
     * dismiss; limitType holds whichever one started the timer last.
     */
    private val limitFace = 1
    private val limitSuspend = 2
    private var suspendAlertDialog: AlertDialog? = null
    private var suspendAlertDialogCountdownView: TextView? = null
    private var suspendAlertDialogStartMessageLayout: ConstraintLayout? = null
    private var suspendAlertDialogEndMessageView: TextView? = null
    /**
     * True from the moment a check-in dialog opens until saveSuspendRecord succeeds; while it is
     * set, onProgress does not look for new check-in marks.
     */
    private var isSuspend = false
    private var suspendVerifyPositionInfo: SuspendVerifyPositionInfo? = null
    private var limitType = limitFace

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tao_course_info)
        setSupportActionBar(toolbar)

        supportActionBar?.let {
            it.setDisplayShowTitleEnabled(false)
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.course_info_back)
        }

        context = this
        preferenceUtils = PreferenceUtils(context)

        // The screen starts locked to portrait; onPlayBegin and the screenHandler message release
        // the lock later.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setPortraitView()

        // In portrait, when the second tab is the chapter list, progress is saved through
        // onFinishSubmit before leaving; other layouts go straight back. Nothing happens before
        // pageAdapter exists, because the course has not loaded yet. In landscape, the tap only
        // returns to portrait.
        toolbar.setNavigationOnClickListener {
            if (portrait && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                pageAdapter?.let {
                    if (it.fragments.size > 1 && it.fragments[1] is TaoCourseChapterFragment) {
                        onFinishSubmit()
                    } else {
                        onBackPressed()
                    }
                }

            } else {
                switchScreen(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            }
        }


        val root = findViewById<RelativeLayout>(R.id.root)

        // Shows the page loader; getCourseInfo hides it on every outcome.
        root.listPageLoading()

        courseId = intent.getStringExtra("course_id")!!
        packageId = intent.getStringExtra("package_id") ?: ""
        // The optional "from" extra is URL-encoded in UTF-8 before it is passed to ApiCourse.info;
        // if encoding fails, the exception is only logged and from stays empty.
        try {
            if (intent.hasExtra("from"))
                from = URLEncoder.encode(intent.getStringExtra("from"), "utf-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        // onProgress matches face, check-in, recording and quiz marks by exact equality with
        // progress, so drag seeking and speed changes are switched off here.
        video_view.enableTouchBackForward(false) // 禁止拖拽快进快退

        video_view.enablePlaySpeed(false)
        video_view.firstPlay()
        getCourseInfo()
        // The keyboard's back action clears focus only when the field is empty, which lets the
        // focus listener below restore the bottom bar; typed text keeps the editor open.
        comment_text.setBackListener {
            if (comment_text.getText().isNullOrBlank()) {
                comment_text.clearFocus()
            }
        }
        // Losing focus restores the bottom bar: the editor and send button hide, the buy button
        // shows unless the course is bought, and the comment entry shows again.
        comment_text.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                comment_text?.visibility = View.GONE
                comment_btn?.visibility = View.INVISIBLE
                buy_button?.visibility = if (course != null && course!!.isBuy) View.GONE else View.VISIBLE
                comment_tool_layout?.visibility = View.VISIBLE
            }
        }

        badgeView = QBadgeView(context)
        badgeView.setBadgeBackgroundColor(R.color.color_B4B4B4)
        badgeView.setBadgeGravity(Gravity.TOP or Gravity.END)
        badgeView.setBadgeTextSize(9F, true)

        // Opens the comment editor in place of the buy button and comment entry, then requests the
        // keyboard.
        comment_tool_layout.setOnClickListener {
            comment_text?.visibility = View.VISIBLE
            comment_btn?.visibility = View.VISIBLE
            comment_text.requestFocus()
            showSoftInput()

            buy_button?.visibility = View.INVISIBLE
            comment_tool_layout?.visibility = View.GONE
        }

        // Blank text shows an inline error. Users who are not logged in get no response, because
        // the comment is sent only with a login name and nickname.
        comment_btn!!.setOnClickListener {
            val comment_string = comment_text.getText().toString()
            if (comment_string.isBlank()) {
                comment_text.setError("评论内容不能为空")
            } else {
                if (UserManager.isLogin(context)) {
                    val course_id = courseId
                    val login_name = UserManager.getLoginName(context)
                    val nickName = UserManager.getNickName(context)
                    commitComment(course_id, comment_string, login_name, nickName)
                    hideSoftInput()
                }
            }
        }
        // Starts a paid order when the course has not loaded yet or isShowBuy is set; otherwise it
        // claims the course through addFreeGoods. Users who are not logged in get no response.
        buy_button.setOnClickListener {
            if (UserManager.isLogin(context)) {
                if(course == null  || course!!.isShowBuy) {
                    val loginName = UserManager.getLoginName(context);
                    Payment.courseOrder(this, loginName, courseId);
                } else {
                    addFreeGoods();
                }
            }
        }
        // For a package course, a tap does nothing when there is no preview or the course is
        // bought. Otherwise an unbought course plays its next free video, and a bought one resumes
        // through playVideo without ids.
        cover_layout.setOnClickListener {
            course?.let {
                if ("package" == it.type) {
                    val preview = it.preview
                    if (preview.isNullOrEmpty() || it.isBuy) {
                        return@setOnClickListener
                    }
                }
                if (!it.isBuy) {
                    playFreeVideo()
                } else {
                    playVideo(it.id)
                }
            }

        }
        // Replay: for an unbought course, freeIndex returns to -1 so the pre-increment in
        // getFreeVideo restarts at entry 0; for a bought one, videoIndex -2 tells getVideo to
        // start from the first section instead of the stored record.
        replay_btn.setOnClickListener {
            course?.let {
                if (!it.isBuy) {
                    freeIndex = -1
                    playFreeVideo()
                } else {
                    videoIndex = -2
                    playVideo(it.id)
                }
            }

        }
    }

    /**
     * Claims the course without payment. On success it shows the server's text and reloads the
     * course info, so updateView rebuilds the tabs and buttons for the new purchase state.
     */
    private fun addFreeGoods() {
        val loginName = UserManager.getLoginName(context);
        val userId = UserManager.getUserId(context);
        ApiCourse.addFreeGoods(loginName, userId, courseId, object : Network.OnResponseStringListener{

            override fun onSuccess(result: String) {
                ToastUtils.showToast(context, result);
                getCourseInfo();
            }

            override fun onFailure(status: Int, message: String) {
                ToastUtils.showToast(context, "$status $message");
            }

            override fun onError(message: String) {
                ToastUtils.showToast(context, message);
            }

        })
    }

    /**
     * Sends the position of videos[videoIndex] to the server. The start time is startTime, or the
     * current time when it is unset, and the result goes to onSaveProgressListener.
     */
    private fun saveProgress(playProcess: Int) {
        this.videos?.let {

            val video = it.get(videoIndex)
            if (video != null) {
                val sectionId: String
                // An entry with a blank section id is reported under its chapter id.
                if (video.sectionId.isBlank()) {
                    sectionId = video.chapterId
                } else {
                    sectionId = video.sectionId
                }
                ApiCourse.saveProgress(

                    UserManager.getLoginName(context), courseId, sectionId, packageId, playProcess,
                    dateFormat.format(startTime ?: Date()), object : Network.OnResponseBaseListener {
                        override fun onSuccess() {
                            Log.d("saveProgress", "onSuccess")
                            onSaveProgressListener?.onSaveSuccess()
                        }

                        override fun onFailure(status: Int, message: String) {
                            Log.d("saveProgress", "onFailure $status $message")
                            onSaveProgressListener?.onSaveFail()
                        }

                        override fun onError(message: String) {
                            Log.d("saveProgress", "onError $message")
                            onSaveProgressListener?.onSaveFail()
                        }

                    }
                )
            }
        }

    }


    /**
     * Removes both overlays above the player so the video is visible.
     */
    private fun hideOverlayout() {
        cover_layout.visibility = View.GONE
        tip_layout.visibility = View.GONE
    }


    /**
     * Clearing lessonTest here lets quiz marks fire again after returning from a quiz. startTime
     * is set only when it is empty, so later resumes keep the first value.
     */
    override fun onResume() {
        super.onResume()
        video_view?.onResume()
        lessonTest = false
        if (startTime == null) {
            startTime = Calendar.getInstance().time
        }
    }

    /**
     * Saves the local and server record when leaving, unless the next-section countdown is showing
     * or the section's progress was just reset. The screen then returns to portrait so the
     * activity never pauses in the landscape layout.
     */
    override fun onPause() {
        super.onPause()
        if (next_pb != null && next_pb.visibility != View.VISIBLE) {
            if (!isResetProgress)
                saveRecord(videoDuration, playProcess)
        }

        switchScreen(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

        video_view?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        video_view?.onDestroy()
    }

    /**
     * Replaces any open upload dialog and keeps references to its progress bar and text.
     */
    private fun showUploadVideoDialog() {
        uploadVideoDialog?.dismiss()
        val view = View.inflate(this, R.layout.upload_video_dialog, null)
        uploadProgressBar = view.findViewById(R.id.uploadProgressBar)
        uploadProgressTextView = view.findViewById(R.id.uploadProgressTextView)
        uploadVideoDialog = AlertDialog.Builder(this)
            .setView(view)
            .show()
    }

    /**
     * This dialog cannot be dismissed by cancelling; its only button reopens the upload dialog and
     * retries recordVideoFile when one is stored.
     */
    private fun showUploadVideoAgainDialog() {
        uploadVideoAgainDialog?.dismiss()
        uploadVideoAgainDialog = AlertDialog.Builder(context)
            .setTitle(R.string.upload_fail)
            .setMessage(R.string.please_upload_video_again)
            .setCancelable(false)
            .setPositiveButton(R.string.upload_again) { dI, _ ->
                dI.dismiss()
                showUploadVideoDialog()
                recordVideoFile?.let {
                    uploadVideo(it)
                }
            }
            .show()
    }

    /**
     * Reports the uploaded URL together with the current progress and the section, chapter,
     * package and course ids; no result listener is passed.
     */
    private fun submitVideoUpload(videoUrl: String) {
        ApiCourse.submitVideoUrl(playProcess, currentSectionId, currentChapterId, packageId, courseId, videoUrl)
    }

    /**
     * Stores the file for a later retry, then uploads it. Success closes the dialog, resumes
     * playback and submits the returned URL when present; failure or error offers a retry and
     * shows the message.
     */
    private fun uploadVideo(videoFile: File) {
        this.recordVideoFile = videoFile
        ApiCourse.uploadFile(UserManager.getLoginName(context), videoFile,
            object : Network.OnResponseModelListener<CourseUploadUFileModel> {
                override fun onSuccess(model: CourseUploadUFileModel?) {
                    uploadVideoDialog?.dismiss()
                    video_view.goOnPlay()
                    model?.file?.url?.let {
                        submitVideoUpload(it)
                    }
                }

                override fun onFailure(status: Int, message: String) {
                    uploadVideoDialog?.dismiss()
                    showUploadVideoAgainDialog()
                    Toast.makeText(this@TaoCourseInfoActivity, message, Toast.LENGTH_SHORT).show()
                }

                override fun onError(message: String) {
                    uploadVideoDialog?.dismiss()
                    showUploadVideoAgainDialog()
                    Toast.makeText(this@TaoCourseInfoActivity, message, Toast.LENGTH_SHORT).show()
                }

            })
    }

    /**
     * Dispatches results by request code. 2321 is the recording request started by
     * checkRecordeVideo, LESSON_TEST is the quiz page, and FACE_LIVENESS_REQUEST_CODE is face
     * verification. For 10000, only resultCode 176 pauses the player and reloads the course.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("TaoCourseInfoActivity", "onActivityResult: requestCode=$requestCode, resultCode=$resultCode, data=$data")
        when(requestCode) {
            10000 -> {
                if(resultCode == 176) {
                    video_view.onPause();
                    getCourseInfo();
                }
            }
            WebActivity.LESSON_TEST -> {
                video_view.goOnPlay()
            }

            2321 -> {
                if (data != null) {
                    // The result must carry a non-null File under "videoFile"; the cast throws
                    // otherwise.
                    val videoFile = data.getSerializableExtra("videoFile") as File
                    showUploadVideoDialog()
                    uploadVideo(videoFile)
                }
            }
            // checkingFace stays true after a failure, so onProgress keeps skipping the face check
            // while the retake dialog is open. On success, the mark is removed so it cannot fire
            // again. Playback resumes unless the same mark is also a check-in mark, in which case
            // the check-in dialog resumes it after a successful save.
            FaceLinvenessConfig.FACE_LIVENESS_REQUEST_CODE -> {
                Log.d("TaoCourseInfoActivity", "onActivityResult: face result")
                val authorized = resultCode == Activity.RESULT_OK
                Log.d("TaoCourseInfoActivity", "onActivityResult: authorized = $authorized")
                checkingFace = !authorized
                faceVerifyPositionInfo?.let {
                    if (authorized) {
                        Log.d("TaoCourseInfoActivity", "onActivityResult: ready")
                        it.positionList.remove(it.currentCheckingPosition)
                        if(!(suspendVerifyPositionInfo != null &&
                            it.currentCheckingPosition == suspendVerifyPositionInfo?.currentSuspendPosition)) {
                            video_view.goOnPlay()
                        }
                    } else {
                        Log.d("TaoCourseInfoActivity", "onActivityResult: reopen face")
                        checkingFace(it.currentCheckingPosition, true)
                    }
                }
                Log.d("TaoCourseInfoActivity", "onActivityResult: face result done")
            }
        }
    }

    /**
     * Resets the shared RxApplication.isBack flag before the default back handling.
     */
    override fun onBackPressed() {
        RxApplication.isBack = false
        super.onBackPressed()
    }

    /**
     * When any progress exists, leaving waits for the save. A blocking dialog is shown, and a
     * one-shot listener either leaves on success or offers a resubmit on failure.
     */
    private fun onFinishSubmit() {
        if (playProcess != 0) {
            showSaveProgressDialog()
            onSaveProgressListener = object : OnSaveProgressListener {
                override fun onSaveSuccess() {
                    saveProgressDialog?.dismiss()
                    onSaveProgressListener = null
                    onBackPressed()
                }

                override fun onSaveFail() {
                    onSaveProgressListener = null
                    saveProgressDialog?.dismiss()
                    showSaveFailDialog()
                    Toast.makeText(this@TaoCourseInfoActivity, "进度提交失败", Toast.LENGTH_SHORT).show()
                }

            }

            // getNextVideo advances videoIndex when the next-section countdown starts, but
            // currentSectionId changes only when the countdown ends. If the two disagree, stepping
            // back one makes saveRecord report the section that was actually playing. Example:
            // section 3 was playing, videoIndex is already 4, and the save goes to 3.
            this.videos?.let {
                if (it.getOrNull(videoIndex)?.sectionId != currentSectionId) {
                    videoIndex--
                }
            }
            saveRecord(videoDuration, playProcess)
        } else {
            onBackPressed()
        }
    }

    /**
     * A back press in landscape is consumed and only returns to portrait. In portrait with a
     * chapter tab, the save-and-leave flow starts before the default handling runs.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            if (portrait && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                pageAdapter?.let {
                    if (it.fragments.size > 1 && it.fragments[1] is TaoCourseChapterFragment) {
                        onFinishSubmit()
                    }
                }

            } else {
                switchScreen(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Landscape hides the system bars, fills the screen with the player and hides every toolbar
     * item. Portrait restores all of these, then releases the orientation lock two seconds later
     * through screenHandler; removeMessages keeps only one release pending.
     */
    private fun switchScreen(screen: Int) {
        requestedOrientation = screen
        if (screen == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            window.hideBar()
            setLandscapeView()
            if (currentMenu != null) {
                val menu = currentMenu!!
                var index = 0
                val size = menu.size()
                // The do-while is guarded by size > 0 because its body runs before its condition
                // and would ask for item 0 of an empty menu.
                if (size > 0) {
                    do {
                        menu.getItem(index++).isVisible = false
                    } while (index < size)
                }
            }
        } else {
            if (currentMenu != null) {
                val menu = currentMenu!!
                var index = 0
                val size = menu.size()
                if (size > 0) {
                    do {
                        menu.getItem(index++).isVisible = true
                    } while (index < size)
                }
            }
            window.showBar()
            setPortraitView()
            screenHandler.removeMessages(0)
            screenHandler.sendEmptyMessageDelayed(0, 2000)
        }
    }

    /**
     * Shows the tabs and bottom bar, except that the bottom bar stays hidden while the expired
     * notice is visible. The player is sized 16:9 to the screen width with integer division; a
     * width of 1080 gives 1080 * 9 / 16 = 607.
     */
    private fun setPortraitView() {
        portrait = true
        if (container != null)
            container!!.visibility = View.VISIBLE
        if (bootom_layout != null)
            bootom_layout!!.visibility = View.VISIBLE
        if(expiried_ll.visibility == View.VISIBLE) {
            if (bootom_layout != null)
            bootom_layout!!.visibility = View.GONE
        }
        val params = video_layout.layoutParams as AppBarLayout.LayoutParams
        params.width = display().widthPixels
        params.height = params.width * 9 / 16
        Log.i("====", "${params.height} ${params.width}")
        // With SCROLL and EXIT_UNTIL_COLLAPSED, the player scrolls away with the tab content in
        // portrait.
        params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED or AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
        video_layout.layoutParams =
            params
    }

    /**
     * Hides tabs and bottom bar and gives the player the full display size. SCROLL is left out of
     * the flags so the player cannot scroll away.
     */
    private fun setLandscapeView() {
        portrait = false
        container.visibility = View.GONE
        bootom_layout.visibility = View.GONE
        val params = video_layout.layoutParams as AppBarLayout.LayoutParams
        params.width = display().widthPixels
        params.height = display().heightPixels
        params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
        video_layout.layoutParams =
            params
    }

    /**
     * Applies the same bar visibility and layout as switchScreen for whichever orientation the
     * configuration now reports, including rotations the sensor makes after the lock is released.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        Log.i("==========", newConfig.orientation.toString())
        when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                window.hideBar()
                setLandscapeView()
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                window.showBar()
                setPortraitView()
            }
        }
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Linear search for an entry by chapter and section id. It returns 0 when there is no match or
     * no list, which cannot be told apart from a match at the first entry.
     */
    private fun findVideoIndex(chapterId: String, sectionId: String): Int {
        videos?.let {
            var index = 0
            val size = it.size
            if (size > 0) {
                do {
                    val video = it[index]
                    if (video.chapterId == chapterId && video.sectionId == sectionId) {
                        return index
                    }
                } while (++index < size)
            }
        }

        return 0
    }

    /**
     * When the in-order preference is on, a section is allowed only if every earlier entry is
     * neither in progress ("学习中") nor not studied ("未学习"). Example: for index 3, entry 1 not
     * studied makes continueLearn false. Index 0, or an id that is not found (also 0), is always
     * allowed.
     */
    private fun checkLearnInOrder(chapterId: String, sectionId: String) {
        continueLearn = true
        val preferenceUtils = PreferenceUtils(this)
        if (preferenceUtils.isLearnInOrder()) {
            val index = findVideoIndex(chapterId, sectionId)
            if (index < 1) {
                continueLearn = true
                return
            }
            if (index > 0) {
                for (i in 0 until index) {
                    if (videos?.get(i)?.rawSection?.studyStatus == "学习中") {
                        continueLearn = false
                    } else if (videos?.get(i)?.rawSection?.studyStatus == "未学习") {
                        continueLearn = false
                    }
                }
            }
        } else {
            continueLearn = true
        }
    }

    /**
     * A chapter-list tap. For an unbought course, a free section plays as a preview and any other
     * section prompts purchase. For a bought course, after the order check passes, the record of
     * the section that was playing is saved before switching, because saveRecord still reads the
     * old videoIndex.
     */
    override fun onListFragmentInteraction(
        chapter: CourseInfoModel.ChapterModel,
        section: CourseInfoModel.SectionModel,
        adapter: TaoCourseChapterAdapter
    ) {
        course?.let {
            if (!it.isBuy) {
                if (section.isFreePlay) {
                    playFreeVideo(chapter.id, section.id)
                    app_bar.setExpanded(true)
                } else {
                    unBuyPlayTips()
                }
            } else {
                checkLearnInOrder(chapter.id, section.id)
                if (continueLearn) {
                    currentChapter = chapter
                    currentSection = section
                    saveRecord(videoDuration, playProcess)
                    val position = section.video ?: ""
                    // firstPlay is called here and checkFirstPlayStatus is false below, so
                    // playVideo does not call it a second time. A finished section ("已学完") starts
                    // at 0; any other resumes at its studyTime.
                    video_view.firstPlay(section.studyStatus != "已学完")
                    playVideo(
                        it.id,
                        chapterId = chapter.id,
                        sectionId = section.id,
                        url = position,
                        position = if (section.studyStatus == "已学完") 0.0 else section.studyTime.toDouble(),
                        checkFirstPlayStatus = false
                    )
                    app_bar.setExpanded(true)
                    if (FaceAuthorizeActivity.is_authorized) {
                        FaceAuthorizeActivity.is_authorized = false
                    }
                } else {
                    ToastUtils.showToast(context, "请按顺序学习")
                }
            }
        }
    }

    /**
     * Writes the local record for videos[videoIndex] and, through saveProgress, the server copy.
     * Progress below 1 returns without notifying onSaveProgressListener.
     */
    private fun saveRecord(duration: Int, progress: Int) {
        if (progress < 1) {
            return
        }
        course?.let { course ->
            if (!course.isBuy) {
                onSaveProgressListener?.onSaveSuccess()
                return
            }


            saveProgress(progress)

            // courseRecord is normally the record that getVideo or getNextVideo loaded for this
            // section, so its fields are overwritten here rather than duplicated.
            if (courseRecord == null) {
                courseRecord = CourseRecord()
            }

            this.videos?.let {

                if (it.size <= 0) {
                    return
                }
                val video = it[videoIndex]
                val record = courseRecord
                if (record != null) {

                    record.courseId = course.id
                    record.courseName = course.name
                    record.courseLogo = course.imageUrl
                    record.packageId = packageId
                    record.chapterId = video.chapterId
                    record.sectionId = video.sectionId
                    record.courseLength = TimeUtils.getShortTimeStr(duration.toLong() * 1000)
                    record.playPosition = progress.toFloat()
                    // Percent is rint((progress + 5) / duration * 100). Example: with duration
                    // 600, progress 300 gives 305 / 600, which is 50.8, so the record stores 51%.
                    // Progress 595 gives 100%, and the resume position is reset to 0. A duration
                    // of 0 gives an infinite quotient that converts to Int.MAX_VALUE and therefore
                    // also to 100%.
                    var percent = Math.rint((((progress + 5).toFloat() / duration.toFloat()) * 100).toDouble())
                        .toInt()
                    if (percent >= 100) {
                        record.playPosition = 0f
                        percent = 100
                    }
                    if (percent < 0) {
                        percent = 0
                    }
                    // Once a record holds "100%", later saves with lower values keep it at 100%,
                    // so a finished section stays finished locally.
                    if (record.playProgress == "100%") {
                        record.playProgress = "100%"
                    } else {
                        record.playProgress = "${percent}%"
                    }
                    var timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    record.create_time = timeFormat.format(Date())
                    RxDbHelp.getHelper(context)
                        .save(record)
                }
            }
        }
    }

    /**
     * Plays either the given free section or the next one in sequence, from position 0, with a
     * Referer header. The chapter list highlight follows the section. A non-Video result is one of
     * the companion status codes and is shown as a tip instead.
     */
    private fun playFreeVideo(chapterId: String = "", sectionId: String = "") {
        val result = getFreeVideo(chapterId, sectionId)
        if (result is Video) {
            hideOverlayout()
            course?.let {
                if (!it.isBuy && !result.isFreePlay) {
                    unBuyPlayTips()
                    return
                }
            }
            pageAdapter?.let {
                if (it.fragments.size > 1 && it.fragments[1] is TaoCourseChapterFragment) {
                    (it.fragments[1] as TaoCourseChapterFragment).updateCurrentItem(
                        result.chapterId,
                        result.sectionId
                    )
                }
            }
            var header: MutableMap<String, String> = HashMap()
            header["Referer"] = "https://video.example/"
            video_view.playCourseVideo(result.url, 0, result.rawSection?.name, header)
        } else {
            when (result) {
                FREE_VIDEO_URL_NULL -> showTip("视频异常,无法播放")
                // After the last free video, the tip invites purchase and offers replay, which
                // restarts the free sequence.
                FREE_VIDEO_ALL_PLAYED -> {
                    cover_layout.visibility = View.GONE
                    tip_layout.visibility = View.VISIBLE
                    tip_text.text = "购买后可观看完整视频"

                    replay_btn.visibility = View.VISIBLE
                    next_pb.visibility = View.GONE
                }
                NO_PREVIEW_AND_FREE_VIDEO -> showTip("暂无可试看视频,您可以购买课程后学习")
            }
        }
    }

    /**
     * Offers the same choice as the buy button: a paid order when the course is unloaded or
     * isShowBuy is set, otherwise a free claim. Users who are not logged in get only the dialog's
     * dismissal.
     */
    private fun unBuyPlayTips() {
        AlertDialog.Builder(context)
            .setTitle("提示")
            .setMessage("将课程加入学习后观看视频")
            .setPositiveButton("加入学习") { dI: DialogInterface, _: Int ->
                if (UserManager.isLogin(context)) {
                    if (course == null || course!!.isShowBuy) {
                        val loginName = UserManager.getLoginName(context);
                        Payment.courseOrder(this, loginName, courseId);
                    } else
                        addFreeGoods();
                }
                dI.dismiss()
            }
            .setNegativeButton("取消") { dI: DialogInterface, _: Int -> dI.dismiss() }
            .show()
    }

    /**
     * Covers the player with a message. Replay is hidden unless requested, and the next-section
     * countdown is hidden.
     */
    private fun showTip(text: String, showReplay: Boolean = false) {
        tip_layout.visibility = View.VISIBLE
        tip_text.text = text
        replay_btn.visibility = if (showReplay) View.VISIBLE else View.GONE
        next_pb.visibility = View.GONE
        cover_layout.visibility = View.VISIBLE
    }

    /**
     * Builds both lists once. The preview becomes an entry with empty chapter and section ids, and
     * each section becomes one entry whose start position is its studyTime. A null chapter list
     * leaves only the preview, or nothing at all.
     */
    private fun rebuildVideoData() {
        if (freeVideos != null && videos != null) {
            return
        }
        freeVideos = mutableListOf()
        videos = mutableListOf()
        this.course?.let { course ->

            if (!course.preview.isNullOrBlank()) {
                freeVideos?.add(
                    Video(
                        course.id, "", "", course.preview, 0f, true, null
                    )
                )
            }

            if (course.chapters == null) {
                return
            }
            for (chapter in course.chapters!!) {
                for (section in chapter.sections) {
                    val video = Video(
                        course.id ?: "",
                        chapter.id ?: "",
                        section.id ?: "",
                        section.video ?: "",
                        section.studyTime.toFloat(),
                        section.isFreePlay,
                        section
                    )
                    if (section.isFreePlay) {
                        freeVideos?.add(video)
                    }
                    videos?.add(video)
                }
            }
        }
    }

    /**
     * Returns a Video or one of the companion status codes. Given ids, it returns the matching
     * free entry and moves freeIndex to it, so later sequential calls continue after it. Without
     * ids, it steps sequentially: for [preview, s1, s2] starting at -1, calls return preview, s1
     * and s2, and then FREE_VIDEO_ALL_PLAYED once freeIndex reaches 3.
     */
    private fun getFreeVideo(chapterId: String = "", sectionId: String = ""): Any {
        rebuildVideoData()
        freeVideos?.let {
            if (it.size == 0) return NO_PREVIEW_AND_FREE_VIDEO
            if (!chapterId.isBlank() && !sectionId.isBlank()) {
                var index = 0
                for (video in it) {
                    if (video.chapterId == chapterId && video.sectionId == sectionId) {
                        freeIndex = index
                        // An entry with an empty URL yields FREE_VIDEO_URL_NULL, but freeIndex has
                        // already moved to it, so the next sequential call skips past it.
                        return if (video.url.isEmpty()) FREE_VIDEO_URL_NULL else video
                    }
                    index++
                }
                return NO_PREVIEW_AND_FREE_VIDEO
            }
            freeIndex++
            if (freeIndex >= it.size) {
                return FREE_VIDEO_ALL_PLAYED
            }
            val video = it[freeIndex]
            return if (video.url.isEmpty()) FREE_VIDEO_URL_NULL else video
        }
        return NO_PREVIEW_AND_FREE_VIDEO
    }

    /**
     * Plays a section of a bought course; unbought courses get the purchase prompt. A String from
     * getVideo is shown as a tip. A Video becomes the current section, is highlighted and marked
     * in progress unless already finished, and is started from its position, or from 0 if
     * finished, after its real URL is fetched.
     */
    private fun playVideo(
        courseId: String,
        chapterId: String = "",
        sectionId: String = "",
        url: String = "",
        position: Double = 0.0,
        checkFirstPlayStatus: Boolean = true
    ) {

        this.course?.let {
            if (!it.isBuy) {
                unBuyPlayTips()
                return
            }
        }

        when (val result = getVideo(courseId, chapterId, sectionId, url, position)) {
            is String -> showTip(result)
            is Video -> {
                hideOverlayout()
                val video = result
                currentSectionId = video.sectionId
                currentChapterId = video.chapterId
                // getVideo returns a new Video without rawSection when ids are given, so
                // currentSection keeps the section set by onListFragmentInteraction in that case.
                if (video.rawSection != null)
                    currentSection = video.rawSection
                pageAdapter?.let {
                    if (it.fragments.size > 1 && it.fragments[1] is TaoCourseChapterFragment) {
                        (it.fragments[1] as TaoCourseChapterFragment).updateCurrentItem(
                            video.chapterId,
                            video.sectionId
                        )
                        if (currentSection?.studyStatus != "已学完") {
                            (it.fragments[1] as TaoCourseChapterFragment).updateStudyStatus(
                                video.chapterId,
                                video.sectionId,
                                "学习中"
                            )
                        }
                    }
                }
                if (checkFirstPlayStatus) {
                    video_view.firstPlay(video.rawSection?.studyStatus != "已学完")
                }
                val _position = if (video.rawSection?.studyStatus != "已学完") video.position.toInt() else 0
                // Resetting startTime makes the 30-second wait in checkSubmitStudyStatus and the
                // saved study start count from this section.
                startTime = Calendar.getInstance().time
                Log.d(TaoCourseInfoActivity::class.java.simpleName, "currentSectionId$currentSectionId")
                playWithRealUrl(courseId, video.sectionId, _position)
            }
        }
    }

    /**
     * Shows a three-second countdown and, when the countdown listener reports progress 1, performs
     * the same current-section, highlight and status updates as playVideo before fetching the next
     * URL. The section state changes only inside that callback, which is why onFinishSubmit may
     * have to step videoIndex back.
     */
    private fun realPlayNextVideo(video: Video) {
        cover_layout.visibility = View.GONE
        tip_layout.visibility = View.VISIBLE
        tip_text.text = "即将播放下一章节"


        replay_btn.visibility = View.GONE
        next_pb.visibility = View.VISIBLE
        next_pb.setProgressLineWidth(20)
        next_pb.setTimeMillis(3000)
        next_pb.progress = 100
        next_pb.start()
        next_pb.setCountdownProgressListener(0) { what, progress ->
            if (progress == 1) {
                hideOverlayout()
                pageAdapter?.let {
                    if (it.fragments.size > 1 && it.fragments[1] is TaoCourseChapterFragment) {
                        currentChapterId = video.chapterId
                        currentSectionId = video.sectionId
                        if (video.rawSection != null)
                            currentSection = video.rawSection
                        (it.fragments[1] as TaoCourseChapterFragment).updateCurrentItem(
                            video.chapterId,
                            video.sectionId
                        )
                        if (currentSection?.studyStatus != "已学完") {
                            (it.fragments[1] as TaoCourseChapterFragment).updateStudyStatus(
                                video.chapterId,
                                video.sectionId,
                                "学习中"
                            )
                        }

                    }
                }
                video_view.firstPlay(video.rawSection?.studyStatus != "已学完")
                val _position = if (video.rawSection?.studyStatus == "已学完") 0 else video.position.toInt()
                startTime = Calendar.getInstance().time
                playWithRealUrl(courseId, video.sectionId, _position)
            }
        }
    }

    /**
     * At the end of the list, shows the replay message. Otherwise, with auto-play on, it always
     * counts down to the next entry; with auto-play off, it does so only when the next entry is in
     * the same chapter. Note that getNextVideo has already advanced videoIndex in either case.
     */
    private fun playNextVideo() {
        when (val result = getNextVideo()) {
            is String -> {
                cover_layout.visibility = View.GONE
                tip_layout.visibility = View.VISIBLE
                tip_text.text = result
                replay_btn.visibility = View.VISIBLE
                next_pb.visibility = View.GONE
            }
            is Video -> {
                if (preferenceUtils?.isEnableAutoPlayNext == true) {
                    realPlayNextVideo(video = result)
                } else {
                    val chapterId = currentChapterId
                    if (chapterId == result.chapterId) {
                        realPlayNextVideo(video = result)
                    }
                }
            }
        }
    }

    /**
     * Returns a Video to play, or a String message when the course has no sections. Explicit ids
     * select that section and start from the larger of the saved record position and the given
     * position; the Video returned is a new object without rawSection. Without ids: videoIndex -2
     * forces the first section, an existing record resumes its section, and no record, or a record
     * that matches no entry, starts the first section.
     */
    private fun getVideo(courseId: String, chapterId: String, sectionId: String, url: String, position: Double): Any {
        if (videos!!.size <= 0) {
            return "课程即将更新"
        }
        var video: Video? = null
        if (!chapterId.isBlank() && !sectionId.isBlank()) {
            courseRecord = getRecord(courseId, chapterId, sectionId)
            var index = 0
            // The labelled run block lets return@run stop the forEach at the first match; forEach
            // alone has no break.
            run run@{
                videos!!.forEach {
                    if (it.chapterId == chapterId && it.sectionId == sectionId) {
                        videoIndex = index
                        return@run
                    }
                    index++
                }
            }
            // Resumes at the later of the stored record and the requested position. Example: a
            // record at 120 and a request at 90 start at 120, and playProcess is seeded with 120.
            courseRecord?.let {
                playProcess = it.playPosition.toInt()
                video = Video(courseId, chapterId, sectionId, url, max(it.playPosition, position.toFloat()))
            } ?: run { video = Video(courseId, chapterId, sectionId, url, position.toFloat()) }
        } else {
            courseRecord = getRecord(courseId)
            courseRecord?.let { record ->
                if (videoIndex == -2) {
                    videoIndex = 0
                    video = videos!![videoIndex]
                } else {
                    var index = 0
                    run run@{
                        videos!!.forEach {
                            if (it.chapterId == record.chapterId && it.sectionId == record.sectionId) {
                                videoIndex = index
                                // The list entry itself is updated with the larger position, so
                                // later plays of this entry also resume from it.
                                it.position = max(record.playPosition, it.position)
                                playProcess = record.playPosition.toInt()
                                video = it
                                return@run
                            }
                            index++
                        }
                    }
                    // A record whose section is no longer listed starts the first section.
                    if (video == null) {
                        videoIndex = 0
                        video = videos!![videoIndex]
                    }
                }
            } ?: run {
                videoIndex = 0
                video = videos!![videoIndex]
            }
        }
        video?.let { return it }
        throw UninitializedPropertyAccessException("video")
    }

    /**
     * Advances videoIndex and merges the stored record position into the next entry. At the last
     * index it returns the replay message and leaves videoIndex unchanged; with 5 entries, index 4
     * is the last.
     */
    private fun getNextVideo(): Any {
        if (videoIndex >= videos!!.size - 1) {
            return "意犹未尽,再看一遍!"
        }
        videoIndex++
        val video = videos!![videoIndex]
        courseRecord = getRecord(courseId, video.chapterId, video.sectionId)?.also {
            video.position = max(it.playPosition, video.position)
        }
        return video
    }

    /**
     * Looks up a local record scoped to packageId. Chapter and section ids together select that
     * section's record; otherwise the course-level record is read. A blank course id returns null
     * without querying.
     */
    private fun getRecord(courseId: String, chapterId: String = "", sectionId: String = ""): CourseRecord? {
        if (courseId.isBlank()) {
            return null
        }
        if (!chapterId.isBlank() && !sectionId.isBlank()) {
            return RxDbHelp
                .getHelper(context)
                .getCourseRecordByCourseIdChapterIdSectionId(courseId, chapterId, sectionId, packageId)
        }
        return RxDbHelp
            .getHelper(context)
            .getRecordById(courseId, packageId)
    }

    /**
     * The dialog cannot be cancelled and its button closes the activity, so playback cannot
     * continue during a blocked range.
     */
    private fun showNotAllowStudyDialog() {
        notAllowStudyDialog?.dismiss()
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.tips)
            .setMessage(R.string.not_allow_study_time_hint)
            .setPositiveButton(R.string.got_it) { dI, _ ->
                dI.dismiss()
                finish()
            }
            .setCancelable(false)

        notAllowStudyDialog = builder.create()
        notAllowStudyDialog?.show()
    }

    private fun initNotAllowStudyDateRange(notAllowStudyTimes: List<DateRange>) {
        if (notAllowStudyTimes.isNotEmpty()) {
            notAllowStudyTimes.forEach {
                notAllowStudyDateRange.add(it)
            }
        }
    }

    /**
     * The current time counts as blocked only strictly between a range's start and end. Each
     * matching range pauses the player and shows the dialog; showNotAllowStudyDialog replaces any
     * dialog already open, so only one stays on screen.
     */
    private fun checkNotAllowStudyDateRange() {
        val date = Calendar.getInstance(Locale.CHINA).time
        if(notAllowStudyDateRange.isEmpty()) allowStudy = true
        else {
            notAllowStudyDateRange.forEach {
                if (date.after(it.startDate) && date.before(it.endDate) ) {
                    allowStudy= false
                    video_view.pausePlay(true)
                    showNotAllowStudyDialog()
                }
            }
        }
    }

    private fun playWithRealUrl(
        courseId: String,
        sectionId: String,
        position: Int
    ) {
        UserManager.getUserId(context)
        // Section info carries every per-section rule: face marks, check-in marks, the progress
        // bar switch, the dialog time limit, blocked ranges, recording marks and quiz marks. All
        // of these are replaced before the URL is played, so rules from the previous section do
        // not carry over, apart from the accumulated blocked ranges.
        ApiCourse.sectionInfo(courseId, sectionId, packageId, object : Network.OnResponseModelListener<SectionInfoModel> {

            override fun onSuccess(model: SectionInfoModel?) {
                if (model != null) {
                    faceVerifyPositionInfo = FaceVerifyPositionInfo(model.timeList.toMutableList())
                    suspendVerifyPositionInfo = SuspendVerifyPositionInfo(model.suspendTimeList.toMutableList())
                    hidePlayerProgressBar = model.showProgressBar == 0
                    dialogCountDownTime = model.faceVerifyLimitTime
                    dialogTimeLimit = model.faceVerifyLimitTime > 0
                    if (dialogTimeLimit) {
                        // The timer is built before any dialog opens, because checkingFace and
                        // suspendCheck only start it.
                        initLimitCountDownTimer()
                    } else {
                        // A section with no limit runs no countdown, even after one that had it.
                        dialogLimitCountDownTimer = null
                    }
                    initNotAllowStudyDateRange(model.notAllowStudyTimes)

                    // This check can set allowStudy to false before the play call below, in which
                    // case the URL is not played.
                    checkNotAllowStudyDateRange()

                    questionTimePoints.clear()
                    recordVideoDuration = model.recordVideoDuration
                    recordVideoPoints = model.recordVideoPoints.toMutableList()
                    // A null quiz list leaves no quiz marks for this section.
                    model.questionTimeList?.forEach {
                        questionTimePoints[it] = false
                    }
                    Log.d("questionTimePoints", questionTimePoints.size.toString())
                    val url = model.videoUrl
                    if (url.isBlank()) {
                        showTip("视频异常,无法播放")
                    } else {
                        // Records the starting progress so that the studied time is measured from
                        // here.
                        beginPlayProgress = position
                        if (hidePlayerProgressBar)
                            video_view.hidePlayProgressBar()
                        if (allowStudy) {
                            var header: MutableMap<String, String> = HashMap()
                            header["Referer"] = "https://video.example/"
                            // The section name shown in the player is read from
                            // videos[videoIndex], not from the section id passed in.
                            video_view.playCourseVideo(url, position, videos?.get(videoIndex)?.rawSection?.name, header)
                        }
                    }
                } else {
                    showTip("视频异常,无法播放")
                }
            }

            override fun onFailure(status: Int, message: String) {
                Toast.makeText(this@TaoCourseInfoActivity, "$message($status)", Toast.LENGTH_SHORT).show()
                showTip("视频异常,无法播放\n$message($status)")
            }

            override fun onError(message: String) {
                Toast.makeText(this@TaoCourseInfoActivity, message, Toast.LENGTH_SHORT).show()
                showTip("视频异常,无法播放\n$message")
            }

        })
    }

    /**
     * The send button is disabled until one of the callbacks runs, so a second tap cannot post the
     * comment twice. Success refreshes the first tab, which every PageAdapter layout fills with a
     * TaoCourseDescFragment.
     */
    private fun commitComment(course_id: String, comment_string: String, login_name: String, nickName: String) {
        comment_btn!!.isClickable = false
        ApiComment.add(
            login_name,
            nickName,
            course_id,
            "course",
            comment_string,
            object : Network.OnResponseBaseListener {

                override fun onSuccess() {
                    comment_btn!!.isClickable = true
                    ToastUtils.showToast(context, "评论成功")
                    comment_text!!.clearFocus()
                    comment_text!!.setText("")
                    pageAdapter?.let {
                        (it.fragments[0] as TaoCourseDescFragment).refreshComments()
                    }
                }

                override fun onFailure(status: Int, message: String) {
                    comment_btn!!.isClickable = true
                    ToastUtils.showToast(context, message)
                }

                override fun onError(message: String) {
                    comment_btn!!.isClickable = true
                    ToastUtils.showToast(context, message)
                }

            })
    }

    /**
     * Hides the keyboard for the focused view; any failure, including no focused view, is
     * swallowed.
     */
    private fun hideSoftInput() {
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        } catch (e: Exception) {
        }

    }

    /**
     * Toggles the keyboard rather than forcing it, and swallows any failure.
     */
    private fun showSoftInput() {
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
        } catch (e: Exception) {
        }

    }

    /**
     * Loads the course and rebuilds the page. Package courses skip building video lists because
     * they have no chapter tab to play from. Every outcome hides the loader.
     */
    private fun getCourseInfo() {
        ApiCourse.info(
            UserManager.getLoginName(this),
            courseId,
            packageId,
            from,
            object : Network.OnResponseModelListener<CourseInfoModel.CourseModel> {
                override fun onSuccess(model: CourseInfoModel.CourseModel?) {
                    course = model
                    updateView()
                    if ("package" != course?.type) {
                        rebuildVideoData()
                    }
                    val root = findViewById<RelativeLayout>(R.id.root)
                    root.hideLoading()
                }

                override fun onFailure(status: Int, message: String) {
                    // For status 2, the play icon and bottom bar are replaced by the expired
                    // notice, and tapping it opens the course category screen and closes this one.
                    // Any other failure, or an error, shows the message and closes the activity.
                    if (status == 2) {
                        play_iv.visibility = View.GONE
                        expiried_ll.visibility = View.VISIBLE
                        if (bootom_layout != null)
                            bootom_layout!!.visibility = View.GONE
                        expiried_ll.setOnClickListener {
                            startActivity(
                                Intent(
                                    this@TaoCourseInfoActivity,
                                    CourseCategoryActivity::class.java
                                )
                            )
                            finish()
                        }
                    } else {
                        ToastUtils.showToast(context, message)
                        finish()
                    }
                    val root = findViewById<RelativeLayout>(R.id.root)
                    root.hideLoading()
                }

                override fun onError(message: String) {
                    ToastUtils.showToast(context, message)
                    val root = findViewById<RelativeLayout>(R.id.root)
                    root.hideLoading()
                    finish()
                }

            })
    }

    /**
     * Redraws the page for the loaded course. The status bar takes its colour from pixel (1, 1) of
     * the cover image. Both play indices reset, and the favourite icon is refreshed. Bought
     * courses open on the second tab, unbought ones on the first.
     */
    private fun updateView() {
        course?.let {
            BaseImage.showImage(
                findViewById<ImageView>(R.id.cover),
                it.imageUrl, R.drawable.default_null
            ) { bitmap ->
                bitmap?.let {
                    StatusBarCompat.setStatusBarColor((context as Activity?)!!, bitmap.getPixel(1, 1))
                }
            }
            cover_layout.visibility = View.VISIBLE
            freeIndex = -1
            videoIndex = -1
            isFavor = it.isFavor
            invalidateOptionsMenu()
            buy_button?.visibility = if (it.isBuy) View.GONE else View.VISIBLE
            val index = if (it.isBuy) 1 else 0
            // A new adapter is built on each load, so code that reads pageAdapter.fragments sees
            // the fragments for the current course type.
            pageAdapter = PageAdapter(supportFragmentManager)
            pager.adapter = pageAdapter
            pager.currentItem = index
            tab_layout.setupWithViewPager(pager)
            tab_layout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }
            })
            // "s_c_c" courses have a single tab, so the tab bar is hidden.
            if ("s_c_c" == it.type) {
                tab_layout.visibility = View.GONE
            } else {
                tab_layout.visibility = View.VISIBLE
                if ("package" == it.type) {
                    // Package courses lock to portrait and hide the play icon when a tap on the
                    // cover plays nothing: there is no preview or the course is bought.
                    if (it.preview.isNullOrEmpty() || it.isBuy) {
                        play_iv.visibility = View.GONE
                    }
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    toolbar_title.visibility = View.VISIBLE
                }
            }
            setPortraitView()
            video_view.setVideoPlayCallback(this)
        }
    }

    /**
     * Keeps the menu so switchScreen can hide its items, and shows the filled or outline favourite
     * icon to match isFavor.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        currentMenu = menu
        if (isFavor)
            menu?.findItem(R.id.favar)?.run {
                this.setIcon(R.drawable.favared_icon)
            }
        else
            menu?.findItem(R.id.favar)?.run {
                this.setIcon(R.drawable.favar_icon)
            }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Toggles the favourite state of a loaded course for a logged-in user. isFavor and the icon
     * change only after the server confirms; nothing happens before the course loads.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        course?.let {
            item?.let { menuItem ->
                when (menuItem.itemId) {
                    R.id.favar -> {
                        if (UserManager.isLogin(context)) {
                            if (isFavor)
                                ApiApp.removeFavor(
                                    UserManager.getLoginName(context),
                                    it.id,
                                    "course",
                                    object : Network.OnResponseBaseListener {
                                        override fun onSuccess() {
                                            ToastUtils.showToast(context, "取消收藏")
                                            isFavor = false
                                            invalidateOptionsMenu()
                                        }

                                        override fun onFailure(status: Int, message: String) {
                                            ToastUtils.showToast(context, message)
                                        }

                                        override fun onError(message: String) {
                                            ToastUtils.showToast(context, message)
                                        }

                                    })
                            else
                                ApiApp.addFavor(
                                    UserManager.getLoginName(context),
                                    it.id,
                                    "course",
                                    object : Network.OnResponseBaseListener {
                                        override fun onSuccess() {
                                            ToastUtils.showToast(context, "收藏成功")
                                            isFavor = true
                                            invalidateOptionsMenu()
                                        }

                                        override fun onFailure(status: Int, message: String) {
                                            ToastUtils.showToast(context, message)
                                        }

                                        override fun onError(message: String) {
                                            ToastUtils.showToast(context, message)
                                        }

                                    })
                        }
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.toolbar_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }


    /**
     * Player callback for a missing file: shows a tip over the player with no replay.
     */
    override fun onFileNotFound() {
        showTip("大概是视频在火星吧,请联系客服咨询一下.")
    }

    /**
     * Player callback for a lost connection: shows a tip over the player.
     */
    override fun onNetDisconnect() {
        showTip("呀!网络好像有问题,播放不了,要不稍后试试?")
    }

    /**
     * The dialog cannot be cancelled; it closes only when a save listener's callback dismisses it.
     */
    private fun showSaveProgressDialog() {
        val progressBar = ProgressBar(this)
        val parentLayout = RelativeLayout(this)
        parentLayout.addView(progressBar)
        parentLayout.setPadding(0, 100, 0, 120)
        parentLayout.gravity = Gravity.CENTER
        saveProgressDialog?.dismiss()
        saveProgressDialog = AlertDialog.Builder(this)
            .setTitle("正在提交学习进度")
            .setView(parentLayout)
            .setCancelable(false)
            .show()
    }

    /**
     * The dialog cannot be cancelled. Resubmit shows the progress dialog again and repeats
     * saveRecord with the latest duration and progress.
     */
    private fun showSaveFailDialog() {
        saveFailDialog?.dismiss()
        saveFailDialog = AlertDialog.Builder(this)
            .setTitle(R.string.tips)
            .setMessage(R.string.process_submit_fail)
            .setCancelable(false)
            .setPositiveButton(R.string.resubmit) { dI, _ ->
                dI.dismiss()
                course?.let {
                    showSaveProgressDialog()
                    saveRecord(videoDuration, playProcess)
                }
            }
            .show()
    }

    /**
     * Saves with progress equal to the duration, so the percent reaches 100%. After a successful
     * save, a bought course with a chapter tab marks the section finished in currentSection, in
     * the list entry and in the fragment, then moves on. An unbought course plays its next free
     * video. A package course stops after the save.
     */
    override fun onPlayFinish() {
        course?.let { course ->
            showSaveProgressDialog()
            onSaveProgressListener = object : OnSaveProgressListener {
                override fun onSaveSuccess() {
                    saveProgressDialog?.dismiss()
                    onSaveProgressListener = null
                    if (course.isBuy) {
                        pageAdapter?.let { adapter ->
                            if (adapter.fragments.size > 1 && adapter.fragments[1] is TaoCourseChapterFragment) {
                                currentSection?.studyStatus = "已学完"
                                chapterAdapter?.notifyDataSetChanged()
                                videos?.get(videoIndex)?.rawSection?.studyStatus = "已学完"
                                videos?.get(videoIndex)?.let {
                                    (adapter.fragments[1] as TaoCourseChapterFragment).updateStudyStatus(
                                        it.chapterId,
                                        it.sectionId,
                                        "已学完"
                                    )
                                }
                            }
                            playNextVideo()
                        }
                    } else {
                        playFreeVideo()
                    }
                }

                override fun onSaveFail() {
                    onSaveProgressListener = null
                    saveProgressDialog?.dismiss()
                    showSaveFailDialog()
                    Toast.makeText(this@TaoCourseInfoActivity, "进度提交失败", Toast.LENGTH_SHORT).show()
                }

            }
            FaceAuthorizeActivity.is_authorized = false
            saveRecord(videoDuration, videoDuration)
        }
        beginPlayProgress = 0
    }

    /**
     * The player's full-screen request switches to the landscape layout.
     */
    override fun onSwitchPageType() {
        switchScreen(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
    }

    override fun onBack() {

    }

    /**
     * Releases the portrait lock once playback begins so the device can rotate.
     */
    override fun onPlayBegin() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        FaceAuthorizeActivity.is_authorized = false
    }

    /**
     * Stores progress and duration first, so any save triggered during this tick uses current
     * values. It then checks blocked time, face and recording marks (when enabled and no face
     * check is pending), check-in marks, quiz marks and study-time submission, in that order.
     */
    override fun onProgress(duration: Int, progress: Int) {
        playProcess = progress
        videoDuration = duration
        if(allowStudy) {
            checkNotAllowStudyDateRange()
        }
        if (!checkingFace)
            if (preferenceUtils?.isEnableVerifyFace == true) {
                checkingFace(progress)
                checkRecordeVideo(progress)
            }

        if(!isSuspend) {
            suspendCheck(progress)
        }
        if (!lessonTest)
            checkQuestionsTimePoint(progress)
        if (!limitPlay)
            checkSubmitStudyStatus(progress)
    }

    /**
     * Reports studied time for bought courses. A failure stops further reports and pauses
     * playback. Status 1 shows a dialog that cannot be cancelled and closes the screen; other
     * statuses show a long toast. Success and error are ignored.
     */
    private fun requestSubmitStudyStatus() {
        course?.let {
            if (it.isBuy) {
                ApiCourse.submitPlayStatus(currentSectionId, packageId, submitStudyTime, object :
                    Network.OnResponseBaseListener {
                    override fun onSuccess() {
                    }

                    override fun onFailure(status: Int, message: String) {
                        limitPlay = true
                        video_view.pausePlay(true)
                        if (status == 1) {
                            AlertDialog.Builder(this@TaoCourseInfoActivity)
                                .setTitle(R.string.tips)
                                .setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton(R.string.got_it) { _, _ ->
                                    finish()
                                }
                                .show()
                        } else {
                            Toast.makeText(context, "视频已暂停播放$message", Toast.LENGTH_LONG).show()
                        }
                    }

                    override fun onError(message: String) {
                    }

                })
            }
        }
    }

    /**
     * Submits only after 30 seconds of wall time since startTime, and only when the studied time
     * is new, is a multiple of 30 and progress is not 0. Example: begin 100 and progress 160 give
     * 60, which is submitted; a repeated tick at 160 sees the same 60 and is skipped.
     */
    private fun checkSubmitStudyStatus(progress: Int) {
        startTime?.let {
            val timeDiff = Calendar.getInstance().timeInMillis - it.time
            if (timeDiff >= 30 * 1000) {
                val studyTime = progress - beginPlayProgress
                if (submitStudyTime != studyTime) {
                    submitStudyTime = studyTime

                    if (studyTime % 30 == 0 && progress != 0) {
                        Log.d("checkSubmitStudyStatus", studyTime.toString())
                        requestSubmitStudyStatus()

                    }
                }
            }
        }
    }

    /**
     * Each matching recording mark is removed through the iterator while looping, so its prompt
     * appears once. The dialog cannot be cancelled, and its button opens VideoCaptureActivity with
     * request code 2321, which onActivityResult turns into an upload.
     */
    private fun checkRecordeVideo(progress: Int) {
        if (recordVideoDuration > 0) {
            recordVideoPoints?.listIterator()?.let { iterator ->
                while (iterator.hasNext()) {
                    if (iterator.next() == progress) {
                        video_view.pausePlay(true)
                        iterator.remove()
                        AlertDialog.Builder(this)
                            .setTitle("录制视频")
                            .setMessage(R.string.please_click_on_the_go_to_Recording_button_to_record_a_video_during_the_learning_process)
                            .setCancelable(false)
                            .setPositiveButton(R.string.go_to_recorde) { _, _ ->
                                val intent = Intent(this, VideoCaptureActivity::class.java)
                                intent.putExtra("videoDuration", recordVideoDuration)
                                startActivityForResult(intent, 2321)
                            }
                            .show()
                    }
                }
            }
        }
    }

    /**
     * Runs only at a stored face mark. It pauses playback, shows a dialog that cannot be cancelled
     * (with a countdown when a time limit exists), and on the button starts verification and
     * cancels the countdown. relaunch only changes the button label for a retake.
     */
    private fun checkingFace(progress: Int, relaunch: Boolean = false) {
        faceVerifyPositionInfo?.let {
            val checkingTime = it.positionList.find { time ->
                time == progress
            } ?: return
            it.currentCheckingPosition = checkingTime
            checkingFace = true
            video_view.pausePlay(true)
            val dialogContentView = LayoutInflater.from(context).inflate(R.layout.common_dialog_content_view, null)
            faceAlertDialogStartMessageLayout = dialogContentView.findViewById(R.id.dialogStartMessageLayout)
            faceAlertDialogCountdownView = dialogContentView.findViewById(R.id.dialogCountdownView)
            faceAlertDialogEndMessageView = dialogContentView.findViewById(R.id.dialogEndMessageView)
            if (dialogTimeLimit) {
                faceAlertDialogEndMessageView?.setText(R.string.click_the_go_to_capture_button_to_capture_the_face_otherwise_you_will_have_to_relearn_this_lesson)
            } else {
                faceAlertDialogStartMessageLayout?.visibility = View.GONE
                faceAlertDialogEndMessageView?.setText(R.string.in_accordance_with_the_requirements_of_the_authorities_trainees_are_required_to_pass_face_recognition_technology)
            }
            faceAlertDialog = AlertDialog.Builder(context)
                .setTitle("人脸抓拍")
                .setView(dialogContentView)
                .setCancelable(false)
                .setPositiveButton(
                    if (relaunch) {
                        "重新抓拍"
                    } else {
                        "去抓拍"
                    }
                ) { _, _ ->
                    course?.let {
                        val entityId = it.studyId
                        FaceKit.courseVideoPlayingVerify(
                            this,
                            courseId,
                            currentSectionId,
                            checkingTime,
                            packageId,
                            entityId ?: ""
                        )
                    }
                    dialogLimitCountDownTimer?.cancel()
                }
                .show()
            // limitType is set before the timer starts so its ticks update this dialog's
            // countdown.
            limitType = limitFace
            dialogLimitCountDownTimer?.start()
        }
    }

    /**
     * Asks the server to clear the current section's progress. Failures only show a toast.
     */
    private fun resetCurrentSectionStudyProgress() {
        ApiCourse.cleanSectionProgress(courseId, currentSectionId, object : Network.OnResponseBaseListener {
            override fun onSuccess() {

            }

            override fun onFailure(status: Int, message: String) {
                Toast.makeText(this@TaoCourseInfoActivity, message, Toast.LENGTH_SHORT).show()

            }

            override fun onError(message: String) {
                Toast.makeText(this@TaoCourseInfoActivity, message, Toast.LENGTH_SHORT).show()

            }

        })
    }

    /**
     * Builds one timer shared by the face and check-in dialogs, ticking once per second for
     * dialogCountDownTime seconds. Example: for a 30-second limit, the first tick at about 30000
     * ms shows (30000 + 1) / 1000 = 30. Expiry dismisses the active dialog, clears the section's
     * progress, blocks the onPause save and closes the screen.
     */
    private fun initLimitCountDownTimer() {
        dialogLimitCountDownTimer =
            object : CountDownTimer((dialogCountDownTime * 1000).toLong(), 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    if (limitType == limitFace) {
                        faceAlertDialogCountdownView?.text = ((millisUntilFinished.toInt() + 1) / 1000).toString()
                    } else if (limitType == limitSuspend) {
                        suspendAlertDialogCountdownView?.text =  ((millisUntilFinished.toInt() + 1) / 1000).toString()
                    }
                }

                override fun onFinish() {
                    when(limitType) {
                        limitFace -> {
                            faceAlertDialog?.dismiss()
                            resetCurrentSectionStudyProgress()
                            isResetProgress = true
                            finish()
                        }
                        limitSuspend -> {
                            suspendAlertDialog?.dismiss()
                            resetCurrentSectionStudyProgress()
                            isResetProgress = true
                            finish()
                        }
                    }

                }

        }
    }

    /**
     * Runs only at a stored check-in mark. It pauses playback and shows a dialog that cannot be
     * cancelled; its button saves a check-in at this progress and cancels the countdown. On a
     * failed save, the dialog is shown again with relaunch and the error text, and the countdown
     * restarts from the full limit.
     */
    private fun suspendCheck(progress: Int, relaunch: Boolean = false, message: String = "") {
        suspendVerifyPositionInfo?.let {
            val time = it.suspendTimeList.find { time ->
                time == progress
            } ?: return
            it.currentSuspendPosition = time
            isSuspend = true
            video_view.pausePlay(true)
            val dialogContentView = LayoutInflater.from(context).inflate(R.layout.common_dialog_content_view, null)
            suspendAlertDialogStartMessageLayout = dialogContentView.findViewById(R.id.dialogStartMessageLayout)
            suspendAlertDialogCountdownView = dialogContentView.findViewById(R.id.dialogCountdownView)
            suspendAlertDialogEndMessageView = dialogContentView.findViewById(R.id.dialogEndMessageView)
            if (dialogTimeLimit) {
                suspendAlertDialogCountdownView?.setText(dialogCountDownTime.toString())
                suspendAlertDialogEndMessageView?.setText(R.string.click_the_check_in_button_to_confirm_otherwise_you_will_have_to_re_study_this_lesson)
            } else {
                suspendAlertDialogStartMessageLayout?.visibility = View.GONE
                suspendAlertDialogEndMessageView?.text =
                    if (relaunch) message else "系统进行人机验证暂停了您的课程播放，快点击【继续学习】按钮哦！"
            }
            // Any earlier check-in dialog is dismissed first, because a failed save reopens this
            // dialog for the same mark.
            suspendAlertDialog?.dismiss()
            suspendAlertDialog = AlertDialog.Builder(context)
                .setTitle("在线报名")
                .setView(dialogContentView)
                .setCancelable(false)
                .setPositiveButton(
                    "报到"
                ) { _, _ ->
                    course?.let {
                        saveSuspendRecord(progress.toString(), it.studyId)
                    }
                    dialogLimitCountDownTimer?.cancel()
                }
                .show()
            limitType = limitSuspend
            dialogLimitCountDownTimer?.start()
        }
    }

    /**
     * Shows a spinner while saving. Success clears isSuspend, closes the dialog, removes the mark
     * and resumes playback. Failure or error hides the spinner and reopens the dialog at the same
     * mark with the status and message.
     */
    private fun saveSuspendRecord(studyTime: String, studyId: String) {
        if(progressbar_login.visibility == View.GONE) {
            progressbar_login.visibility = View.VISIBLE
        }
        ApiCourse.saveSuspendRecord(currentSectionId, packageId, studyTime, courseId, studyId, object : Network.OnResponseBaseListener{
            override fun onSuccess() {
                isSuspend = false
                suspendAlertDialog?.dismiss()
                if(progressbar_login.visibility == View.VISIBLE) {
                    progressbar_login.visibility = View.GONE
                }
                suspendVerifyPositionInfo?.let {
                    it.suspendTimeList.remove(it.currentSuspendPosition)
                    video_view.goOnPlay()
                }
            }

            override fun onFailure(status: Int, message: String) {
                if(progressbar_login.visibility == View.VISIBLE) {
                    progressbar_login.visibility = View.GONE
                }
                suspendVerifyPositionInfo?.currentSuspendPosition?.let { suspendCheck(it, true, "$status$message") }
            }

            override fun onError(message: String) {
                if(progressbar_login.visibility == View.VISIBLE) {
                    progressbar_login.visibility = View.GONE
                }
                suspendVerifyPositionInfo?.currentSuspendPosition?.let { suspendCheck(it, true, message) }
            }

        })
    }

    /**
     * Marks the quiz as opened before launching, so the same mark does not start the quiz again.
     * The page URL carries the user, section, mark and platform ids, with back navigation
     * disabled; the LESSON_TEST result resumes playback.
     */
    private fun goToQuestions(timePoint: Int) {
        lessonTest = true
        val intent = Intent(this, WebActivity::class.java)
        intent.putExtra(
            "Url",
            "${Network.getH5Url()}/#/m/classTest/${UserManager.getUserId(context)}/$currentSectionId/$timePoint/${GlobalCache.getInstance().platformId}?title_bar_mode=none"
        )
        intent.putExtra("ENABLE_BACK", false)
        questionTimePoints[timePoint] = true
        startActivityForResult(intent, WebActivity.LESSON_TEST)
        Log.d(
            "goToQuestions",
            "${Network.getH5Url()}/#/m/classTest/${UserManager.getUserId(context)}/$currentSectionId/$timePoint/${GlobalCache.getInstance().platformId}?title_bar_mode=none"
        )
    }

    /**
     * Opens the quiz for each unopened mark equal to the current progress and pauses playback.
     */
    private fun checkQuestionsTimePoint(progress: Int) {
        questionTimePoints.forEach {
            if (it.key == progress && !it.value) {
                goToQuestions(it.key)
                video_view.pausePlay(true)
            }
        }
    }

    /**
     * Enters picture-in-picture on API 26 and above; on older versions only the inherited handling
     * runs.
     */
    override fun onSwitchPip() {
        super.onSwitchPip()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        }
    }

    /**
     * Picture-in-picture uses the full-screen player layout, and leaving it restores portrait.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration?) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (isInPictureInPictureMode) {
            setLandscapeView()
        } else setPortraitView()
    }

    /**
     * One playable entry. position is the start point and is mutable because getVideo and
     * getNextVideo merge stored record positions into the shared list entry; rawSection is null
     * for the preview and for Videos created from explicit ids.
     */
    data class Video(
        var courseId: String,
        var chapterId: String,
        var sectionId: String,
        var url: String,
        var position: Float = 0f,
        var isFreePlay: Boolean = false,
        var rawSection: CourseInfoModel.SectionModel? = null
    )

    /**
     * Chooses tabs by course type. Only the default type puts a TaoCourseChapterFragment at index
     * 1, which is why callers check that slot before casting. It must be built after course is
     * set, or getCount throws on the unset lateinit titles.
     */
    inner class PageAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(
        fm,
        BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {
        private lateinit var titles: Array<String>
        lateinit var fragments: Array<Fragment>

        init {
            course?.let {c->
                when (c.type) {
                    "s_c_c" -> {
                        titles = arrayOf("简介")
                        fragments = arrayOf(TaoCourseDescFragment.newInstance(c))
                    }
                    "package" -> {
                        titles = arrayOf("简介", "课程")
                        fragments = arrayOf(
                            TaoCourseDescFragment.newInstance(c),
                            TaoCoursePackageFragment.newInstance(c, courseId)
                        )
                    }
                    else -> {
                        titles = arrayOf("简介", "目录")
                        fragments = arrayOf(
                            TaoCourseDescFragment.newInstance(c),
                            TaoCourseChapterFragment.newInstance(c)
                        )
                    }
                }
            }
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return titles.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }
    }

    /**
     * getFreeVideo returns these codes in place of a Video, and playFreeVideo turns each one into
     * a tip.
     */
    companion object {
        private const val TAG = "TaoCourseInfoActivity"
        private const val NO_PREVIEW_AND_FREE_VIDEO = 0
        private const val FREE_VIDEO_ALL_PLAYED = 1
        private const val FREE_VIDEO_URL_NULL = 2
    }

}
