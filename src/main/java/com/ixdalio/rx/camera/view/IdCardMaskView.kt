package com.ixdalio.rx.camera.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Darkens the preview outside an ID-card-shaped frame (85.6 x 54 mm) and marks where the photo
 * (mask type 1, the front) or the national emblem (type 2, the back) goes.
 */
class IdCardMaskView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var maskType = 1
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val frame = RectF()
    private val shade = Path()

    fun setMaskType(type: Int) {
        maskType = type
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val frameWidth = width * 0.85f
        val frameHeight = frameWidth * 54f / 85.6f
        frame.set((width - frameWidth) / 2, (height - frameHeight) / 2, (width + frameWidth) / 2, (height + frameHeight) / 2)
        shade.reset()
        shade.fillType = Path.FillType.EVEN_ODD
        shade.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        shade.addRoundRect(frame, 16f, 16f, Path.Direction.CW)
        paint.style = Paint.Style.FILL
        paint.color = Color.argb(153, 0, 0, 0)
        canvas.drawPath(shade, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 4f
        paint.color = Color.WHITE
        canvas.drawRoundRect(frame, 16f, 16f, paint)
        if (maskType == 1) {
            // The portrait sits on the right of the front side.
            val w = frame.width() * 0.3f
            canvas.drawRect(frame.right - w - frame.width() * 0.06f, frame.top + frame.height() * 0.15f,
                frame.right - frame.width() * 0.06f, frame.top + frame.height() * 0.15f + w * 1.25f, paint)
        } else {
            // The emblem sits top left on the back side.
            val r = frame.height() * 0.14f
            canvas.drawCircle(frame.left + frame.width() * 0.06f + r, frame.top + frame.height() * 0.08f + r, r, paint)
        }
    }
}
