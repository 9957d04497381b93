package com.ixdalio.rx.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ixdalio.rx.network.ad.AdModel
import com.ixdalio.rx.utils.PreferenceUtils

/**
 * The launcher: with no platform saved it opens the platform list, else the main screen.
 */
class WelcomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val next = if (PreferenceUtils(this).platformId == -1) SelectPlatformActivity::class.java
        else MainActivity::class.java
        startActivity(Intent(this, next))
        finish()
    }

    companion object {
        /** Opens [ad]'s link in the app's web page; an ad without a link opens nothing. */
        fun adClick(ad: AdModel, context: Context) {
            val url = ad.linkUrl
            if (url.isNullOrBlank()) return
            context.startActivity(Intent(context, WebActivity::class.java).putExtra("Url", url))
        }
    }
}
