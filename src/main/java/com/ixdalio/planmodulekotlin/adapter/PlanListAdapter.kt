/*
 * Binds one PlanListEntity to each row of a plan list: cover image, name, status badge, end time,
 * assess value, progress text and a completed tag. The base class handles inflation, item count
 * and click forwarding, so this class only writes into the row views. The order of its steps
 * matters, because later steps overwrite the progress view's visibility set earlier.
 */
package com.ixdalio.planmodulekotlin.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.base.BaseAdapter
import com.ixdalio.planmodulekotlin.base.OnRecylerViewItemClickLister
import com.ixdalio.planmodulekotlin.entities.PlanListEntity
import com.longsichao.app.rx.base.image.BaseImage

class PlanListAdapter(private val itemEntities: ArrayList<PlanListEntity>?,itemListener: OnRecylerViewItemClickLister) : BaseAdapter<PlanListEntity>(itemEntities,itemListener) {
    override fun getLayoutResId(): Int {
        return R.layout.item_plan_list
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemEntity: PlanListEntity? = itemEntities?.get(position)
        if (itemEntity === null){
            return
        }
        itemEntity.image_url?.let { BaseImage.showImage(it,holder.itemView.findViewById<ImageView>(R.id.imageView)) }
        holder.itemView.findViewById<TextView>(R.id.plan_name).text = itemEntity.name
        // Only status 0 and 1 set a badge. Any other value leaves the badge from the row's
        // previous binding.
        when (itemEntity.status) {
            0 -> {
                holder.itemView.findViewById<ImageView>(R.id.status).setBackgroundResource(R.drawable.to_activate)
                holder.itemView.findViewById<TextView>(R.id.plan_progress).visibility = View.GONE
            }
            1 -> {
                holder.itemView.findViewById<ImageView>(R.id.status).setBackgroundResource(R.drawable.learning)
                holder.itemView.findViewById<TextView>(R.id.plan_progress).visibility = View.VISIBLE
            }
        }
        holder.itemView.findViewById<TextView>(R.id.end_time).text = holder.itemView.context.getString(R.string.end_time,itemEntity.end_at)
        holder.itemView.findViewById<TextView>(R.id.assess_value).text = holder.itemView.context.getString(R.string.assess_value,itemEntity.assess_value)
        // This check runs after the status branch and overrides it. Status 0 with a null progress
        // ends INVISIBLE rather than GONE, and status 0 with a progress value becomes VISIBLE
        // again.
        if (null == itemEntity.plan_finish_progress){
            holder.itemView.findViewById<TextView>(R.id.plan_progress).visibility = View.INVISIBLE
        }else{
            holder.itemView.findViewById<TextView>(R.id.plan_progress).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.plan_progress).text = holder.itemView.context.getString(R.string.plan_progress,itemEntity.plan_finish_progress)
        }
        // The tag shows for any non-null assess_status other than the string "0", for example "1";
        // null or "0" hides it.
        holder.itemView.findViewById<ImageView>(R.id.completed_tag).visibility = if(itemEntity.assess_status!=null&&itemEntity.assess_status!="0") View.VISIBLE  else View.GONE

    }
}
