package com.ixdalio.rx.listener

/**
 * A list row was tapped; [position] is the row's adapter position.
 */
fun interface OnRecyclerViewItemClickListener {
    fun onClick(position: Int)
}
