package com.ixdalio.rx

import android.os.Looper
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.standin.StandInServer
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Starts the stand-in server, or gives the running one fresh state, and points the app at it.
 * Answers still under way from an earlier test are let in and their traces (toasts, a stored
 * user) dropped first, so they don't land in this one.
 */
fun standInServer() {
    val end = System.currentTimeMillis() + 5000
    while (Network.client.dispatcher.runningCallsCount() > 0 && System.currentTimeMillis() < end) Thread.sleep(20)
    shadowOf(Looper.getMainLooper()).idle()
    ShadowToast.reset()
    UserManager.clearUser(RuntimeEnvironment.getApplication())
    StandInServer.ensureRunning()
    Network.serverUrl = "http://127.0.0.1:${StandInServer.PORT}/"
    Network.h5Url = Network.serverUrl + "h5/"
}

/** Runs the main looper until [done] holds, as the server's answers arrive on other threads. */
fun waitUntil(what: String = "the condition", seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}
