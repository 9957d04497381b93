package com.ixdalio.rx.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.widget.ListView

/**
 * A list whose first visible row's section header stays pinned at its top. The adapter names the
 * sections ([PinnedHeaderAdapter]); the list's scroll listener calls [controlPinnedHeader].
 */
class PinnedHeaderListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ListView(context, attrs) {

    /** An adapter with sections: fills the pinned header for the row at a position. */
    interface PinnedHeaderAdapter {
        fun configurePinnedHeader(header: View, position: Int)
    }

    /** The header view pinned at the top. */
    var pinnedHeader: View? = null
        private set
    private var headerVisible = false

    fun setPinnedHeader(view: View) {
        pinnedHeader = view
        requestLayout()
    }

    /** Shows the header of the section that holds row [firstVisibleItem], or none on an empty list. */
    fun controlPinnedHeader(firstVisibleItem: Int) {
        val header = pinnedHeader ?: return
        val pinnedAdapter = adapter as? PinnedHeaderAdapter
        headerVisible = pinnedAdapter != null && firstVisibleItem >= 0 && firstVisibleItem < adapter.count
        if (headerVisible) {
            pinnedAdapter!!.configurePinnedHeader(header, firstVisibleItem)
            measureHeader()
            header.layout(0, 0, header.measuredWidth, header.measuredHeight)
        }
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        measureHeader()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        pinnedHeader?.let { it.layout(0, 0, it.measuredWidth, it.measuredHeight) }
        controlPinnedHeader(firstVisiblePosition)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (headerVisible) pinnedHeader?.let { drawChild(canvas, it, drawingTime) }
    }

    private fun measureHeader() {
        pinnedHeader?.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
    }
}
