/*
 * Robolectric tests that drive the course page's playback through the checks it makes while
 * section s1 plays, and through the study-time and study-status rules. Each test calls courseSetUp
 * and then startS1, then lets time pass with play so the player's per-second progress reaches the
 * points where the page pauses and shows a dialog or starts another screen for a result. Dialogs
 * are read with title and dialogMessage and answered with press. The request args and the server
 * URL are swapped partway through a test so that one request fails, then put back so the retry
 * succeeds.
 */
package com.ixdalio.rx

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.ixdalio.rx.activity.FaceVerifyPositionInfo
import com.ixdalio.rx.activity.TaoCourseInfoActivity
import com.ixdalio.rx.activity.WebActivity
import com.ixdalio.rx.camera.VideoCaptureActivity
import com.ixdalio.rx.face.BdFaceLivenessActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Date

/** The checks made while a section plays, with the 30 s rule of study status. */
@RunWith(RobolectricTestRunner::class)
class CourseStudyChecksTest {

    /**
     * The last dialog Robolectric recorded, cast to AlertDialog, so a dialog of another type fails
     * the test with a ClassCastException.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun title() = dialog().findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    /**
     * After the click, the main looper is idled so that whatever the button posts (a request, a
     * reopened dialog, resuming the player) has run before the caller asserts.
     */
    private fun press() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Returns once the player reports playing; it does not check which section that is.
     */
    private fun startS1(): TaoCourseInfoActivity {
        val course = openCourse("c1").get()
        course.findViewById<android.view.View>(com.ixdalio.qx.R.id.cover_layout).performClick()
        waitUntil("s1 playing") { course.playing() }
        return course
    }

    @Test
    fun faceCheckInQuizAndRecordingPoints() {
        val app = courseSetUp()
        PreferenceUtils(app).isEnableVerifyFace = true
        val course = startS1()
        play(6)
        assertEquals("人脸抓拍", title())
        assertFalse(course.playing())
        press()
        // The face capture is started for a result with request code 123, and only a RESULT_OK
        // answer to it is used here to resume playback.
        val face = shadowOf(course).nextStartedActivityForResult
        assertEquals(BdFaceLivenessActivity::class.java.name to 123, face.intent.component!!.className to face.requestCode)
        shadowOf(course).receiveResult(face.intent, Activity.RESULT_OK, null)
        assertTrue(course.playing())

        play(6)
        assertEquals("在线报名", title())
        // A check-in the server refuses opens the dialog again with its message.
        Network.networkConfig.setDefaultArgs { mapOf("user_id" to "", "webPlatformId" to "1") }
        // The dialog is kept so the wait below can tell the reopened dialog from this one by
        // identity (!==), since both have the same title.
        val first = dialog()
        press()
        waitUntil("the dialog reopened on the refusal") { dialog() !== first && dialog().isShowing }
        // User 1's args come back before the second press, so this check-in is accepted and
        // playback resumes.
        Network.networkConfig.setDefaultArgs { mapOf("user_id" to "1", "userId" to "1", "webPlatformId" to "1") }
        press()
        waitUntil("the check-in") { course.playing() }

        play(6)
        val quiz = shadowOf(course).nextStartedActivityForResult
        assertEquals(WebActivity.LESSON_TEST, quiz.requestCode)
        // The quiz is a web page opened for result with LESSON_TEST, and its URL ends with
        // title_bar_mode=none.
        assertEquals("${Network.h5Url}/#/m/classTest/1/s1/15/1?title_bar_mode=none", quiz.intent.getStringExtra(WebActivity.URL))
        assertFalse(course.playing())
        // The answer's result code is LESSON_TEST itself, not RESULT_OK, and that is enough for
        // playback to resume.
        shadowOf(course).receiveResult(quiz.intent, WebActivity.LESSON_TEST, null)
        assertTrue(course.playing())

        play(6)
        assertEquals("录制视频", title())
        press()
        val record = shadowOf(course).nextStartedActivityForResult
        assertEquals(VideoCaptureActivity::class.java.name, record.intent.component!!.className)
        assertEquals(3, record.intent.getIntExtra("videoDuration", 0))
        // The recording handed back is a 64-byte file in the cache dir, and its bytes are never
        // checked.
        val video = File(app.cacheDir, "record.mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // An upload the network fails is offered again.
        val serverUrl = Network.serverUrl
        // Nothing normally listens on port 1 of the loopback address, so the upload fails at the
        // connection and the page offers it again.
        Network.serverUrl = "http://127.0.0.1:1/"
        shadowOf(course).receiveResult(record.intent, Activity.RESULT_OK, Intent().putExtra("videoFile", video))
        waitUntil("the offer to upload again") { title() == "上传失败" }
        // The real server URL is restored before press, so the retried upload reaches the server.
        Network.serverUrl = serverUrl
        press()
        waitUntil("the upload") { course.playing() }
    }

    @Test
    fun timeLimitForbiddenTimesAndStudyStatus() {
        val app = courseSetUp()
        PreferenceUtils(app).isEnableVerifyFace = true
        // The capture not made in time clears the section's progress and closes the screen.
        val late = startS1()
        play(6)
        assertEquals("人脸抓拍", title())
        // The capture dialog is left unanswered for 31 s, and by then the page has set
        // isResetProgress and is finishing.
        play(31)
        assertTrue(late.isFinishing && late.field<Boolean>("isResetProgress"))
        // After it, a section with no limit waits for its capture with no countdown.
        val next = startS1()
        next.chapterRow(2).performClick()
        // s2's rules have loaded once dialogTimeLimit is false; the position added below would not
        // matter until then.
        waitUntil("s2's rules") { !next.field<Boolean>("dialogTimeLimit") }
        // Adding 100 to the face-check positions lets a single report at 100 s trigger the capture
        // without playing to it. onProgress takes 600 first, the video length that courseSetUp
        // gives every video.
        next.field<FaceVerifyPositionInfo>("faceVerifyPositionInfo").positionList.add(100)
        next.onProgress(600, 100)
        assertEquals("人脸抓拍", title())
        // This is the same 31 s as on the first page, but without a time limit the page stays
        // open.
        play(31)
        assertFalse(next.isFinishing)

        // Inside a forbidden time range the dialog closes the screen.
        StandInServer.call("course/addFreeGoods?courseId=c2&user_id=1")
        val forbidden = openCourse("c2").get()
        forbidden.findViewById<android.view.View>(com.ixdalio.qx.R.id.cover_layout).performClick()
        // allowStudy turns false once the page finds the current time inside c2's forbidden range.
        waitUntil("the forbidden range") { !forbidden.field<Boolean>("allowStudy") }
        assertEquals("当前时间段禁止学习，请在允许的时间段内学习", dialogMessage())
        press()
        assertTrue(forbidden.isFinishing)

        // User 2 has 1190 of 1200 s studied today: study status goes out every 30 s of study
        // once 30 s have passed, and the server's status 1 blocks.
        PreferenceUtils(app).isEnableVerifyFace = false
        // Both the stored user and the request args are set to user 2, so the page and the server
        // act for the same user.
        UserManager.setUser(app, UserModel.UserInfoModel().also { it.id = "2"; it.loginName = "zhangsan_work" })
        Network.networkConfig.setDefaultArgs { mapOf("user_id" to "2", "userId" to "2", "webPlatformId" to "1") }
        val course = startS1()
        // The player's reports, as it makes them each second.
        course.onProgress(600, 30)
        assertEquals(0, course.field<Int>("submitStudyTime"))
        // Setting startTime 31 s earlier makes the reports below count as past the first 30 s.
        course.setField("startTime", Date(java.util.Calendar.getInstance().timeInMillis - 31_000))
        course.onProgress(600, 59)
        // Position 60 is 30 s after the report at 30, so one study status goes out. 1190 s already
        // studied plus those 30 is 1220, over the 1200 limit, and the server's status 1 sets
        // limitPlay.
        course.onProgress(600, 60)
        waitUntil("the block") { course.field<Boolean>("limitPlay") }
        assertEquals("今日学习时长已达上限，请明天再来学习", dialogMessage())
        assertFalse(course.playing())
        press()
        assertTrue(course.isFinishing)
    }
}
