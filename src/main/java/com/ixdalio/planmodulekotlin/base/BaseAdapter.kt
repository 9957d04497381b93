/*
 * Base RecyclerView adapter that holds the item list and a click listener, reports the item count
 * and inflates rows from the layout a subclass names. Subclasses only bind the data.
 */
package com.ixdalio.planmodulekotlin.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

abstract class BaseAdapter<T>(private var listDatas: ArrayList<T>?,private var listener: OnRecylerViewItemClickLister?) : RecyclerView.Adapter<BaseAdapter<T>.ViewHolder>() {

    inner class ViewHolder(itemView: View,itemLister: OnRecylerViewItemClickLister?): RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // layoutPosition is read when the click happens, so the listener gets the row's
                // current place in the layout.
                itemLister?.onItemClick(layoutPosition)
            }
        }
    }
    override fun getItemCount(): Int {
        // A null list counts as zero items, so no row is created.
        return listDatas?.size ?: 0
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(getLayoutResId(), parent, false),listener)
    }
    @LayoutRes
    protected abstract fun getLayoutResId(): Int


}
