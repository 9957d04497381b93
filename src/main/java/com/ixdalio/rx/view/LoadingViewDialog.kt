/*
 * Shows a blocking loading indicator as a dialog fragment, with optional message text and an
 * optional dark style. Callers chain setLoadingProgressContent and darkStyle before showing it,
 * because initView reads both only once, when onCreateView builds the view. The dialog cannot be
 * cancelled by back or by an outside touch, so it stays until dismiss is called, and dismiss also
 * pops the activity's fragment back stack.
 */
package com.ixdalio.rx.view

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.ixdalio.qx.R

/**
 * 进度条，Dialog方式
 */
class LoadingViewDialog : DialogFragment() {

    private var commonLoadingProgressBar: ProgressBar? = null
    private var commonLoadingContent: TextView? = null
    private var commonLoadingLayout: LinearLayout? = null

    /**
     * Message text. Null keeps whatever text the layout provides.
     */
    private var loadingContent: String? = null
    private var darkStyle: Boolean = false

    fun setLoadingProgressContent(loadingProgressContent: String?): LoadingViewDialog {
        this.loadingContent = loadingProgressContent
        return this
    }

    fun darkStyle(): LoadingViewDialog {
        this.darkStyle = true
        return this
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Uses dialog!!, so the fragment must be shown as a dialog. The window block below later
        // turns outside-touch cancelling off again, so the dialog ends up non-cancellable.
        dialog!!.setCanceledOnTouchOutside(true)
        val rootView = inflater.inflate(R.layout.loading_view, container, false)
        dialog!!.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            decorView.setPadding(0, 0, 0, 0)
            dialog!!.setCancelable(false)
            dialog!!.setCanceledOnTouchOutside(false)
        }
        commonLoadingProgressBar = rootView.findViewById(R.id.commonLoadingProgressBar)
        commonLoadingContent = rootView.findViewById(R.id.commonLoadingContent)
        commonLoadingLayout = rootView.findViewById(R.id.commonLoadingLayout)
        initView()
        return rootView
    }

    private fun initView() {
        // Dark style swaps the background and turns the text and the progress bar white. A plain
        // ColorDrawable set as the indeterminate drawable draws a solid white fill instead of an
        // animated one.
        if (darkStyle) {
            commonLoadingLayout?.run {
                setBackgroundResource(R.drawable.bg_black_alpha)
            }
            context?.run {
                commonLoadingContent?.setTextColor(ContextCompat.getColor(this, R.color.white))
                commonLoadingProgressBar?.setIndeterminateDrawable(
                    ColorDrawable(
                        ContextCompat.getColor(
                            this,
                            R.color.white
                        )
                    )
                )
            }
        }
        loadingContent?.run {
            commonLoadingContent?.text = this
        }
    }


    override fun dismiss() {
        super.dismiss()
        // After the dismiss, the top entry of the activity's support back stack is popped,
        // whatever that entry is. With no host activity, nothing is popped.
        activity?.let {
            with(it.supportFragmentManager) {
                popBackStack()
            }
        }
    }
}
