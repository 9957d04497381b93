package com.ixdalio.rx.activity

/** One topic's page, loaded from the address handed under "url". */
class TopicInfoActivity : PlainPageActivity() {
    override fun pageTitle() = "专题详情"
    override fun pageUrl(): String? = intent.getStringExtra("url")
}
