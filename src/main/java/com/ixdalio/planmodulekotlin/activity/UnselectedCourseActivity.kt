package com.ixdalio.planmodulekotlin.activity

import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity

/** The courses a plan offers for choice: shows the plan it was handed. */
class UnselectedCourseActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_handed_values

    override fun initTitleBar() {
        commonTitleTv?.text = getString(R.string.unselected_course_title)
    }

    override fun initSubView() {
        findViewById<TextView>(R.id.handed_values).text = listOf("plan_id", "plan_name", "show_price")
            .joinToString("\n") { "$it: ${intent.extras?.get(it) ?: ""}" }
    }
}
