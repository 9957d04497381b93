/*
 * Shows the logged-in user's courses in a paged list with a pinned header, swipe-to-refresh and
 * load-more, and opens a course detail screen when a row is tapped. initData wires up the list,
 * adapter and listeners, then requests the first page. After that, the refresh and load-more
 * listener sends further requests through ApiUser.myCourse. All of these share one page counter
 * and one result list.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.widget.AbsListView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.MyCourseAdapter
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.course.CourseEntity
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.PinnedHeaderListView
import com.google.gson.reflect.TypeToken

class MyCourseActivity: BaseActivity() {
    /**
     * This same list instance goes to both the adapter and initListWrapper, so both work on the
     * same data.
     */
    private var itemEntities: MutableList<CourseEntity> = mutableListOf()
    private var myCourseAdapter = MyCourseAdapter(itemEntities)
    /**
     * Page number sent with each request; 1 is the first page.
     */
    private var pageOffset = 1

    inner class LvOnScrollListener: MoreRefreshListener(){
        override fun onLoadMore() {
            super.onLoadMore()
            // The counter is advanced before the request, so the first load-more asks for page 2,
            // and after two load-mores it asks for page 3.
            pageOffset++
            ApiUser.myCourse(UserManager.getLoginName(context), pageOffset, refreshAndLoadMoreListener as Network.OnResponseListListener<CourseEntity>)
        }

        override fun onRefresh() {
            super.onRefresh()
            // A refresh restarts from the first page, for example going from 3 back to 1.
            pageOffset = 1
            ApiUser.myCourse(UserManager.getLoginName(context), pageOffset, refreshAndLoadMoreListener as Network.OnResponseListListener<CourseEntity>)
        }

        override fun onScroll(
            view: AbsListView,
            firstVisibleItem: Int,
            visibleItemCount: Int,
            totalItemCount: Int
        ) {
            // Only a PinnedHeaderListView is given the first visible position for placing its
            // header.
            if(view is PinnedHeaderListView){
                view.controlPinnedHeader(firstVisibleItem)
            }
        }
    }

    override fun initData() {
        commonTitleTv!!.text = "我的课程"
        // Two separate listener instances are created here, but both change the activity's single
        // pageOffset.
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setOnRefreshListener(LvOnScrollListener())
        findViewById<PinnedHeaderListView>(R.id.my_course_lv).setOnScrollListener(LvOnScrollListener())
        findViewById<PinnedHeaderListView>(R.id.my_course_lv).adapter = myCourseAdapter
        val pinnedHeaderView = layoutInflater.inflate(R.layout.listview_item_header, findViewById<PinnedHeaderListView>(R.id.my_course_lv), false)
        findViewById<PinnedHeaderListView>(R.id.my_course_lv).setPinnedHeader(pinnedHeaderView)
        initListWrapper(findViewById<SwipeRefreshLayout>(R.id.swipe_container),
            findViewById<PinnedHeaderListView>(R.id.my_course_lv),
            itemEntities,
            myCourseAdapter,
            "list",
            object : TypeToken<MutableList<CourseEntity>>(){}.type)
        // The first request is sent only after initListWrapper has been given the list and
        // adapter, and it uses pageOffset 1.
        ApiUser.myCourse(UserManager.getLoginName(context), pageOffset, refreshAndLoadMoreListener as Network.OnResponseListListener<CourseEntity>)
        findViewById<PinnedHeaderListView>(R.id.my_course_lv).setOnItemClickListener { parent, view, position, id ->
            val item = parent.getItemAtPosition(position) as CourseEntity
            val intent = Intent(this, TaoCourseInfoActivity::class.java)
            intent.putExtra("course_id", item.id)
            intent.putExtra("title", item.name)
            startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_my_course
    }

    override fun initTitleBar() {

    }

    override fun initSubView() {

    }
}
