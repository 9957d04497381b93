package com.ixdalio.rx

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.TaoCourseInfoActivity
import com.ixdalio.rx.entity.CourseRecord
import com.ixdalio.rx.helper.RxDbHelp
import com.ixdalio.rx.utils.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Playback and progress, with the rules of the free clips, the local record and the order. */
@RunWith(RobolectricTestRunner::class)
class CoursePlaybackTest {

    private fun TaoCourseInfoActivity.finishVideo() {
        shadowOf(mediaPlayer()).invokeCompletionListener()
    }

    private fun TaoCourseInfoActivity.position() = mediaPlayer().currentPosition / 1000

    @Test
    fun freeClipsInTurnThenTheBuyTip() {
        courseSetUp(signedIn = false)
        val course = openCourse("c1").get()
        course.findViewById<View>(R.id.cover_layout).performClick()
        play(1)
        // The preview, then the free sections s1 and s3 in turn; a fourth call has nothing left.
        val titles = mutableListOf(course.field<Int>("freeIndex"))
        repeat(2) {
            course.finishVideo()
            play(1)
            titles.add(course.field("freeIndex"))
        }
        assertEquals(listOf(0, 1, 2), titles)
        course.finishVideo()
        assertEquals("购买后可观看完整视频", course.text(R.id.tip_text))
        assertEquals(View.VISIBLE, course.findViewById<View>(R.id.replay_btn).visibility)
        course.findViewById<View>(R.id.replay_btn).performClick()
        assertEquals(0, course.field<Int>("freeIndex"))
        // Picking a free section moves freeIndex there; a paid one asks to buy.
        course.chapterRow(4).performClick()
        assertEquals(2, course.field<Int>("freeIndex"))
        course.chapterRow(2).performClick()
        assertEquals("将课程加入学习后观看视频", dialogMessage())

        // No preview and no free section; a free section without its video.
        openCourse("c4").get().let {
            it.findViewById<View>(R.id.cover_layout).performClick()
            assertEquals("暂无可试看视频,您可以购买课程后学习", it.text(R.id.tip_text))
        }
        openCourse("c2").get().let {
            it.findViewById<View>(R.id.cover_layout).performClick()
            assertEquals("视频异常,无法播放", it.text(R.id.tip_text))
        }
    }

    @Test
    fun notBoughtBackAfterTheFreeClipLeaves() {
        courseSetUp(signedIn = false)
        val course = openCourse("c1").get()
        course.findViewById<View>(R.id.cover_layout).performClick()
        play(3)
        course.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(course.isFinishing)
    }

    @Test
    fun aRecordOfASectionNoLongerListedStartsTheFirst() {
        val app: Context = courseSetUp()
        RxDbHelp.getHelper(app).save(CourseRecord().also { it.courseId = "c1"; it.chapterId = "ch9"; it.sectionId = "gone"; it.playPosition = 30f })
        val course = openCourse("c1").get()
        course.findViewById<View>(R.id.cover_layout).performClick()
        waitUntil("s1 playing") { course.field<String>("currentSectionId") == "s1" && course.playing() }
    }

    @Test
    fun boughtResumesSavesInOrderAndGoesOn() {
        val app: Context = courseSetUp()
        PreferenceUtils(app).isLearnInOrder = true
        PreferenceUtils(app).isEnableAutoPlayNext = false
        val first = openCourse("c1")
        val course = first.get()
        course.findViewById<View>(R.id.cover_layout).performClick()
        waitUntil("section s1 playing") { course.field<String>("currentSectionId") == "s1" && course.playing() }
        play(8)
        val reached = course.field<Int>("playProcess")
        assertTrue(reached in 7..8)
        // Learning in order: s3 waits until s1 and s2 are done.
        course.chapterRow(4).performClick()
        assertEquals("请按顺序学习", ShadowToast.getTextOfLatestToast())
        // Leaving with progress saves it, to the server and the local record, then leaves.
        course.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        waitUntil("the save and the leave") { course.isFinishing }
        val record = RxDbHelp.getHelper(app).getRecordById("c1", "")!!
        assertEquals("s1" to reached.toFloat(), record.sectionId to record.playPosition)
        assertEquals("2%", record.playProgress)

        // Opening again resumes s1 where it was left.
        val again = openCourse("c1").get()
        assertEquals("学习中", again.chapterRow(1).findViewById<TextView>(R.id.section_status).text.toString())
        again.findViewById<View>(R.id.cover_layout).performClick()
        waitUntil("s1 resumed") { again.playing() }
        assertEquals(reached, again.position())

        // A finished section is marked done and, within the chapter, the next one follows.
        shadowOf(again.mediaPlayer()).setCurrentPosition(599_000)
        play(1)
        again.finishVideo()
        waitUntil("the finish saved") { again.text(R.id.tip_text) == "即将播放下一章节" }
        assertEquals("已学完", again.chapterRow(1).findViewById<TextView>(R.id.section_status).text.toString())
        assertEquals("100%", RxDbHelp.getHelper(app).getCourseRecordByCourseIdChapterIdSectionId("c1", "ch1", "s1", "")!!.playProgress)
        play(4)
        waitUntil("s2 playing") { again.field<String>("currentSectionId") == "s2" && again.playing() }
        // Across chapters, with auto-play off, nothing follows s2.
        again.finishVideo()
        waitUntil("s2 saved") { again.chapterRow(2).findViewById<TextView>(R.id.section_status).text == "已学完" }
        play(4)
        assertEquals("s2" to View.GONE, again.field<String>("currentSectionId") to again.findViewById<View>(R.id.tip_layout).visibility)

        // The percent rule: a record at 100% stays so when the section is watched again.
        again.chapterRow(1).performClick()
        waitUntil("s1 again") { again.field<String>("currentSectionId") == "s1" && again.playing() }
        assertEquals(0, again.position())
        play(3)
        val watched = again.field<Int>("playProcess")
        again.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        waitUntil("the save and the leave") { again.isFinishing }
        val replayed = RxDbHelp.getHelper(app).getCourseRecordByCourseIdChapterIdSectionId("c1", "ch1", "s1", "")!!
        assertEquals("100%" to watched.toFloat(), replayed.playProgress to replayed.playPosition)
        assertTrue(again.field<Boolean>("continueLearn"))
    }
}
