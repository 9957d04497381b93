/*
 * Sets up process-wide state when the app starts: a persistent client token, the network and X5
 * layers, the default request arguments for a stored platform, and a live list of activities. The
 * token and platform are read on each start, before any activity is created. Lifecycle callbacks
 * keep the activity list current.
 */
package com.ixdalio.rx

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.utils.HttpDocumentDownloader
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.x5.X5
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class RxApplication : Application() {

    companion object {
        /** The activities alive now, in the order they were created. */
        @JvmStatic
        val activities: MutableList<Activity> = CopyOnWriteArrayList()

        /** Set by a screen that is being left by Back; read on return. */
        @JvmStatic
        var isBack: Boolean = false

        private var tokenId: String = ""

        /** This install's client token: the server mixes it into the picture codes it sends. */
        @JvmStatic
        fun getTokenId(): String = tokenId
    }

    override fun onCreate() {
        super.onCreate()
        val preferences = getSharedPreferences("rx_app", MODE_PRIVATE)
        // The token is made only once, as a random UUID without dashes, and then saved, so later
        // starts reuse the same value.
        tokenId = preferences.getString("token_id", null) ?: UUID.randomUUID().toString().replace("-", "").also {
            preferences.edit().putString("token_id", it).apply()
        }
        Network.init(this)
        X5.init(this)
        X5.listener = HttpDocumentDownloader
        val platformId = PreferenceUtils(this).platformId
        // -1 means no platform has been chosen; in that case no default arguments are set here.
        if (platformId != -1) {
            GlobalCache.getInstance().platformId = platformId
            // Sends the user id under two names plus the platform id; MainActivity sets the same
            // arguments again on login and logout.
            Network.networkConfig.setDefaultArgs {
                val userId = UserManager.getUserId(this)
                hashMapOf("user_id" to userId, "userId" to userId, "webPlatformId" to GlobalCache.getInstance().platformId.toString())
            }
        }
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activities.add(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                activities.remove(activity)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }
}
