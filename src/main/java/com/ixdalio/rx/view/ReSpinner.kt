/*
 * A spinner that also reports a repeated choice of the already selected item. It also keeps a flag
 * marking that its dropdown was opened by a click. The flag is set in performClick and is cleared
 * only through setDropDownMenuShown, so callers must reset it themselves.
 */
package com.ixdalio.rx.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSpinner

class ReSpinner(context: Context, attrs: AttributeSet) : AppCompatSpinner(context, attrs) {
    private var isDropDownMenuShown: Boolean = false

    // 重新选中当前位置时也通知监听器
    override fun setSelection(position: Int) {
        // The comparison runs before super, which updates selectedItemPosition. With item 2
        // selected, setSelection(2) gets the extra callback, while setSelection(3) is reported by
        // the base class alone.
        val isCurrentSelecttion = position == selectedItemPosition
        super.setSelection(position)
        if (isCurrentSelecttion) {
            onItemSelectedListener?.onItemSelected(
                this, selectedView,
                position, selectedItemId
            )
        }
    }

    // 重新选中当前位置时也通知监听器
    override fun setSelection(position: Int, animate: Boolean) {
        val isCurrentSelecttion = position == selectedItemPosition
        super.setSelection(position, animate)
        if (isCurrentSelecttion) {
            this.onItemSelectedListener?.onItemSelected(
                this, selectedView,
                position, selectedItemId
            )
        }
    }

    override fun performClick(): Boolean {
        isDropDownMenuShown = true
        return super.performClick()
    }

    fun isDropDownMenuShown(): Boolean {
        return isDropDownMenuShown
    }

    fun setDropDownMenuShown(isDropDownMenuShown: Boolean) {
        this.isDropDownMenuShown = isDropDownMenuShown
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }
}
