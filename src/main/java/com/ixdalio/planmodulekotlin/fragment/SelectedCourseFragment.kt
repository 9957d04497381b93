/*
 * Shows the courses already chosen for a plan, reading the plan info from the hosting
 * PlanDetailActivity rather than from fragment arguments. If the list is null or empty, a
 * placeholder is shown, and clicking it opens UnselectedCourseActivity. Otherwise a
 * CourseSelectedAdapter fills the list, and clicking a row opens CourseDetailActivity with the
 * plan and course ids. onResume and onPause report the page start and end to two analytics
 * services.
 */
package com.ixdalio.planmodulekotlin.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.activity.CourseDetailActivity
import com.ixdalio.planmodulekotlin.activity.PlanDetailActivity
import com.ixdalio.planmodulekotlin.activity.UnselectedCourseActivity
import com.ixdalio.planmodulekotlin.adapter.CourseSelectedAdapter
import com.ixdalio.planmodulekotlin.base.OnRecylerViewItemClickLister
import com.ixdalio.planmodulekotlin.entities.CourseEntity
import com.ixdalio.planmodulekotlin.entities.PlanListEntity
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.umeng.analytics.MobclickAgent

import kotlinx.android.synthetic.main.fragmen_selected_course.view.*

class SelectedCourseFragment : Fragment() {
    // Set in onViewCreated and read again inside the click callback, so the clicked position is
    // looked up in this list.
    var courseList:ArrayList<CourseEntity>? = null
    var planListEntity: PlanListEntity? =null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragmen_selected_course, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().listView.layoutManager = LinearLayoutManager(context)
        requireView().listView.addItemDecoration(DividerItemDecoration(context,DividerItemDecoration.VERTICAL))
        // These casts require the fragment to be attached to a PlanDetailActivity; any other host
        // throws ClassCastException here.
        courseList = (activity as PlanDetailActivity).planInfo?.courses
        // Only visibility is switched here. The adapter is still created and attached in both
        // cases, with zero items when the list is null or empty.
        if(courseList==null||courseList?.size==0){
            requireView().no_course.visibility =View.VISIBLE
            requireView().listView.visibility = View.GONE
        }else{
            requireView().no_course.visibility =View.GONE
            requireView().listView.visibility = View.VISIBLE
        }
        planListEntity = (activity as PlanDetailActivity).planListEntity
        val showPrice = (activity as PlanDetailActivity).planInfo?.show_price
        val courseSelectedAdapter = CourseSelectedAdapter(courseList,object : OnRecylerViewItemClickLister{
            override fun onItemClick(position: Int) {
                val intent = Intent(context, CourseDetailActivity::class.java)
                intent.putExtra("plan_id", planListEntity?.id)
                intent.putExtra("course_id", courseList?.get(position)?.id)
                intent.putExtra("plan_name", planListEntity?.name)
                startActivity(intent)
            }

        })
        // Clicking the placeholder passes on the plan id and name and the show_price value read
        // from the plan info.
        requireView().no_course.setOnClickListener {
            val intent = Intent(context, UnselectedCourseActivity::class.java)
            intent.putExtra("plan_id", planListEntity?.id)
            intent.putExtra("show_price", showPrice)
            intent.putExtra("plan_name", planListEntity?.name)
            startActivity(intent)
        }
        requireView().listView.adapter = courseSelectedAdapter
    }

    override fun onResume() {
        super.onResume()
        // This page name must match the one in onPause, so each start is paired with its end.
        MobclickAgent.onPageStart("已选课程列表")
        RXAnalyties.onResume(activity, "已选课程列表")
    }
    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("已选课程列表")
        RXAnalyties.onPuase(activity, "已选课程列表")
    }
    companion object {
        /**
         * Creates the fragment with no arguments; all its data comes from the host activity when
         * the view is created.
         */
        fun newInstance() =
                SelectedCourseFragment()
    }
}
