/*
 * Follows a first launch through platform choice: the launcher's next intent opens the platform
 * list, a row is picked or preselected, and confirming stores the choice and starts the main
 * screen. The stored choice is checked in GlobalCache, in PreferenceUtils and in the network's
 * default arguments, and a second launch must then skip the list. Two tests put JSON text with a
 * webPlatformId on the clipboard, once before the screen opens and once after the list has loaded.
 * In both cases the matching row is expected to be checked. setUp resets the server and the stored
 * user before each test.
 */
package com.ixdalio.rx

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.MainActivity
import com.ixdalio.rx.activity.SelectPlatformActivity
import com.ixdalio.rx.activity.WelcomeActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.utils.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlatformChoiceTest {

    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = standInServer()

    /** The launcher's next screen, opened as the app opens it. */
    private fun launch(): Intent {
        // setup() runs the launcher through create, start and resume, so whatever it starts on
        // opening is already recorded on its shadow.
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        return shadowOf(welcome).nextStartedActivity
    }

    private fun openPlatformList(): SelectPlatformActivity {
        val next = launch()
        assertEquals(SelectPlatformActivity::class.java.name, next.component?.className)
        // Opened with the launcher's own intent, so any extras it carries reach the screen.
        return Robolectric.buildActivity(SelectPlatformActivity::class.java, next).setup().get()
    }

    private fun SelectPlatformActivity.list() = findViewById<RecyclerView>(R.id.selectPlatformRecyclerView)

    private fun SelectPlatformActivity.confirm() = findViewById<TextView>(R.id.next_button).performClick()

    /**
     * Index of the first row whose select flag is set, or null when none is; reads the screen's
     * platformIdList rather than the row views.
     */
    private fun SelectPlatformActivity.checkedRow(): Int? =
        (0 until platformIdList.size).firstOrNull { platformIdList[it].select }

    @Test
    fun startChoosePlatformAndReachMainScreen() {
        val screen = openPlatformList()
        waitUntil("the platform list") { screen.list().adapter?.itemCount == 3 }

        // Confirming with nothing chosen must only show a toast and start nothing.
        screen.confirm()
        assertEquals("请选择一个平台", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(screen).nextStartedActivity)

        // measure(0, 0) passes unspecified sizes; the layout that follows creates view holders, so
        // the holder at position 1 can be clicked.
        screen.list().measure(0, 0)
        screen.list().layout(0, 0, 1080, 1920)
        screen.list().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        screen.confirm()

        // A click on row 1 must land as platform id 2 in all three stores.
        assertEquals(2, GlobalCache.getInstance().platformId)
        assertEquals(2, PreferenceUtils(app).platformId)
        assertEquals("2", Network.getNetworkConfig().getDefaultArgs()["webPlatformId"])
        val main = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertTrue(screen.isFinishing)

        Robolectric.buildActivity(MainActivity::class.java, main).setup()
        // These switches arrive from the server after the main screen starts, so the wait keys on
        // one of them before reading the rest.
        waitUntil("platform 2's switches") { PreferenceUtils(app).isLearnInOrder }
        val preferences = PreferenceUtils(app)
        assertTrue(preferences.isEnableVerifyFace && preferences.isEnableUserType && preferences.isEnableLoginVerifyFace)
        assertFalse(preferences.isEnableAutoPlayNext)

        // With a platform stored, the launcher goes straight to the main screen.
        assertEquals(MainActivity::class.java.name, launch().component?.className)
    }

    @Test
    fun clipboardPreselectsBeforeTheListArrives() {
        clip("{\"webPlatformId\": 3}")
        val screen = openPlatformList()
        waitUntil("the platform list") { screen.list().adapter?.itemCount == 3 }
        // Platform 3 sits in row 2, so the clipboard's choice is applied once the list arrives.
        assertEquals(2, screen.checkedRow())
        screen.confirm()
        assertEquals(3, PreferenceUtils(app).platformId)
    }

    @Test
    fun clipboardPreselectsWhenTheListIsLoaded() {
        val controller = Robolectric.buildActivity(SelectPlatformActivity::class.java, launch()).setup()
        val screen = controller.get()
        waitUntil("the platform list") { screen.list().adapter?.itemCount == 3 }
        assertNull(screen.checkedRow())

        // Text that is not JSON must leave every row unchecked.
        clip("not json")
        // The test relies on pause and resume to make the screen read the clipboard again;
        // waitUntil { true } idles the looper once, so any reaction has run before the check.
        controller.pause().resume()
        waitUntil { true }
        assertNull(screen.checkedRow())

        clip("{\"webPlatformId\": 1}")
        controller.pause().resume()
        // Platform 1 is row 0.
        waitUntil("the clipboard's platform") { screen.checkedRow() == 0 }
    }

    private fun clip(text: String) {
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("platform", text))
    }
}
