/*
 * Shows a course's chapters from course JSON passed in the arguments. newInstance serializes the
 * course with Network.gson, onCreate parses it back, and onCreateView builds the adapter with the
 * host activity as listener. The host then calls updateCurrentItem and updateStudyStatus. Both
 * return early while adapter is null, so they only take effect once the view exists.
 */
package com.ixdalio.rx.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.TaoCourseChapterAdapter
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.course.CourseInfoModel

/**
 * The course page's "目录" tab: the chapters and sections of the course. A tap on a section goes
 * to the host, which implements [OnListFragmentInteractionListener].
 */
class TaoCourseChapterFragment : Fragment() {

    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(
            chapter: CourseInfoModel.ChapterModel,
            section: CourseInfoModel.SectionModel,
            adapter: TaoCourseChapterAdapter
        )
    }

    private var course = CourseInfoModel.CourseModel()
    private var listener: OnListFragmentInteractionListener? = null
    var adapter: TaoCourseChapterAdapter? = null
        private set

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface leaves listener null, and the adapter is
        // then built with null.
        listener = context as? OnListFragmentInteractionListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the empty default CourseModel stays, and its null chapters give an
        // empty list.
        arguments?.getString(ARG_COURSE)?.let {
            course = Network.gson.fromJson(it, CourseInfoModel.CourseModel::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = inflater.inflate(R.layout.fragment_tao_course_chapter, container, false) as RecyclerView
        list.layoutManager = LinearLayoutManager(context)
        // The listener is passed in at view creation, so a listener that changes later is not seen
        // by this adapter.
        adapter = TaoCourseChapterAdapter(course.chapters ?: listOf(), listener).also { list.adapter = it }
        return list
    }

    /** Highlights the section playing now. */
    fun updateCurrentItem(chapterId: String, sectionId: String) {
        val adapter = adapter ?: return
        adapter.currentChapterId = chapterId
        adapter.currentSectionId = sectionId
        // Every row is redrawn so that the old highlight clears as well as the new one appearing.
        adapter.notifyDataSetChanged()
        val position = adapter.positionOf(chapterId, sectionId)
        // The inflated root is the RecyclerView itself, which is why view is cast to reach it.
        if (position >= 0) (view as? RecyclerView)?.scrollToPosition(position)
    }

    /** Shows a section's new study status ("学习中", "已学完"). */
    fun updateStudyStatus(chapterId: String, sectionId: String, status: String) {
        val adapter = adapter ?: return
        adapter.sectionOf(chapterId, sectionId)?.let {
            // The status is changed on the section model the adapter holds, and then only that row
            // is redrawn.
            it.studyStatus = status
            adapter.notifyItemChanged(adapter.positionOf(chapterId, sectionId))
        }
    }

    companion object {
        private const val ARG_COURSE = "course"

        fun newInstance(course: CourseInfoModel.CourseModel) = TaoCourseChapterFragment().apply {
            arguments = Bundle().apply { putString(ARG_COURSE, Network.gson.toJson(course)) }
        }
    }
}
