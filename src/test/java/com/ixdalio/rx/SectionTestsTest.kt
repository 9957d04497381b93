/*
 * Hosts TaoCourseSectionTestFragment in a plain AppCompatActivity and checks its list of section
 * tests against the answers the server gives after courseSetUp(). Each row shows a title, a
 * result, a best score and a button. What the button does depends on the section's study status,
 * the attempts left and whether face verification is needed. The test walks through the refusals,
 * the face verification round trip that opens the test page in WebActivity, the page address
 * inside a package, and a fragment removed before its answers arrive.
 */
package com.ixdalio.rx

import android.app.Activity
import android.os.Looper.getMainLooper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.TaoCourseInfoActivity
import com.ixdalio.rx.activity.WebActivity
import com.ixdalio.rx.face.BdFaceLivenessActivity
import com.ixdalio.rx.fragment.TaoCourseSectionTestFragment
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.course.CourseInfoModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Section tests, with the states of their buttons. */
@RunWith(RobolectricTestRunner::class)
class SectionTestsTest {

    @Before
    fun setUp() {
        courseSetUp()
    }

    /**
     * Builds a video entry for course c1 whose raw section carries only an id and a study status;
     * the other arguments are fixed or empty.
     */
    private fun video(id: String, status: String) = TaoCourseInfoActivity.Video("c1", "ch", id, "",
        rawSection = CourseInfoModel.SectionModel().also { it.id = id; it.studyStatus = status })

    /** Shows the fragment in a plain host and waits for the list. */
    private fun show(packageId: String, vararg videos: TaoCourseInfoActivity.Video): Pair<AppCompatActivity, RecyclerView> {
        // A plain host, so only the fragment's own code handles the clicks and results below.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = TaoCourseSectionTestFragment.newInstance("c1", packageId, "r9", "study-1-c1", videos.toList())
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment, "tests").commitNow()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.tcsTRecyclerEmptyView)
        // Three rows are expected whichever videos are passed, so the row count comes from the
        // server and not from the videos.
        waitUntil("the tests") { list.adapter?.itemCount == 3 }
        // Laid out so that view holders exist for row() to find.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return host to list
    }

    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView
    private fun RecyclerView.texts(i: Int) = listOf(R.id.sectionTestTitleTextView, R.id.sectionTestResultTextView,
        R.id.sectionTestScoreTextView, R.id.sectionTestButton).map { row(i).findViewById<TextView>(it).text.toString() }

    @Test
    fun listedInOrderLockedUntilStudiedAttemptsFaceAndPages() {
        // Only s3 is still in study, so only the third row is locked.
        val (host, list) = show("", video("s1", "已学完"), video("s2", "已学完"), video("s3", "学习中"))
        assertEquals(listOf("1.1 课程介绍", "测试结果：未测试", "最高分：0", "开始测试"), list.texts(0))
        assertEquals(listOf("1.2 法律法规", "测试结果：未通过", "最高分：50", "重新测试"), list.texts(1))
        assertEquals("开始测试", list.texts(2)[3])

        // The third test's section is unfinished, so its button refuses with a message that names
        // that section's video.
        list.row(2).findViewById<TextView>(R.id.sectionTestButton).performClick()
        assertEquals("请先学完“2.1 现场管理”的视频再参加测试", ShadowToast.getTextOfLatestToast())
        // Row 1 offers a retake but refuses because its attempts are used up.
        list.row(1).findViewById<TextView>(R.id.sectionTestButton).performClick()
        assertEquals("考试次数已用完", ShadowToast.getTextOfLatestToast())

        // needFaceVerify 1: verification first; its result comes back to the fragment and opens the test.
        list.row(0).findViewById<TextView>(R.id.sectionTestButton).performClick()
        val face = shadowOf(host).nextStartedActivityForResult
        assertEquals(BdFaceLivenessActivity::class.java.name, face.intent.component!!.className)
        // RESULT_OK with no data is enough for the fragment to go on and open the test.
        shadowOf(host).receiveResult(face.intent, Activity.RESULT_OK, null)
        // The address is built from h5Url, the r9 and c1 passed to newInstance, the section id s1
        // and its title.
        assertEquals("${Network.h5Url}#/m/unitTest/1/r9/c1/s1/1.1 课程介绍/1?title_bar_mode=none",
            shadowOf(host).nextStartedActivity.getStringExtra(WebActivity.URL))

        // Within a package the address names it.
        val (other, packaged) = show("p7", video("s3", "已学完"))
        // With s3 finished, the third row is no longer locked.
        packaged.row(2).findViewById<TextView>(R.id.sectionTestButton).performClick()
        // The package id p7 comes before r9 in the route.
        assertEquals("${Network.h5Url}#/m/unitTest/1/p7/r9/c1/s3/2.1 现场管理/1?title_bar_mode=none",
            shadowOf(other).nextStartedActivity.getStringExtra(WebActivity.URL))

        // Left before the answers come: they find no view and are dropped.
        val left = TaoCourseSectionTestFragment.newInstance("c1", "", "r9", "study-1-c1", emptyList())
        other.supportFragmentManager.beginTransaction().add(android.R.id.content, left).commitNow()
        other.supportFragmentManager.beginTransaction().remove(left).commitNow()
        // About two seconds of looper turns give late answers time to arrive; the test passes if
        // none of them throws.
        repeat(100) { shadowOf(getMainLooper()).idle(); Thread.sleep(20) }
    }
}
