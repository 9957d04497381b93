package com.ixdalio.planmodulekotlin

import android.net.ConnectivityManager
import android.provider.Settings
import com.google.gson.JsonObject
import com.ixdalio.planmodulekotlin.activity.PlanListActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.standInServer
import com.ixdalio.rx.waitUntil
import com.ixdalio.standin.StandInServer
import com.quavevex.bps.entity.NLBpsConfig
import com.quavevex.bps.service.impl.NLBpsImpl
import com.quavevex.bps.utils.NLBpsUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PageTrackingTest {

    @Before
    fun setUp() {
        standInServer()
        signIn("zhangsan")
        network(ConnectivityManager.TYPE_WIFI)
        // A fixed ANDROID_ID lets the init event's deviceId be checked.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-7")
    }

    private fun events(): List<JsonObject> = StandInServer.query("__bps_events").asJsonArray.map { it as JsonObject }

    private fun JsonObject.body() = getAsJsonObject("body")

    @Test
    fun aPlanScreenSendsItsPageAndLeaveEvents() {
        val controller = Robolectric.buildActivity(PlanListActivity::class.java).setup()
        waitUntil("the init and page events") { events().size >= 2 }
        val init = events().first { it.get("event").asString == "init" }
        assertEquals("appId=rx-android", init.get("cookie").asString)
        assertEquals("device-7", init.body().get("deviceId").asString)
        // With wifi set in setUp, the reported network type is 1.
        assertEquals(1, init.body().get("networkType").asInt)
        assertEquals(5, init.body().get("frontType").asInt)
        val page = events().first { it.get("event").asString == "trigger" }.body()
        assertEquals("培训任务列表", page.get("pageName").asString)
        assertEquals("培训任务列表", page.get("eventId").asString)
        // leaveFlag 0 marks entering the page; the leave event below has 1 and the same pageId.
        assertEquals(0, page.get("leaveFlag").asInt)

        // Pausing runs the lifecycle callback, which sends a leave event for an activity that
        // already has a page id.
        controller.pause()
        val isLeave = { e: JsonObject -> e.get("event").asString == "trigger" && e.body().get("leaveFlag").asInt == 1 }
        waitUntil("the leave event") { events().any(isLeave) }
        val leave = events().first(isLeave)
        assertEquals(page.get("pageId").asString, leave.body().get("pageId").asString)
        // the session cookie the server set on init comes back
        assertTrue(leave.get("cookie").asString, Regex("appId=rx-android;bps_sid=\\d+").matches(leave.get("cookie").asString))
        // only the name=value before the first ';' of Set-Cookie is kept
        assertEquals(setOf("bps_sid"), NLBpsUtil.findValues(controller.get()).keys)
    }

    @Test
    fun trackingBeforeInitIsRefused() {
        // An anonymous subclass gives an instance on which init was never called, apart from the
        // shared instance.
        val fresh = object : NLBpsImpl() {}
        val refused = runCatching { fresh.trackEvent(Any(), "page", HashMap()) }.exceptionOrNull()
        assertEquals("NLBpsAndroidSdk未初始化！", refused?.message)
    }

    @Test
    fun debugModeLogsAndSendsNoTrigger() {
        val activity = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        val sdk = object : NLBpsImpl() {}
        sdk.setServerUrl(Network.serverUrl + "api/event/")
        sdk.init(activity, NLBpsConfig("debug-app", true))
        sdk.trackEvent(activity, "page", hashMapOf<String, Any>("pageName" to "调试页"))
        waitUntil("the init event") { events().isNotEmpty() }
        // The pause gives any trigger sent after init time to reach the server before checking
        // that none did.
        Thread.sleep(300)
        assertEquals(listOf("init"), events().map { it.get("event").asString })
        // Debug mode logs the triggered event, including its page name, under the SDK's log tag
        // instead.
        assertTrue(ShadowLog.getLogsForTag("【NLBpsAndroidSdk】：").any { it.msg.startsWith("触发事件") && it.msg.contains("调试页") })
    }

    @Test
    fun theSdkWritesItsOwnJson() {
        val json = NLBpsUtil.toJsonStr(hashMapOf<String, Any>("name" to "页", "count" to 3, "ratio" to 1.5, "skipped" to 7L, "flag" to true))
        val parsed = com.google.gson.JsonParser.parseString(json).asJsonObject
        // Int, Double and String values are written; the Long and Boolean entries are left out.
        assertEquals(setOf("name", "count", "ratio"), parsed.keySet())
        // Doubles are written with six decimals, so 1.5 comes out as 1.500000.
        assertEquals("1.500000", json.substringAfter("\"ratio\":").takeWhile { it != ',' && it != '}' })
        assertEquals("{}", NLBpsUtil.toJsonStr(HashMap()))
        val listed = com.google.gson.JsonParser.parseString(NLBpsUtil.toJsonStr(hashMapOf<String, Any>("tags" to listOf("a"), "n" to 1))).asJsonObject
        assertEquals(setOf("tags", "n"), listed.keySet())
        val quoted = "say \"hi\" \\ {\"x\":1}"
        val nested = com.google.gson.JsonParser.parseString(NLBpsUtil.toJsonStr(hashMapOf<String, Any>("q" to quoted, "m" to hashMapOf<String, Any>("q" to quoted)))).asJsonObject
        assertEquals(quoted, nested.get("q").asString)
        // Quotes and backslashes survive the round trip, and a nested map is written as a JSON
        // string holding its own object, which parses again to the same text.
        assertEquals(quoted, com.google.gson.JsonParser.parseString(nested.get("m").asString).asJsonObject.get("q").asString)
    }
}
