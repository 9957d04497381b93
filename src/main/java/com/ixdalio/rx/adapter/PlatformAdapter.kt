/*
 * Shows rows from a PlatformId list and reports taps through the given lambda, passing the
 * platform's id. The adapter only reads each entry's select flag to mark the selected platform and
 * never changes it.
 */
package com.ixdalio.rx.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.qx.R
import com.ixdalio.rx.network.user.PlatformId

/**
 * The platform list: each row shows the platform's name and a check when it is selected.
 */
class PlatformAdapter(
    private val list: List<PlatformId>,
    private val onItemClick: (parent: ViewGroup, view: View, position: Int, id: Long) -> Unit
) : RecyclerView.Adapter<PlatformAdapter.Holder>() {

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.platform_name)
        val check: ImageView = itemView.findViewById(R.id.platform_check)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_platform, parent, false))
        // The listener is attached once per holder and reads adapterPosition at tap time, so it
        // gets the current row after reuse or shifts; NO_POSITION, meaning a row being removed, is
        // ignored.
        holder.itemView.setOnClickListener {
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                onItemClick(parent, it, position, list[position].id.toLong())
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val platform = list[position]
        holder.name.text = platform.name
        // INVISIBLE rather than GONE keeps the check's space so the names stay aligned; the row's
        // selected state follows the same flag.
        holder.check.visibility = if (platform.select) View.VISIBLE else View.INVISIBLE
        holder.itemView.isSelected = platform.select
    }

    override fun getItemCount(): Int = list.size
}
