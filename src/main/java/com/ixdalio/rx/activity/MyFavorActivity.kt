/*
 * Binds the rows to one shared ArrayList and refills that list from ApiApp.favorList in onResume.
 * Android runs onResume after onCreate, so the adapter set in initData is in place for the first
 * load. Taps read the same list by position, so rows and courses stay aligned.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.view.View
import android.widget.ListView
import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.CommonAdapter
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.network.course.CourseEntity
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.utils.ViewHolder

/**
 * The user's favoured courses, those the course page's favour button sets; a tapped one opens the course page. Loaded
 * again on each return, since the course page may unfavour it.
 */
class MyFavorActivity : BaseActivity() {

    /**
     * Declared before adapter so it already exists when the adapter takes it; the adapter reads
     * this very list, so rows update by changing it and then notifying.
     */
    private val courses = ArrayList<CourseEntity>()

    private val adapter = object : CommonAdapter<CourseEntity>(courses, R.layout.item_document) {
        override fun convert(holder: ViewHolder, item: CourseEntity) {
            holder.setText(R.id.document_name_tv, item.name)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_my_favor

    override fun initData() {
        commonTitleTv?.text = getString(R.string.my_favor)
        val list = findViewById<ListView>(R.id.favor_lv)
        list.adapter = adapter
        // The row position indexes courses directly, since each row is one course; the course page
        // gets its id and name.
        list.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(this, TaoCourseInfoActivity::class.java)
                .putExtra("course_id", courses[position].id)
                .putExtra("title", courses[position].name))
        }
    }

    override fun onResume() {
        super.onResume()
        ApiApp.favorList(UserManager.getLoginName(this), "course", object : Network.OnResponseListListener<CourseEntity> {
            override fun onSuccess(result: List<CourseEntity>?) {
                // Clearing first makes each load replace the rows rather than add to them; a null
                // result leaves an empty list.
                courses.clear()
                result?.let { courses.addAll(it) }
                adapter.notifyDataSetChanged()
                // Only a successful answer updates the empty notice; on failure the last list and
                // notice stay as they were.
                findViewById<View>(R.id.favor_empty_tv).visibility = if (courses.isEmpty()) View.VISIBLE else View.GONE
            }

            override fun onFailure(status: Int, message: String) {
                ToastUtils.showToast(this@MyFavorActivity, message)
            }

            override fun onError(message: String) {
                ToastUtils.showToast(this@MyFavorActivity, message)
            }
        })
    }
}
