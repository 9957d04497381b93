/*
 * Drives PlanDetailActivity under Robolectric, with the data reached through standInServer(). The
 * tests cover the course rows of a plan, coming back from studying a course, the placeholder for a
 * plan with no courses, and a plan the signed-in user may not see. Each test starts the screen
 * with a PlanListEntity under the "plan_list_entity" extra. It then polls with waitUntil, because
 * the list only fills after a load completes. Rows are read through row(), which lays the list out
 * first. Screens started from the page are taken from the shadow's queue of started intents.
 */
package com.ixdalio.planmodulekotlin

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.mediakit.PlayerActivity
import com.ixdalio.planmodulekotlin.activity.CourseDetailActivity
import com.ixdalio.planmodulekotlin.activity.PlanDetailActivity
import com.ixdalio.planmodulekotlin.activity.UnselectedCourseActivity
import com.ixdalio.planmodulekotlin.entities.PlanListEntity
import com.ixdalio.rx.standInServer
import com.ixdalio.rx.waitUntil
import com.ixdalio.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlanCoursesTest {

    @Before
    fun setUp() {
        standInServer()
        // The plan data depends on the login name. Signing in as this user makes both p1 and p2
        // reachable, until a test signs in as someone else.
        signIn("zhangsan")
    }

    /**
     * Builds the plan screen the way the plan list hands it over, with only id and name set on the
     * entity. setup() takes the activity through create, start and resume, so its load has begun
     * when this returns.
     */
    private fun open(planId: String, name: String): PlanDetailActivity {
        val plan = PlanListEntity().apply { id = planId; this.name = name }
        val intent = Intent(app, PlanDetailActivity::class.java).putExtra("plan_list_entity", plan)
        return Robolectric.buildActivity(PlanDetailActivity::class.java, intent).setup().get()
    }

    private fun PlanDetailActivity.list() = findViewById<RecyclerView>(R.id.listView)

    @Test
    fun listsThePlansCoursesAndOpensOne() {
        val screen = open("p1", "2026年安全生产培训")
        // The nullable lookups keep the condition false instead of throwing while the view or its
        // adapter is not there yet. Four is the number of courses p1 is expected to have.
        waitUntil("the courses") { screen.findViewById<RecyclerView?>(R.id.listView)?.adapter?.itemCount == 4 }
        val first = screen.list().row(0)
        assertEquals("安全生产法规", first.findViewById<TextView>(R.id.course_name).text)
        assertEquals("4学时", first.findViewById<TextView>(R.id.period).text)
        // Row 0 is a required course that is half studied, so it shows the percentage on the
        // rectangle_button background. Row 1 is optional and untouched. Row 3 is finished and uses
        // dark_red_rectangle. Each progress state has its own background.
        assertEquals(R.drawable.required, first.findViewById<View>(R.id.course_style).backgroundRes())
        assertEquals("已学50.0%", first.findViewById<TextView>(R.id.progress).text)
        assertEquals(R.drawable.rectangle_button, first.findViewById<View>(R.id.progress).backgroundRes())
        val second = screen.list().row(1)
        assertEquals(R.drawable.optional, second.findViewById<View>(R.id.course_style).backgroundRes())
        assertEquals("未学习", second.findViewById<TextView>(R.id.progress).text)
        assertEquals(R.drawable.dark_gray_rectangle, second.findViewById<View>(R.id.progress).backgroundRes())
        val done = screen.list().row(3).findViewById<TextView>(R.id.progress)
        assertEquals("已完成", done.text)
        assertEquals(R.drawable.dark_red_rectangle, done.backgroundRes())

        // A row click must start CourseDetailActivity with the plan id, the course id and the plan
        // name as extras. c1 is the course id behind row 0.
        screen.list().row(0).performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(CourseDetailActivity::class.java.name, next.component?.className)
        assertEquals("p1", next.getStringExtra("plan_id"))
        assertEquals("c1", next.getStringExtra("course_id"))
        assertEquals("2026年安全生产培训", next.getStringExtra("plan_name"))
    }

    @Test
    fun backFromStudyingTheCourseRowShowsTheNewProgress() {
        val plan = PlanListEntity().apply { id = "p1"; name = "2026年安全生产培训" }
        // Unlike open(), this keeps the controller, so the test can later pause, stop, restart and
        // resume the same screen.
        val controller = Robolectric.buildActivity(PlanDetailActivity::class.java,
            Intent(app, PlanDetailActivity::class.java).putExtra("plan_list_entity", plan)).setup()
        val screen = controller.get()
        fun progress() = screen.list().row(0).findViewById<TextView>(R.id.progress).text
        waitUntil("the courses") { screen.findViewById<RecyclerView?>(R.id.listView)?.adapter?.itemCount == 4 }
        assertEquals("已学50.0%", progress())
        screen.list().row(0).performClick()
        // The queued intent is fed straight into a new CourseDetailActivity, so the detail screen
        // gets exactly the extras the row sent.
        val course = Robolectric.buildActivity(CourseDetailActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        // Pausing and stopping the list puts it behind the detail screen, which is what makes the
        // later restart().resume() a return to it.
        controller.pause().stop()
        waitUntil("the chapters") { course.chapters.size == 2 }
        course.findViewById<RecyclerView>(R.id.chapter_list).row(1).performClick()
        waitUntil("the player") { shadowOf(course).nextStartedActivityForResult != null }
        // Hands back a playback process of 300 as if the player had closed. The course screen is
        // expected to upload it, so the next wait polls the server's course info until it no
        // longer contains "incomplete".
        shadowOf(course).receiveResult(Intent(course, PlayerActivity::class.java), Activity.RESULT_OK,
            Intent().putExtra("ARG_PLAY_PROCESS", 300))
        waitUntil("the upload") { !StandInServer.query("plan/course_info?login_name=zhangsan&plan_id=p1&course_id=c1").toString().contains("incomplete") }
        course.finish()
        // Bringing the list back to the front must replace the old 50% text with the finished
        // label, so the list has to reload its rows when it resumes.
        controller.restart().resume()
        waitUntil("the new progress") { progress() == "已完成" }
    }

    @Test
    fun aPlanWithoutCoursesOffersTheChoice() {
        val screen = open("p2", "新员工入职培训")
        // Both planInfo and the no_course view are waited for. The placeholder is looked up as
        // nullable, so the wait does not throw before it exists.
        waitUntil("the plan") { screen.planInfo != null && screen.findViewById<View?>(R.id.no_course) != null }
        val placeholder = screen.findViewById<View>(R.id.no_course)
        assertEquals(View.VISIBLE, placeholder.visibility)
        assertEquals(View.GONE, screen.list().visibility)
        placeholder.performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(UnselectedCourseActivity::class.java.name, next.component?.className)
        // show_price is expected to be true. Building UnselectedCourseActivity from the same
        // intent and reading handed_values checks that plan_id and plan_name arrive along with it.
        assertEquals(true, next.getBooleanExtra("show_price", false))
        val shown = Robolectric.buildActivity(UnselectedCourseActivity::class.java, next).setup().get()
        assertEquals("plan_id: p2\nplan_name: 新员工入职培训\nshow_price: true",
            shown.findViewById<TextView>(com.ixdalio.qx.R.id.handed_values).text)
    }

    @Test
    fun aPlanOfAnotherUserIsRefused() {
        // Signing in again replaces the user from setUp, so p2 now belongs to someone else. The
        // screen must show the refusal toast and leave planInfo null.
        signIn("lisi")
        val screen = open("p2", "新员工入职培训")
        waitUntil("the refusal") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "培训计划不存在" }
        assertEquals(null, screen.planInfo)
    }
}
