/*
 * Drives the course list screen end to end under Robolectric, against the server that
 * standInServer() prepares, with a user stored in setUp so the screen loads that user's courses.
 * The single test checks the first page's section headers and the pinned header as the list
 * scrolls. It then checks that a second page is appended when the list goes idle at its end, that
 * a swipe refresh reloads only the first page, and which intent a row click starts. Server answers
 * arrive off the main thread, so every check that depends on one waits through waitUntil.
 */
package com.ixdalio.rx

import android.content.Context
import android.view.View
import android.widget.AbsListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.MyCourseActivity
import com.ixdalio.rx.activity.TaoCourseInfoActivity
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.PinnedHeaderListView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyCourseTest {

    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        standInServer()
        UserManager.setUser(app, UserModel.UserInfoModel().also { it.id = "1"; it.loginName = "13800000001" })
    }

    /**
     * Builds a fresh row view for the position and reads its header label. An empty string means
     * the row shows no header, so in the expected list position 1 continues the section that
     * begins at 0.
     */
    private fun PinnedHeaderListView.header(position: Int) =
        adapter.getView(position, null, this).findViewById<TextView>(R.id.header_tv).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    /**
     * Looks the field up on the class that declares it, since getDeclaredField does not search
     * superclasses. The cast is unchecked, so a wrong T fails only where the value is used.
     */
    private fun <T> field(owner: Any, type: Class<*>, name: String): T =
        @Suppress("UNCHECKED_CAST") (type.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T)

    @Test
    fun pagesPinnedHeaderRefreshAndOpen() {
        val screen = Robolectric.buildActivity(MyCourseActivity::class.java).setup().get()
        assertEquals("我的课程", screen.commonTitleTv!!.text.toString())
        val list = screen.findViewById<PinnedHeaderListView>(R.id.my_course_lv)
        val swipe = screen.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        waitUntil("page 1") { list.adapter.count == 10 }
        assertEquals(listOf("学习中", "", "已学完"), listOf(list.header(0), list.header(1), list.header(9)))

        // An exact 20000-pixel height lets all ten rows be laid out at once before the pinned
        // header is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        assertEquals("学习中", list.pinnedHeader!!.findViewById<TextView>(R.id.header_tv).text.toString())
        // Taken from AbsListView's own field, so the calls below reach the listener the list
        // installed without a real fling.
        val scroll = field<AbsListView.OnScrollListener>(list, AbsListView::class.java, "mOnScrollListener")
        // First visible 9, one visible, ten in total: the top row is now the last one, and the
        // pinned header should copy that row's section.
        scroll.onScroll(list, 9, 1, 10)
        assertEquals("已学完", list.pinnedHeader!!.findViewById<TextView>(R.id.header_tv).text.toString())

        // Going idle with the last row visible is what asks for the next page; the count goes from
        // 10 to 12.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        waitUntil("page 2 appended") { list.adapter.count == 12 }
        assertEquals("我的课程 12", (list.adapter.getItem(11) as com.ixdalio.rx.network.course.CourseEntity).name)

        // Set by hand because onRefresh is called directly below rather than through a pull
        // gesture; the wait then also checks that the screen clears it.
        swipe.isRefreshing = true
        field<SwipeRefreshLayout.OnRefreshListener>(swipe, SwipeRefreshLayout::class.java, "mListener").onRefresh()
        waitUntil("page 1 again") { list.adapter.count == 10 && !swipe.isRefreshing }

        // After the refresh the list holds the first page again, so row 0's course is checked
        // through the extras of the intent it starts.
        shadowOf(list).performItemClick(0)
        val course = shadowOf(screen).nextStartedActivity
        assertEquals(TaoCourseInfoActivity::class.java.name, course.component?.className)
        assertEquals("c2", course.getStringExtra("course_id"))
        assertEquals("消防常识", course.getStringExtra("title"))
    }
}
