/*
 * Decides each row's section from its course's progress alone, with no separate header rows. The
 * same section lookup labels both a row's inline header and the pinned header for whatever
 * position the list passes in.
 */
package com.ixdalio.rx.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.network.course.CourseEntity
import com.ixdalio.rx.view.PinnedHeaderListView
import com.longsichao.app.rx.base.image.BaseImage

/**
 * The user's courses in two sections, those being studied and those finished (progress 100);
 * a section's first row shows its header, which the list also pins while the section is on top.
 */
class MyCourseAdapter(private val items: List<CourseEntity>) : BaseAdapter(), PinnedHeaderListView.PinnedHeaderAdapter {

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): CourseEntity = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reused rows get their header visibility and text set again on every bind, so no earlier
        // row's state carries over.
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.item_my_course, parent, false)
        val course = getItem(position)
        val header = view.findViewById<TextView>(R.id.header_tv)
        // A header shows at the first row and wherever the section differs from the row above.
        // With progress 40, 100, 100, rows 0 and 1 show headers and row 2 does not, so each
        // section gets a single header only when the items are ordered by section.
        header.visibility = if (position == 0 || section(position) != section(position - 1)) View.VISIBLE else View.GONE
        header.setText(section(position))
        view.findViewById<TextView>(R.id.course_name_tv).text = course.name
        view.findViewById<TextView>(R.id.course_progress_tv).text =
            parent.context.getString(R.string.course_progress, course.progress)
        BaseImage.showImage(course.imageUrl, view.findViewById<ImageView>(R.id.course_iv))
        return view
    }

    override fun configurePinnedHeader(header: View, position: Int) {
        header.findViewById<TextView>(R.id.header_tv).setText(section(position))
    }

    /**
     * Progress of 100 or more counts as finished and 99 as studying; the returned string id also
     * serves as the section key compared in getView.
     */
    private fun section(position: Int): Int =
        if (getItem(position).progress >= 100) R.string.course_finished else R.string.course_studying
}
