/*
 * Draws itself in onDraw from the view's size and pressed state, and redraws whenever that state
 * changes.
 */
package com.ixdalio.rx.camera.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * The shutter button: a white ring around a white disc, darker while pressed.
 */
class CameraButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        // Clickable so that touches set the pressed state the fill depends on.
        isClickable = true
    }

    override fun onDraw(canvas: Canvas) {
        val radius = minOf(width, height) / 2f
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = radius / 8
        paint.color = Color.WHITE
        // The radius is half the smaller side, and the ring sits one stroke inside it so the
        // stroke stays in bounds: 80 px gives radius 40, stroke 5, ring at 35 and disc 28.
        canvas.drawCircle(width / 2f, height / 2f, radius - paint.strokeWidth, paint)
        paint.style = Paint.Style.FILL
        paint.color = if (isPressed) Color.LTGRAY else Color.WHITE
        canvas.drawCircle(width / 2f, height / 2f, radius * 0.7f, paint)
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        invalidate()
    }
}
