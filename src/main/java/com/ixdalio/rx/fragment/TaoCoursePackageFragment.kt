/*
 * Lists the courses inside a package, using the course JSON and package id that newInstance puts
 * in the arguments. onCreateView builds an inline adapter over course.courses that shows each
 * course's name in the chapter item layout. Tapping a row opens TaoCourseInfoActivity for that
 * course with "course_id" and "package_id" extras.
 */
package com.ixdalio.rx.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.TaoCourseInfoActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.course.CourseInfoModel

/**
 * A package's "课程" tab: the courses it holds. A tap opens that course within the package
 * (its "package_id" is the package's course id).
 */
class TaoCoursePackageFragment : Fragment() {

    private var course = CourseInfoModel.CourseModel()
    private var packageId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            course = Network.gson.fromJson(it.getString(ARG_COURSE), CourseInfoModel.CourseModel::class.java)
            // newInstance sets both keys, and the package id falls back to "" if it is missing.
            packageId = it.getString(ARG_PACKAGE_ID) ?: ""
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = inflater.inflate(R.layout.fragment_tao_course_package, container, false) as RecyclerView
        list.layoutManager = LinearLayoutManager(context)
        // A null course list is treated as empty, giving zero rows.
        val courses = course.courses ?: listOf()
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // The holder keeps no fields, so each bind looks up the name view by id again.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_course_chapter, parent, false)) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val item = courses[position]
                holder.itemView.findViewById<TextView>(R.id.chapter_name).text = item.name
                // The click listener is set again on each bind, replacing the one for the row's
                // earlier item, so a recycled row opens its current course.
                holder.itemView.setOnClickListener {
                    startActivity(Intent(context, TaoCourseInfoActivity::class.java)
                        .putExtra("course_id", item.id)
                        .putExtra("package_id", packageId))
                }
            }

            override fun getItemCount() = courses.size
        }
        return list
    }

    companion object {
        private const val ARG_COURSE = "course"
        private const val ARG_PACKAGE_ID = "packageId"

        /**
         * The package's own course id is stored as the package id that every opened course
         * receives.
         */
        fun newInstance(course: CourseInfoModel.CourseModel, courseId: String) = TaoCoursePackageFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_COURSE, Network.gson.toJson(course))
                putString(ARG_PACKAGE_ID, courseId)
            }
        }
    }
}
