package com.ixdalio.rx.rongxueanalytics

import android.app.Activity
import android.app.Application
import com.ixdalio.qx.R
import com.ixdalio.rx.network.Network
import com.quavevex.bps.entity.NLBpsConfig
import com.quavevex.bps.sdk.NLBpsNativeSdk
import com.quavevex.bps.service.impl.NLBpsImpl

/**
 * The app's page tracker, on the tracking SDK (com.quavevex.bps): the SDK is initialised once per
 * application with the first page that resumes, each resume sends a page event, and the SDK's own
 * lifecycle callbacks send the leave event when the page pauses.
 */
object RXAnalyties {

    private val sdk = NLBpsNativeSdk()
    private var initialised: Application? = null

    /** A page named [pageName] comes to the front on [activity]. */
    @JvmStatic
    fun onResume(activity: Activity?, pageName: String) {
        activity ?: return
        if (initialised !== activity.application) {
            NLBpsImpl.getInstance().setServerUrl(Network.serverUrl + activity.getString(R.string.bps_event_path))
            sdk.init(activity, NLBpsConfig(activity.getString(R.string.bps_app_id), false))
            initialised = activity.application
        }
        sdk.trackEvent(activity, pageName, hashMapOf<String, Any>("pageName" to pageName))
    }

    /** The page named [pageName] leaves the front; the SDK's lifecycle callbacks send its leave event. */
    @JvmStatic
    fun onPuase(activity: Activity?, pageName: String) {
        NLBpsImpl.getInstance().logUtil("onPuase：$pageName")
    }
}
