/*
 * Builds whichever activity the launcher starts, from the launcher's own intent, so it works for
 * any first screen rather than one named class. When that screen has the platform list, it waits
 * for at least one row. It then lays out the window at 1080 by 1920, walks the view tree for
 * visible text and draws the decor view into a bitmap, which needs the native graphics mode set on
 * the class.
 */
package com.ixdalio.rx

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.WelcomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * README's start command: the host's part and no more. Starts the stand-in server, launches the
 * launcher, opens the screen it starts, prints what that screen shows and writes a screenshot to
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {

    @Test
    fun start() {
        standInServer()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val next = shadowOf(welcome).nextStartedActivity
        // asSubclass fails early if the started component is not an Activity.
        val screenClass = Class.forName(next.component!!.className).asSubclass(android.app.Activity::class.java)
        val screen = Robolectric.buildActivity(screenClass, next).setup().get()
        // Nullable lookup: a first screen without this list skips the wait.
        val list = screen.findViewById<RecyclerView?>(R.id.selectPlatformRecyclerView)
        if (list != null) waitUntil("the platform list") { (list.adapter?.itemCount ?: 0) > 0 }
        val root = screen.window.decorView
        root.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        )
        root.layout(0, 0, 1080, 1920)
        println("First screen: ${screenClass.simpleName}")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and FileOutputStream does not create a
        // missing target folder.
        val file = File("target/start-screen.png")
        // Quality 100 has no effect for PNG, which is lossless.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    /**
     * Depth-first in child order; a TextView inside a hidden parent is still printed, since only
     * the view's own visibility is checked.
     */
    private fun printTexts(view: View) {
        if (view is TextView && view.visibility == View.VISIBLE && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
