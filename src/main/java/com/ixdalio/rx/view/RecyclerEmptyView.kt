package com.ixdalio.rx.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/** A RecyclerView that says "暂无数据" while its adapter has no items. */
class RecyclerEmptyView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private val emptyText = "暂无数据"
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textAlign = Paint.Align.CENTER
        textSize = 14 * resources.displayMetrics.scaledDensity
    }

    /** True while there is nothing to list. */
    val isEmpty: Boolean
        get() = (adapter?.itemCount ?: 0) == 0

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        if (isEmpty) c.drawText(emptyText, width / 2f, height / 2f, paint)
    }
}
