/*
 * Builds a Drawable that fills its bounds with white and tiles a faint text across them in rows
 * tilted by 30 degrees. The text is the login name and the version joined by a space. waterMark
 * assembles the text, and WaterMarkDrawable draws it with sizes scaled by screen density.
 */
package com.ixdalio.planmodulekotlin.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** A background that repeats the user's login name and the app version across the screen. */
object WaterMarkTextUtil {

    /**
     * Empty parts are dropped, so a null or empty version gives just the login name with no
     * trailing space.
     */
    fun waterMark(context: Context, loginName: String, versionName: String?): Drawable =
        WaterMarkDrawable(context, listOf(loginName, versionName ?: "").filter { it.isNotEmpty() }.joinToString(" "))

    class WaterMarkDrawable(context: Context, val text: String) : Drawable() {
        private val density = context.resources.displayMetrics.density
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(40, 0, 0, 0)
            textSize = 14 * density
        }

        override fun draw(canvas: Canvas) {
            val width = bounds.width()
            val height = bounds.height()
            canvas.drawColor(Color.WHITE)
            canvas.save()
            // After rotating about the centre, a grid the size of the bounds would leave corners
            // bare, so both loops start at minus one size and run to twice it.
            canvas.rotate(-30f, width / 2f, height / 2f)
            val step = 120 * density
            var y = -height.toFloat()
            while (y < height * 2) {
                var x = -width.toFloat()
                while (x < width * 2) {
                    canvas.drawText(text, x, y, paint)
                    x += paint.measureText(text) + step / 2
                }
                y += step
            }
            canvas.restore()
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
