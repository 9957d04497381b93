package com.ixdalio.planmodulekotlin

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.mediakit.PlayerActivity
import com.ixdalio.planmodulekotlin.activity.CourseDetailActivity
import com.ixdalio.planmodulekotlin.activity.PlanVideo
import com.ixdalio.planmodulekotlin.adapter.ChapterAdapter
import com.ixdalio.planmodulekotlin.adapter.DataManager
import com.ixdalio.planmodulekotlin.adapter.DownloadStatus
import com.ixdalio.planmodulekotlin.base.OnRecylerViewItemClickLister
import com.ixdalio.planmodulekotlin.entities.Chapter
import com.ixdalio.planmodulekotlin.utils.PreferenceUtils
import com.ixdalio.qx.download.Download
import com.ixdalio.qx.download.entity.DownloadItem
import com.ixdalio.qx.download.util.HttpUtil
import com.ixdalio.rx.standInServer
import com.ixdalio.rx.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChapterDownloadTest {

    @Before
    fun setUp() {
        standInServer()
        signIn("zhangsan")
    }

    /**
     * Opens the detail screen for plan p1 and course c1 and waits until both chapters have loaded;
     * the plan name sent here reappears in the download record lookup below.
     */
    private fun open(): CourseDetailActivity {
        val intent = Intent(app, CourseDetailActivity::class.java)
            .putExtra("plan_id", "p1").putExtra("course_id", "c1").putExtra("plan_name", "2026年安全生产培训")
        val screen = Robolectric.buildActivity(CourseDetailActivity::class.java, intent).setup().get()
        waitUntil("the chapters") { screen.chapters.size == 2 }
        return screen
    }

    private fun CourseDetailActivity.row(position: Int) = findViewById<RecyclerView>(R.id.chapter_list).row(position)

    @Test
    fun onMobileDataTheDialogAsksThenTheChapterDownloadsAndPlaysFromTheFile() {
        network(ConnectivityManager.TYPE_MOBILE)
        val screen = open()
        assertEquals("下载", screen.row(0).findViewById<TextView>(R.id.load_tv).text)
        screen.row(0).findViewById<Button>(R.id.load_button).performClick()
        val ask = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // No download record exists yet: on mobile data the tap only asks, and nothing is queued
        // until the dialog is answered.
        assertNull(Download.find(DataManager.pathOf(screen.chapters[0])))

        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the download") { screen.row(0).findViewById<TextView>(R.id.load_tv).text == "已下载" }
        // Agreeing is remembered as permission to download over mobile data.
        assertTrue(PreferenceUtils(app).canuse3gdownload())
        assertEquals(View.GONE, screen.row(0).findViewById<View>(R.id.load_button).visibility)
        val item = Download.getDownloadItemsByGroupAndType("安全生产法规", "2026年安全生产培训").single()
        // The saved file is expected to hold 48 KiB, and the recorded downloaded size must equal
        // the total.
        assertEquals(48 * 1024L, File(item.location!!).length())
        assertEquals(item.total_size, item.download_size)

        screen.row(0).performClick()
        var started: Intent? = null
        waitUntil("the player") { shadowOf(screen).nextStartedActivityForResult?.intent?.also { started = it } != null }
        val video = started!!.getSerializableExtra(PlayerActivity.ARG_VIDEO) as PlanVideo
        assertEquals("file://" + item.location, video.videoUrl)
    }

    @Test
    fun aWaitingDownloadPausedBeforeItsTurnCanStartAgain() {
        network(ConnectivityManager.TYPE_WIFI)
        // both download threads busy, then the chapter's task waits behind them
        val pool = HttpUtil.getThreadPoolExecutor()
        // Counting completed tasks from this point makes the later check independent of work the
        // pool did before.
        val done = pool.completedTaskCount
        val gate = CountDownLatch(1)
        // Two tasks blocking on the latch for up to 10 seconds occupy both threads, so the
        // chapter's task has to wait in the queue.
        repeat(2) { pool.execute { gate.await(10, TimeUnit.SECONDS) } }
        val screen = open()
        screen.row(0).findViewById<Button>(R.id.load_button).performClick()
        waitUntil("the wait") { screen.row(0).findViewById<TextView>(R.id.load_tv).text == "等待下载" }
        // The second tap pauses the download while it is still only waiting.
        screen.row(0).findViewById<Button>(R.id.load_button).performClick()
        gate.countDown()
        // done + 3 counts the two blockers plus the chapter's queued task, which still runs once
        // released; it has to be finished before the screen is reopened.
        waitUntil("the queued task") { pool.completedTaskCount == done + 3 }
        val again = open()
        // A freshly opened screen shows the paused chapter as not downloaded, and it can then be
        // downloaded fully.
        assertEquals("下载", again.row(0).findViewById<TextView>(R.id.load_tv).text)
        again.row(0).findViewById<Button>(R.id.load_button).performClick()
        waitUntil("the download") { again.row(0).findViewById<TextView>(R.id.load_tv).text == "已下载" }
    }

    @Test
    fun theButtonFollowsTheDownloadState() {
        network(ConnectivityManager.TYPE_WIFI)
        // A chapter whose id and title are both the given name, with state as its study status.
        fun chapter(name: String, state: String?) = Chapter().apply { id = name; title = name; study_progress.status = state }
        val chapters = arrayListOf(chapter("a", null), chapter("b", "not attempted"), chapter("c", "incomplete"),
            chapter("d", "completed"), chapter("e", "other"), chapter("f", null))
        val adapter = ChapterAdapter(app, CourseDetailActivity.AdapterParams("p1", "c1", "plan", "course", ""), chapters,
            object : OnRecylerViewItemClickLister {
                override fun onItemClick(position: Int) {}
            })
        fun item(name: String, state: Int, done: Long, total: Long) =
            DownloadItem().apply { title = name; status = state; download_size = done; total_size = total }
        // Download records match chapters by title, and "a" has none; going by the texts asserted
        // below, status 1 shows waiting, 2 downloading, 3 downloaded and -1 failed.
        adapter.downloadItems = arrayListOf(item("b", 1, 0, 0), item("c", 2, 512, 2048), item("d", 2, 10, 0),
            item("e", 3, 5, 5), item("f", -1, 0, 0))

        val states = (0 until 6).map { bind(adapter, it) }
        fun View.status() = findViewById<TextView>(R.id.status).text.toString() to findViewById<View>(R.id.status).backgroundRes()
        assertEquals("未学习" to R.drawable.dark_gray_rectangle, states[0].status())
        assertEquals("未学习" to R.drawable.dark_gray_rectangle, states[1].status())
        assertEquals("学习中" to R.drawable.rectangle_button, states[2].status())
        assertEquals("已完成" to R.drawable.orange_rectangle, states[3].status())
        // An unrecognised study status leaves the label empty.
        assertEquals("", states[4].findViewById<TextView>(R.id.status).text)

        val texts = states.map { it.findViewById<TextView>(R.id.load_tv).text.toString() }
        // c's 512 of 2048 bytes shows as 512 × 100 / 2048 = 25%, while d, downloading with a total
        // of 0, shows a plain in-progress text instead of a percentage.
        assertEquals(listOf("下载", "等待下载", "25%", "下载中", "已下载", "下载失败"), texts)
        assertEquals(R.drawable.waitingdown, states[1].findViewById<View>(R.id.load_button).backgroundRes())
        assertEquals(R.drawable.pausedown, states[2].findViewById<View>(R.id.load_button).backgroundRes())
        assertEquals(View.GONE, states[4].findViewById<View>(R.id.load_button).visibility)
        // The failed row's text uses the red colour resource, while a row with no record is not
        // plain red.
        assertEquals(app.getColor(R.color.red), states[5].findViewById<TextView>(R.id.load_tv).currentTextColor)
        assertFalse(states[0].findViewById<TextView>(R.id.load_tv).currentTextColor == Color.RED)
    }

    @Test
    fun aFailedDownloadTappedAfterTheNetworkDropsStaysFailed() {
        network(ConnectivityManager.TYPE_WIFI)
        val screen = open()
        val chapter = screen.chapters[0]
        // A failed record is saved directly under the chapter's download path, and the finished
        // broadcast makes the screen reload it.
        Download.save(DownloadItem().apply {
            path = DataManager.pathOf(chapter); title = chapter.title; course_code = chapter.code; url = chapter.video
            course_name = "安全生产法规"; plan_name = "2026年安全生产培训"; status = DownloadStatus.Failed
        })
        Download.broadcast(Download.DOWNLOAD_FINISHED_ACTION)
        waitUntil("the failed download") { screen.row(0).findViewById<TextView>(R.id.load_tv).text == "下载失败" }
        // With no network, tapping the failed chapter must leave its record failed rather than
        // restart or reset it.
        network(null)
        screen.row(0).findViewById<Button>(R.id.load_button).performClick()
        assertEquals(DownloadStatus.Failed, Download.find(DataManager.pathOf(chapter))!!.status)
    }
}
