package com.ixdalio.rx.activity

/** The course categories. */
class CourseCategoryActivity : PlainPageActivity() {
    override fun pageTitle() = "课程分类"
}
