package com.ixdalio.rx.utils

import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

/**
 * One list row's views, found once and kept on the row (its tag); the setters chain.
 */
class ViewHolder private constructor(val convertView: View) {

    private val views = SparseArray<View>()

    init {
        convertView.tag = this
    }

    @Suppress("UNCHECKED_CAST")
    fun <V : View> getView(viewId: Int): V {
        var view = views.get(viewId)
        if (view == null) {
            view = convertView.findViewById(viewId)
            views.put(viewId, view)
        }
        return view as V
    }

    fun setText(viewId: Int, text: CharSequence?): ViewHolder {
        getView<TextView>(viewId).text = text
        return this
    }

    fun setImage(viewId: Int, resId: Int): ViewHolder {
        getView<ImageView>(viewId).setImageResource(resId)
        return this
    }

    fun setVisibility(viewId: Int, visibility: Int): ViewHolder {
        getView<View>(viewId).visibility = visibility
        return this
    }

    fun setTextColor(viewId: Int, color: Int): ViewHolder {
        getView<TextView>(viewId).setTextColor(color)
        return this
    }

    companion object {
        /** The holder of a recycled row, or of a new row inflated from [layoutId]. */
        fun get(convertView: View?, parent: ViewGroup, layoutId: Int): ViewHolder =
            convertView?.tag as? ViewHolder
                ?: ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))
    }
}
