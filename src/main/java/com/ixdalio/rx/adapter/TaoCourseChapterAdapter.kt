package com.ixdalio.rx.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.qx.R
import com.ixdalio.rx.fragment.TaoCourseChapterFragment
import com.ixdalio.rx.network.course.CourseInfoModel
import com.ixdalio.rx.utils.TimeUtils

/**
 * A course's contents: each chapter's title row, then a row for each of its sections with its
 * length, its study status and a "试看" mark when it is free to watch. The section playing now
 * is highlighted; a tap on a section goes to the listener.
 */
class TaoCourseChapterAdapter(
    private val chapters: List<CourseInfoModel.ChapterModel>,
    private val listener: TaoCourseChapterFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<TaoCourseChapterAdapter.ViewHolder>() {

    /** One row: a chapter's title (section null) or one of its sections. */
    private class Row(val chapter: CourseInfoModel.ChapterModel, val section: CourseInfoModel.SectionModel?)

    private val rows: List<Row> = chapters.flatMap { chapter ->
        listOf(Row(chapter, null)) + chapter.sections.map { Row(chapter, it) }
    }

    var currentChapterId = ""
    var currentSectionId = ""

    override fun getItemViewType(position: Int): Int = if (rows[position].section == null) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = if (viewType == 0) R.layout.item_course_chapter else R.layout.item_course_section
        return ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val row = rows[position]
        val section = row.section
        if (section == null) {
            holder.view.findViewById<TextView>(R.id.chapter_name).text = row.chapter.name
            return
        }
        val current = row.chapter.id == currentChapterId && section.id == currentSectionId
        holder.view.findViewById<TextView>(R.id.section_name).apply {
            text = section.name
            setTextColor(if (current) Color.parseColor("#1E88E5") else Color.BLACK)
        }
        holder.view.findViewById<TextView>(R.id.section_length).text = TimeUtils.getShortTimeStr(section.duration * 1000L)
        holder.view.findViewById<TextView>(R.id.section_status).text = section.studyStatus
        holder.view.findViewById<TextView>(R.id.section_free).visibility = if (section.isFreePlay) View.VISIBLE else View.GONE
        holder.view.setOnClickListener {
            listener?.onListFragmentInteraction(row.chapter, section, this)
        }
    }

    override fun getItemCount(): Int = rows.size

    /** The row position of a section, or -1. */
    fun positionOf(chapterId: String, sectionId: String): Int =
        rows.indexOfFirst { it.chapter.id == chapterId && it.section?.id == sectionId }

    /** The section with these ids, or null. */
    fun sectionOf(chapterId: String, sectionId: String): CourseInfoModel.SectionModel? =
        rows.getOrNull(positionOf(chapterId, sectionId))?.section

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
