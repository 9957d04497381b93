package com.ixdalio.rx.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

/** The comment box: tells its back listener when Back is pressed while it is being typed in. */
class CommentEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    private var backListener: (() -> Unit)? = null

    fun setBackListener(listener: () -> Unit) {
        backListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            backListener?.invoke()
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
