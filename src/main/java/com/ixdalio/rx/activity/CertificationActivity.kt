package com.ixdalio.rx.activity

/** A certificate's preview page, loaded from the address handed under "Url" (WebActivity.URL). */
class CertificationActivity : PlainPageActivity() {
    override fun pageTitle() = "证书预览"
    override fun pageUrl(): String? = intent.getStringExtra("Url")
}
