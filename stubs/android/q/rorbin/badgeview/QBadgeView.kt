// Stand-in for q.rorbin.badgeview.QBadgeView (BadgeView, not served by any registry): only the
// members this app calls (constructor, setBadgeBackgroundColor, setBadgeGravity, setBadgeTextSize).
package q.rorbin.badgeview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.TypedValue
import android.view.Gravity
import android.view.View

/**
 * A view that draws a round badge in the corner given by its gravity. The badge's diameter
 * follows the text size.
 */
class QBadgeView(context: Context) : View(context), Badge {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private var gravity = Gravity.END or Gravity.TOP
    private var textSizePx = spToPx(11f)

    /** The badge's fill colour, as a colour value. */
    override fun setBadgeBackgroundColor(color: Int): Badge {
        paint.color = color
        invalidate()
        return this
    }

    /** Where the badge sits in this view, as Gravity flags (e.g. TOP or END). */
    override fun setBadgeGravity(gravity: Int): Badge {
        this.gravity = gravity
        invalidate()
        return this
    }

    /** The badge text size, in sp when [isSpValue] is true, otherwise in pixels. */
    override fun setBadgeTextSize(size: Float, isSpValue: Boolean): Badge {
        textSizePx = if (isSpValue) spToPx(size) else size
        invalidate()
        return this
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = textSizePx * 0.75f
        val absolute = Gravity.getAbsoluteGravity(gravity, layoutDirection)
        val cx = when (absolute and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.LEFT -> radius
            Gravity.RIGHT -> width - radius
            else -> width / 2f
        }
        val cy = when (absolute and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.TOP -> radius
            Gravity.BOTTOM -> height - radius
            else -> height / 2f
        }
        canvas.drawCircle(cx, cy, radius, paint)
    }

    private fun spToPx(sp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.displayMetrics)
}
