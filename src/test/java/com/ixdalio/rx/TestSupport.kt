package com.ixdalio.rx

import android.os.Looper
import com.ixdalio.rx.network.Network
import com.ixdalio.standin.StandInServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in server, or gives the running one fresh state, and points the app at it. */
fun standInServer() {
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
