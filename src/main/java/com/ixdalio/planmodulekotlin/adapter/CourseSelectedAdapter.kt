/*
 * Fills each row of a course list from one CourseEntity: its name, thumbnail, class hours, a
 * required or optional badge and a progress label. BaseAdapter inflates the rows, counts the items
 * and forwards clicks, and it gets the same list reference, so its count and the entries read here
 * come from one list.
 */
package com.ixdalio.planmodulekotlin.adapter

import android.widget.ImageView
import android.widget.TextView

import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.base.BaseAdapter
import com.ixdalio.planmodulekotlin.base.OnRecylerViewItemClickLister
import com.ixdalio.planmodulekotlin.entities.CourseEntity
import com.longsichao.app.rx.base.image.BaseImage

class CourseSelectedAdapter(private var courses: ArrayList<CourseEntity>?,listener: OnRecylerViewItemClickLister): BaseAdapter<CourseEntity>(courses,listener) {
    override fun getLayoutResId(): Int {
       return R.layout.item_selected_course_list
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A null entry returns early, so a recycled row keeps whatever was bound to it before.
        val course = courses?.get(position)
        if (course === null){
            return
        }
        val itemView = holder.itemView
        itemView.findViewById<TextView>(R.id.course_name).text = course.name
        val imageUrl = course.image_url_s
        // When there is no small image URL, no load is started and the ImageView keeps its earlier
        // content.
        if (imageUrl != null) {
            BaseImage.showImage(imageUrl,itemView.findViewById<ImageView>(R.id.imageView))
        }
        itemView.findViewById<TextView>(R.id.period).text = itemView.context.getString(R.string.class_hour,course.class_hours)
        if (course.is_required){
            itemView.findViewById<ImageView>(R.id.course_style).setBackgroundResource(R.drawable.required)
        }else{
            itemView.findViewById<ImageView>(R.id.course_style).setBackgroundResource(R.drawable.optional)
        }
        // The branch is chosen by exact Double match: 0.0 shows the not-learned label and 100.0
        // shows the done label. Any other value, such as 42.5, goes to else, where the number is
        // passed into the did_learned format string.
        when(course.study_progress){
            0.0 ->
            {
                itemView.findViewById<TextView>(R.id.progress).setBackgroundResource(R.drawable.dark_gray_rectangle)
                itemView.findViewById<TextView>(R.id.progress).text  = itemView.context.getString(R.string.not_learn)
            }
            100.0 ->
            {
                itemView.findViewById<TextView>(R.id.progress).setBackgroundResource(R.drawable.dark_red_rectangle)
                itemView.findViewById<TextView>(R.id.progress).text  = itemView.context.getString(R.string.done)
            }
            else ->
            {
                itemView.findViewById<TextView>(R.id.progress).setBackgroundResource(R.drawable.rectangle_button)
                itemView.findViewById<TextView>(R.id.progress).text  = itemView.context.getString(R.string.did_learned,course.study_progress)
            }
        }


    }
}
