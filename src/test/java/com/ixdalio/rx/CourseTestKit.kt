package com.ixdalio.rx

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.viewpager.widget.ViewPager
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.TaoCourseInfoActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.UserManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** The course tests' start: the seeded user 1 (who bought course c1) signed in on platform 1. */
fun courseSetUp(signedIn: Boolean = true): Context {
    standInServer()
    val app: Context = RuntimeEnvironment.getApplication()
    GlobalCache.getInstance().platformId = 1
    PreferenceUtils(app).savePlatformId(1)
    val id = if (signedIn) "1" else ""
    if (signedIn) UserManager.setUser(app, UserModel.UserInfoModel().also { it.id = "1"; it.loginName = "13800000001"; it.nickName = "张三" })
    Network.networkConfig.setDefaultArgs { mapOf("user_id" to id, "userId" to id, "webPlatformId" to "1") }
    // Every video the player is handed lasts 600 s and is ready at once.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
    return app
}

/** Opens the course page as the app does, with "course_id" (and "package_id"), and waits for the course. */
fun openCourse(id: String, packageId: String? = null): ActivityController<TaoCourseInfoActivity> {
    val intent = Intent(RuntimeEnvironment.getApplication(), TaoCourseInfoActivity::class.java).putExtra("course_id", id)
    packageId?.let { intent.putExtra("package_id", it) }
    val controller = Robolectric.buildActivity(TaoCourseInfoActivity::class.java, intent).setup()
    val pager = controller.get().findViewById<ViewPager>(R.id.pager)
    waitUntil("course $id") { pager.adapter != null || controller.get().isFinishing || !isLoading(controller.get()) }
    return controller
}

private fun isLoading(activity: TaoCourseInfoActivity) =
    activity.findViewById<android.view.ViewGroup>(R.id.root).findViewWithTag<android.view.View>("com.ixdalio.loading") != null

/** Lets [seconds] of play pass: the player reports each second. */
fun play(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** A private field of a screen, read as the rule tests need it. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).let { it.isAccessible = true; it.get(this) as T }

fun Any.setField(name: String, value: Any?) = javaClass.getDeclaredField(name).let { it.isAccessible = true; it.set(this, value) }

/** Whether the course page's player is playing. */
fun TaoCourseInfoActivity.playing() = findViewById<com.ixdalio.mediakit.play.video.view.SuperVideoPlayer>(R.id.video_view)
    .field<android.media.MediaPlayer?>("player")?.isPlaying == true

/** The course page's player's MediaPlayer. */
fun TaoCourseInfoActivity.mediaPlayer(): android.media.MediaPlayer =
    findViewById<com.ixdalio.mediakit.play.video.view.SuperVideoPlayer>(R.id.video_view).field("player")

/** The chapter list's row at [position] (0 ch1, 1 s1, 2 s2, 3 ch2, 4 s3 for course c1), laid out to be tapped. */
fun TaoCourseInfoActivity.chapterRow(position: Int): android.view.View {
    val fragment = supportFragmentManager.fragments.filterIsInstance<com.ixdalio.rx.fragment.TaoCourseChapterFragment>().first()
    val list = fragment.requireView() as androidx.recyclerview.widget.RecyclerView
    list.measure(0, 0)
    list.layout(0, 0, 1080, 1920)
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

fun TaoCourseInfoActivity.text(id: Int) = findViewById<android.widget.TextView>(id).text.toString()

/** The message of the dialog shown last. */
fun dialogMessage(): String =
    (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
        .findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
