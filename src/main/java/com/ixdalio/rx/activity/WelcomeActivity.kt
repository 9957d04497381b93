package com.ixdalio.rx.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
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
}
