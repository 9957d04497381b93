package com.ixdalio.loading

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

private const val LOADING_TAG = "com.ixdalio.loading"

/**
 * Covers this list page with a loading view (a spinner on white) until [hideLoading]; a page
 * already covered keeps its one loading view.
 */
fun ViewGroup.listPageLoading() {
    if (findViewWithTag<View>(LOADING_TAG) != null) return
    val cover = FrameLayout(context).apply {
        tag = LOADING_TAG
        setBackgroundColor(Color.WHITE)
        isClickable = true
        addView(ProgressBar(context), FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
    addView(cover, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
}

/** Takes away the loading view [listPageLoading] put on this page. */
fun ViewGroup.hideLoading() {
    findViewWithTag<View>(LOADING_TAG)?.let { removeView(it) }
}
