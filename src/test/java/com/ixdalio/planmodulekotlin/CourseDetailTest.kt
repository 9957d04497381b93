package com.ixdalio.planmodulekotlin

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.ixdalio.mediakit.MediaKit
import com.ixdalio.mediakit.PlayerActivity
import com.ixdalio.planmodulekotlin.activity.CourseDetailActivity
import com.ixdalio.planmodulekotlin.activity.PlanVideo
import com.ixdalio.planmodulekotlin.activity.updateLocalProgress
import com.ixdalio.planmodulekotlin.entities.LocalProgress
import com.ixdalio.planmodulekotlin.entities.LocalProgressTable
import com.ixdalio.planmodulekotlin.extensions.database
import com.ixdalio.planmodulekotlin.extensions.parseOpt
import com.ixdalio.rx.standInServer
import com.ixdalio.rx.waitUntil
import com.ixdalio.standin.StandInServer
import org.jetbrains.anko.db.select
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class CourseDetailTest {

    @Before
    fun setUp() {
        standInServer()
        signIn("zhangsan")
        network(ConnectivityManager.TYPE_WIFI)
    }

    /**
     * Waits for the expected number of chapters and for the refresh layout to be hidden, so
     * assertions run on a fully loaded screen.
     */
    private fun open(courseId: String, chapters: Int): CourseDetailActivity {
        val intent = Intent(app, CourseDetailActivity::class.java)
            .putExtra("plan_id", "p1").putExtra("course_id", courseId).putExtra("plan_name", "2026年安全生产培训")
        val screen = Robolectric.buildActivity(CourseDetailActivity::class.java, intent).setup().get()
        waitUntil("the course") { screen.chapters.size == chapters && screen.findViewById<View>(R.id.detail_refresh_data_layout).visibility == View.GONE }
        return screen
    }

    private fun CourseDetailActivity.list() = findViewById<RecyclerView>(R.id.chapter_list)

    private fun CourseDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Taps chapter [position] and answers what the player was handed. */
    private fun CourseDetailActivity.play(position: Int): PlanVideo {
        list().row(position).performClick()
        var started: Intent? = null
        waitUntil("the player") { shadowOf(this).nextStartedActivityForResult?.intent?.also { started = it } != null }
        assertEquals(PlayerActivity::class.java.name, started!!.component?.className)
        return started!!.getSerializableExtra(PlayerActivity.ARG_VIDEO) as PlanVideo
    }

    /**
     * Delivers the player's OK result with the reached position under ARG_PLAY_PROCESS, the key
     * the player answers with.
     */
    private fun CourseDetailActivity.returnFromPlayer(position: Int) {
        shadowOf(this).receiveResult(Intent(this, PlayerActivity::class.java), Activity.RESULT_OK,
            Intent().putExtra("ARG_PLAY_PROCESS", position))
    }

    private fun serverLocation(chapter: String): Float {
        val info = StandInServer.query("plan/course_info?login_name=zhangsan&plan_id=p1&course_id=c1").asJsonObject
        return info.getAsJsonArray("chapters").map { it as JsonObject }.first { it.get("id").asString == chapter }
            .getAsJsonObject("study_progress").get("location").asFloat
    }

    /**
     * The local progress row of a chapter, or null when there is none.
     */
    private fun localRow(screen: CourseDetailActivity, chapter: String): LocalProgress? = screen.database.use {
        select(LocalProgressTable.TABLE_NAME).whereArgs("${LocalProgressTable.CHAPTER_ID} = {id}", "id" to chapter)
            .parseOpt { LocalProgress(HashMap(it)) }
    }

    @Test
    fun showsTheCoursePlaysAChapterAndKeepsTheFurtherPosition() {
        val screen = open("c1", 2)
        assertEquals("安全生产法规", screen.text(R.id.course_name))
        assertEquals("讲师：王老师", screen.text(R.id.teacher))
        assertEquals("时长：00:15:00", screen.text(R.id.duration))
        assertEquals("安全生产法律法规与责任制度。", screen.text(R.id.info).trim())
        assertEquals("已完成", screen.list().row(0).findViewById<TextView>(R.id.status).text)
        assertEquals("学习中", screen.list().row(1).findViewById<TextView>(R.id.status).text)

        // a completed chapter plays from its start, another from the server's position
        assertEquals(0, screen.play(0).start)
        val video = screen.play(1)
        assertEquals(120, video.start)
        assertTrue(video.videoUrl!!.endsWith("/files/plan-ch2.mp4"))

        // A position of 200, past the server's 120, is saved locally, marked uploaded once sent,
        // and then also held by the server.
        screen.returnFromPlayer(200)
        waitUntil("the upload") { localRow(screen, "ch2")?.uploaded == true }
        assertEquals(200f, localRow(screen, "ch2")!!.location)
        assertEquals(200f, serverLocation("ch2"))

        // a smaller position changes nothing
        screen.returnFromPlayer(90)
        waitUntil { true }
        assertEquals(200f, localRow(screen, "ch2")!!.location)
        assertEquals(200f, serverLocation("ch2"))
    }

    @Test
    fun aLocalPositionAheadOfTheServersIsWhereThePlayResumes() {
        val screen = open("c1", 2)
        // Writes a local position of 250 for ch2, ahead of the server's 120, straight into the
        // progress table.
        val where = "${LocalProgressTable.CHAPTER_ID} = 'ch2'"
        screen.database.use {
            updateLocalProgress(where, LocalProgress().apply {
                chapter_id = "ch2"; course_id = "c1"; plan_id = "p1"; login_name = "zhangsan"; location = 250f
            })
        }
        // The local 250 wins over the server's 120.
        assertEquals(250, screen.play(1).start)
    }

    @Test
    fun offlineTheDialogComesFirst() {
        val screen = open("c1", 2)
        // Going offline after loading means the tap must stop at the confirmation dialog first.
        network(null)
        screen.list().row(1).performClick()
        waitUntil { true }
        // Nothing is started before the dialog's positive answer.
        assertNull(shadowOf(screen).nextStartedActivityForResult)
        val dialog = screen.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        (dialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { true }
        val started = shadowOf(screen).nextStartedActivityForResult
        // After agreeing, the player is started for a result under the plan player's request code.
        assertEquals(MediaKit.REQUEST_PLAN_PLAYER_ACTIVITY, started.requestCode)
    }

    @Test
    fun chapterListsWithoutVideoOrChapters() {
        // Course c2 has one chapter without video: the list is hidden, the not-supported text
        // shown, the empty-state icon invisible, and the missing teacher shown as a placeholder.
        val noVideo = open("c2", 1)
        assertEquals(app.getString(R.string.not_support_video), noVideo.text(R.id.no_data_tv))
        assertEquals(View.GONE, noVideo.list().visibility)
        assertEquals(View.INVISIBLE, noVideo.findViewById<View>(R.id.no_data_iv).visibility)
        assertEquals("讲师：暂无", noVideo.text(R.id.teacher))
        // Course c3 has no chapters: a no-chapters text with a visible icon, and the expandable
        // description hidden.
        val none = open("c3", 0)
        assertEquals("暂无章节信息", none.text(R.id.no_data_tv))
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.no_data_iv).visibility)
        assertEquals(View.GONE, none.findViewById<View>(R.id.expand_textview).visibility)
    }

    @Test
    fun thePlayerStartsAtTheGivenPositionAndAnswersTheReachedOne() {
        // Builds the player's argument directly, with a start position of 42.
        val video = PlanVideo("第一章", "p1", "c1", "ch1", "http://127.0.0.1/files/x.mp4", arrayListOf(), 42, true)
        val controller: ActivityController<PlayerActivity> = Robolectric.buildActivity(PlayerActivity::class.java,
            Intent(app, PlayerActivity::class.java).putExtra(PlayerActivity.ARG_VIDEO, video)).setup()
        // Finishing at once, before any playback, still answers RESULT_OK with the start position
        // as the reached one.
        controller.get().finish()
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)
        assertEquals(42, shadowOf(controller.get()).resultIntent.getIntExtra("ARG_PLAY_PROCESS", 0))
    }
}
