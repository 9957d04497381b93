package com.ixdalio.rx.activity

/** The courses of one category: titled by the "CategoryName" it was handed. */
class CourseListActivity : PlainPageActivity() {
    override fun pageTitle() = intent.getStringExtra("CategoryName") ?: "课程列表"
}
