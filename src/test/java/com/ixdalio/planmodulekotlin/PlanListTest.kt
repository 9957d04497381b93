/*
 * Checks PlanListActivity and PlanListAdapter under Robolectric: the signed-in user's plans and
 * their row texts, the ad banner, the empty-list state, and how status, progress and assessment
 * choose a row's badges. setUp empties the plan ads held by AdsUtil, so each test starts with
 * none. The list tests then read rows laid out by row(). The last test uses no screen at all: it
 * binds adapter rows one at a time with bind().
 */
package com.ixdalio.planmodulekotlin

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.adsmodule.AdsUtil
import com.ixdalio.planmodulekotlin.activity.PlanDetailActivity
import com.ixdalio.planmodulekotlin.activity.PlanListActivity
import com.ixdalio.planmodulekotlin.adapter.PlanListAdapter
import com.ixdalio.planmodulekotlin.base.OnRecylerViewItemClickLister
import com.ixdalio.planmodulekotlin.entities.PlanListEntity
import com.ixdalio.rx.standInServer
import com.ixdalio.rx.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlanListTest {

    @Before
    fun setUp() {
        standInServer()
        // AdsUtil keeps the plan ads across screens, so emptying them here stops ads loaded in one
        // test from showing on another test's first list.
        AdsUtil.setPlanAd(emptyList())
    }

    private fun open() = Robolectric.buildActivity(PlanListActivity::class.java).setup().get()

    private fun PlanListActivity.list() = findViewById<RecyclerView>(R.id.recyclerView_plan)

    @Test
    fun listsTheUsersPlansAndOpensOne() {
        signIn("zhangsan")
        val first = open()
        // The wait also covers the ads, which get loaded while this first screen is open.
        waitUntil("the plans") { first.list().adapter?.itemCount == 2 && AdsUtil.getPlanAd().isNotEmpty() }
        // The ads list was empty when this screen was created, so its ad_view stays gone even
        // after the ads arrive.
        assertEquals(View.GONE, first.findViewById<View>(R.id.ad_view).visibility)
        val row = first.list().row(0)
        assertEquals("2026年安全生产培训", row.findViewById<TextView>(R.id.plan_name).text)
        assertEquals("结束时间：2026-12-31", row.findViewById<TextView>(R.id.end_time).text)
        assertEquals("考核学时：40", row.findViewById<TextView>(R.id.assess_value).text)
        // courses at 50, 0, 0 and 100 percent
        assertEquals("完成进度：38%", row.findViewById<TextView>(R.id.plan_progress).text)
        // The progress text above expects the mean of the four course percentages, 150 / 4 = 37.5,
        // to show as 38%. Row 1 is a finished plan, so its progress is invisible and the completed
        // tag shows instead.
        assertEquals(R.drawable.learning, row.findViewById<ImageView>(R.id.status).backgroundRes())
        assertEquals(View.INVISIBLE, first.list().row(1).findViewById<View>(R.id.plan_progress).visibility)
        assertEquals(View.VISIBLE, first.list().row(1).findViewById<View>(R.id.completed_tag).visibility)

        // the ads loaded meanwhile show on the next list
        val second = open()
        // This screen is created after the ads arrived, so ad_view is visible at once, before its
        // own plans have loaded.
        assertEquals(View.VISIBLE, second.findViewById<View>(R.id.ad_view).visibility)
        waitUntil("the plans") { second.list().adapter?.itemCount == 2 }
        second.list().row(0).performClick()
        val next = shadowOf(second).nextStartedActivity
        assertEquals(PlanDetailActivity::class.java.name, next.component?.className)
        // The click passes the whole entity as a Serializable extra. Besides the id, it must carry
        // the user_name of the signed-in user.
        val plan = next.getSerializableExtra("plan_list_entity") as PlanListEntity
        assertEquals("p1", plan.id)
        assertEquals("zhangsan", plan.user_name)
    }

    @Test
    fun aUserWithoutPlansSeesTheEmptyText() {
        signIn("wangwu")
        val screen = open()
        // refresh_data_layout turning GONE marks that the answer has arrived. Only after that are
        // the empty text and the hidden list checked.
        waitUntil("the answer") { screen.findViewById<View>(R.id.refresh_data_layout).visibility == View.GONE }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.no_data_layout).visibility)
        assertEquals("暂无培训计划", screen.findViewById<TextView>(R.id.no_data_tv).text)
        assertEquals(View.GONE, screen.list().visibility)
        // currentPageInfo must describe the empty result as well.
        assertEquals("培训计划列表为空", screen.currentPageInfo)
    }

    @Test
    fun planRowsFollowStatusProgressAndAssessment() {
        // Three hand-built plans cover the rules. The first has status 0 with progress 10. The
        // second has status 1 with no progress and a null assess_status. The third has status 7,
        // an unhandled value, with progress 5 and assess_status "2".
        val plans = arrayListOf(
            PlanListEntity().apply { status = 0; plan_finish_progress = "10"; assess_status = "0" },
            PlanListEntity().apply { status = 1; assess_status = null },
            PlanListEntity().apply { status = 7; plan_finish_progress = "5"; assess_status = "2" })
        val adapter = PlanListAdapter(plans, object : OnRecylerViewItemClickLister {
            override fun onItemClick(position: Int) {}
        })
        // Status 0 gives the to_activate badge. The completed tag stays gone for assess_status
        // "0".
        val notActive = bind(adapter, 0)
        assertEquals(R.drawable.to_activate, notActive.findViewById<View>(R.id.status).backgroundRes())
        // the progress, when there is one, shows whatever the status
        assertEquals(View.VISIBLE, notActive.findViewById<View>(R.id.plan_progress).visibility)
        assertEquals(View.GONE, notActive.findViewById<View>(R.id.completed_tag).visibility)
        // With no plan_finish_progress, the progress view is INVISIBLE, not GONE, so it keeps its
        // space in the row.
        val noProgress = bind(adapter, 1)
        assertEquals(View.INVISIBLE, noProgress.findViewById<View>(R.id.plan_progress).visibility)
        assertEquals(View.GONE, noProgress.findViewById<View>(R.id.completed_tag).visibility)
        // Status 7 sets no badge, so the status background stays null, while assess_status "2"
        // shows the completed tag.
        val other = bind(adapter, 2)
        assertEquals(null, other.findViewById<View>(R.id.status).background)
        assertEquals(View.VISIBLE, other.findViewById<View>(R.id.completed_tag).visibility)
    }
}
