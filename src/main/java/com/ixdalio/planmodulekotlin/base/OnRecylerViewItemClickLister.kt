package com.ixdalio.planmodulekotlin.base

/** A tap on the row at [position] of a plan module list. */
interface OnRecylerViewItemClickLister {
    fun onItemClick(position: Int)
}
