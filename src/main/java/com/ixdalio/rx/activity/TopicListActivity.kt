package com.ixdalio.rx.activity

/** The topic list page, loaded from the address handed under "url". */
class TopicListActivity : PlainPageActivity() {
    override fun pageTitle() = "专题"
    override fun pageUrl(): String? = intent.getStringExtra("url")
}
