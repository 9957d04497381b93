/*
 * Exercises the Mine tab (UserFragment) inside MainActivity against the server. It covers the
 * header, count badges and entry rows for logged-out and logged-in users, and the screens each
 * entry opens. It also covers the ad and document rows after the header, favourites, platform
 * changes, expired or incomplete accounts, and answers that arrive after the tab or user is gone.
 * Each test stores a user with signIn, then open builds MainActivity and keeps its controller,
 * which current, started and the pause/resume calls all use, so open must run first. Requests take
 * their user id from the stored user on every call, so a later signIn or clearUser changes what
 * the next request sends.
 */
package com.ixdalio.rx

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.qx.R
import com.ixdalio.questionbank.activity.PaperListActivity
import com.ixdalio.rx.activity.DocumentListActivity
import com.ixdalio.rx.activity.LoginActivity
import com.ixdalio.rx.activity.MainActivity
import com.ixdalio.rx.activity.MyCourseActivity
import com.ixdalio.rx.activity.MyFavorActivity
import com.ixdalio.rx.activity.SelectPlatformActivity
import com.ixdalio.rx.activity.SettingActivity
import com.ixdalio.rx.activity.TaoCourseInfoActivity
import com.ixdalio.rx.network.course.CourseEntity
import com.ixdalio.rx.activity.WebActivity
import com.ixdalio.rx.fragment.UserFragment
import com.ixdalio.rx.message.MessageCenterActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.ad.AdModel
import com.ixdalio.rx.x5.reader.X5ReaderActivity
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MineTabTest {

    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        standInServer()
        usePlatform(1)
    }

    /** Platform [id] chosen, the requests naming the stored user as MainActivity sets them at each login. */
    private fun usePlatform(id: Int) {
        PreferenceUtils(app).savePlatformId(id)
        // The global cache's platform id is kept in step with the saved preference.
        GlobalCache.getInstance().platformId = id
        Network.networkConfig.setDefaultArgs {
            // The lambda reads the stored user at each request, so signing in or out needs no new
            // setDefaultArgs call.
            UserManager.getUserId(app).let { mapOf("user_id" to it, "userId" to it, "webPlatformId" to id.toString()) }
        }
    }

    /** Signs in as the server's user [loginName], as the sign-in screens store it (with [change]). */
    private fun signIn(loginName: String, change: (UserModel.UserInfoModel) -> Unit = {}) {
        // The query returns the server's user for loginName as JSON, parsed with the app's own
        // Gson.
        val user = Network.gson.fromJson(StandInServer.query("__setUser?loginName=$loginName"), UserModel.UserInfoModel::class.java)
        // change edits only the stored copy, so the app can hold a user the server no longer
        // matches; the expired-login test uses this.
        change(user)
        UserManager.setUser(app, user)
    }

    /**
     * Set by open; current, started and the pause/resume steps all read it.
     */
    private lateinit var controller: ActivityController<MainActivity>

    private fun open(): UserFragment {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return current()
    }

    /** The Mine tab shown now: MainActivity shows a fresh one at each login and logout. */
    private fun current() = controller.get().supportFragmentManager.fragments.filterIsInstance<UserFragment>().single()

    private fun UserFragment.text(id: Int) = requireView().findViewById<TextView>(id)
    private fun UserFragment.row(position: Int): View {
        val list = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // RecyclerView binds holders only for laid-out rows, so the list is measured and laid out
        // 4000 pixels tall to reach the rows used below.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }
    /**
     * Badges sit in the header row 0; a hidden one reads as "".
     */
    private fun UserFragment.badge(id: Int) = row(0).findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
    /**
     * nextStartedActivity takes the intent off the queue and is null when nothing started, which
     * the assertNull checks rely on.
     */
    private fun UserFragment.started() = shadowOf(controller.get()).nextStartedActivity
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun loggedOutHeaderAndEntries() {
        val mine = open()
        assertEquals("未登录", mine.text(R.id.userPhone).text.toString())
        assertEquals(View.GONE, mine.text(R.id.userNickName).visibility)
        assertEquals(R.drawable.user_default_avatar, shadowOf(mine.requireView().findViewById<ImageView>(R.id.userAvatar).drawable).createdFromResId)
        // Logged out, these four entries start nothing.
        for (entry in listOf(R.id.courseLayout, R.id.classLayout, R.id.examLayout, R.id.favoriteLayout)) {
            mine.row(0).findViewById<View>(entry).performClick()
            assertNull(mine.started())
        }
        mine.row(0).findViewById<View>(R.id.messageLayout).performClick()
        assertEquals(MessageCenterActivity::class.java.name, mine.started().component?.className)
        mine.row(0).findViewById<View>(R.id.userChangePlatformLayout).performClick()
        assertEquals(SelectPlatformActivity::class.java.name, mine.started().component?.className)
        // Changing platform clears the saved platform id to -1 even with nobody signed in.
        assertEquals(-1, PreferenceUtils(app).platformId)
    }

    @Test
    fun loggedInHeaderCountsAndEntries() {
        signIn("13900000002")
        val mine = open()
        assertEquals("139****0002", mine.text(R.id.userPhone).text.toString())
        assertEquals("李四", mine.text(R.id.userNickName).text.toString())
        // Counts arrive by request after the header shows; the course badge stays hidden.
        waitUntil("the counts") { mine.badge(R.id.messageCount) == "1" }
        assertEquals("", mine.badge(R.id.courseCount))

        // Both changes are made on the server only. The pause and resume refetch the counts,
        // giving a favourite badge of 1 and a message count of 0 in the header model at list[0].
        StandInServer.query("message/read?loginName=13900000002&messageId=m5")
        StandInServer.query("app/addFavor?user_id=3&id=c1&type=course")
        controller.pause().resume()
        waitUntil("the refreshed counts") { mine.badge(R.id.favoriteCount) == "1" }
        assertEquals(0, (mine.list[0] as UserModel).count!!.message)

        mine.row(0).findViewById<View>(R.id.courseLayout).performClick()
        assertEquals(MyCourseActivity::class.java.name, mine.started().component?.className)
        mine.row(0).findViewById<View>(R.id.favoriteLayout).performClick()
        assertEquals(MyFavorActivity::class.java.name, mine.started().component?.className)
        // Settings is reached through the toolbar menu, not a row.
        mine.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_settings, 0)
        assertEquals(SettingActivity::class.java.name, mine.started().component?.className)

        mine.row(0).findViewById<View>(R.id.classLayout).performClick()
        val classes = mine.started()
        assertEquals(WebActivity::class.java.name, classes.component?.className)
        // The class list URL appends user id 3, login name 13900000002 and platform 1 to h5Url.
        assertEquals(Network.h5Url + "#/m/classList/3/13900000002/1", classes.getStringExtra("Url"))

        mine.row(0).findViewById<View>(R.id.examLayout).performClick()
        val papers = Robolectric.buildActivity(PaperListActivity::class.java, mine.started()).setup().get()
        val list = papers.findViewById<android.widget.ListView>(R.id.paper_lv)
        waitUntil("the papers") { list.adapter.count == 2 }
        val first = list.adapter.getView(0, null, list)
        // A paper never taken shows the not-taken text and hides the review button; starting it
        // opens user 3, paper p1, platform 1 with title_bar_mode=none.
        assertEquals("未考试", first.findViewById<TextView>(R.id.paper_record_tv).text.toString())
        assertEquals(View.GONE, first.findViewById<View>(R.id.paper_button).visibility)
        first.findViewById<View>(R.id.paper_start_button).performClick()
        assertEquals(Network.h5Url + "#/m/exam/3/p1/1?title_bar_mode=none", mine.started().getStringExtra("Url"))
    }

    @Test
    fun examReviewAdAndDocumentRows() {
        // Both card photos are set, so no real-name dialog interrupts; the test further down shows
        // that missing either one brings it up.
        StandInServer.query("__setUser?loginName=13800000001&cardFrontPhotoUrl=f.png&cardBackPhotoUrl=b.png")
        signIn("13800000001")
        val mine = open()
        waitUntil("the counts") { mine.badge(R.id.courseCount) == "12" }
        // Order is class, exam, message, favourite: 1, 2, 2 and a hidden favourite badge.
        assertEquals(listOf("1", "2", "2", ""), listOf(R.id.classCount, R.id.examCount, R.id.messageCount, R.id.favoriteCount).map { mine.badge(it) })

        mine.row(0).findViewById<View>(R.id.examLayout).performClick()
        val papers = Robolectric.buildActivity(PaperListActivity::class.java, mine.started()).setup().get()
        val list = papers.findViewById<android.widget.ListView>(R.id.paper_lv)
        waitUntil("the papers") { list.adapter.count == 2 }
        val first = list.adapter.getView(0, null, list)
        // A paper taken before shows its best score out of 100 and a review button whose URL
        // carries user id 1, paper p1 and platform 1.
        assertEquals("最高分 85 / 100", first.findViewById<TextView>(R.id.paper_record_tv).text.toString())
        first.findViewById<View>(R.id.paper_button).performClick()
        assertEquals(Network.h5Url + "#/m/exam/review/1/p1/1?title_bar_mode=none", mine.started().getStringExtra("Url"))

        // The host's rows after the header: the ad, then one row per document column.
        waitUntil("the ad and document rows") { mine.list.size == 4 }
        // The ad row follows the header at position 1.
        assertTrue(mine.list[1] is AdModel)
        mine.row(1).findViewById<View>(R.id.ad).performClick()
        assertEquals(Network.h5Url + "#/m/ad/a1", mine.started().getStringExtra("Url"))
        assertEquals(listOf("法规文件", "学习指南"), (2..3).map { mine.row(it).findViewById<TextView>(R.id.name).text.toString() })
        // A document row opens DocumentListActivity, and its first item opens the reader, whose
        // text must begin with the expected opening.
        mine.row(2).performClick()
        val documents = Robolectric.buildActivity(DocumentListActivity::class.java, mine.started()).setup().get()
        val rows = documents.findViewById<android.widget.ListView>(R.id.document_lv)
        waitUntil("the documents") { rows.adapter.count == 3 }
        shadowOf(rows).performItemClick(0)
        val reader = Robolectric.buildActivity(X5ReaderActivity::class.java, shadowOf(documents).nextStartedActivity).setup().get()
        waitUntil("the document") { shown(reader.findViewById(com.ixdalio.rx.x5.R.id.reader)).startsWith("第一条") }

        // Rows appended by hand: a blank AdModel starts nothing when clicked, and a Label row
        // shows its text once the adapter redraws.
        mine.list.add(AdModel())
        mine.list.add(UserFragment.Label(null, 14, "说明", 0))
        mine.adapter!!.notifyDataSetChanged()
        mine.row(4).findViewById<View>(R.id.ad).performClick()
        assertNull(mine.started())
        assertEquals("说明", mine.row(5).findViewById<TextView>(R.id.tv).text.toString())
    }

    @Test
    fun favouritesFollowAFavourAndAnUnfavour() {
        signIn("13900000002")
        // Two courses are favoured on the server before the screen opens.
        StandInServer.query("app/addFavor?user_id=3&id=c1&type=course")
        StandInServer.query("app/addFavor?user_id=3&id=c2&type=course")
        val controller = Robolectric.buildActivity(MyFavorActivity::class.java).setup()
        val favours = controller.get()
        val rows = favours.findViewById<android.widget.ListView>(R.id.favor_lv)
        waitUntil("the favours") { rows.adapter.count == 2 }
        // Position 1 is c2, and the course screen gets its id and title as extras.
        shadowOf(rows).performItemClick(1)
        val course = shadowOf(favours).nextStartedActivity
        assertEquals(TaoCourseInfoActivity::class.java.name, course.component?.className)
        assertEquals("c2" to "消防常识", course.getStringExtra("course_id") to course.getStringExtra("title"))

        StandInServer.query("app/removeFavor?user_id=3&id=c1&type=course")
        // The removal happens on the server; the resume refetches, leaving only c2.
        controller.pause().resume()
        waitUntil("the other favour only") { rows.adapter.count == 1 && (rows.adapter.getItem(0) as CourseEntity).id == "c2" }
        signIn("13800000001")
        // After switching to a user with no favourites, a resume empties the list and shows the
        // empty view rather than keeping the previous rows.
        controller.pause().resume()
        waitUntil("an empty list") { favours.findViewById<View>(R.id.favor_empty_tv).visibility == View.VISIBLE }
        assertEquals(0, rows.adapter.count)
    }

    @Test
    fun changePlatformAsksFirstWhenLoggedIn() {
        signIn("13900000002")
        val mine = open()
        mine.row(0).findViewById<View>(R.id.userChangePlatformLayout).performClick()
        // Logged in, the click only raises a confirm dialog.
        assertNull(mine.started())
        // Confirming logs out, clears the platform id to -1 and marks the next login as the first.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SelectPlatformActivity::class.java.name, mine.started().component?.className)
        assertFalse(UserManager.isLogin(app))
        assertEquals(-1, PreferenceUtils(app).platformId)
        assertTrue(PreferenceUtils(app).isFirstLogin)
    }

    @Test
    fun expiredLoginLogsOutWithItsMessage() {
        // The stored loginName "gone" no longer matches the server's user, so the tab's first
        // request ends in a logout with the expiry toast.
        signIn("13900000002") { it.loginName = "gone" }
        open()
        waitUntil("the logout") { !UserManager.isLogin(app) }
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idle()
        // current() is read again because a fresh tab is shown after the logout.
        assertEquals("未登录", current().text(R.id.userPhone).text.toString())
    }

    @Test
    fun mustUploadIdCardGetsTheRealNameDialog() {
        // Only the front photo is set.
        StandInServer.query("__setUser?loginName=13800000001&cardFrontPhotoUrl=f.png")
        signIn("13800000001")
        open()
        waitUntil("the real-name dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Confirming logs out and starts LoginActivity from the application context, hence the
        // application's shadow.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(UserManager.isLogin(app))
        assertEquals(LoginActivity::class.java.name, shadowOf(app as android.app.Application).nextStartedActivity.component?.className)

        // No front photo at all asks the same.
        StandInServer.query("__setUser?loginName=13800000001&cardFrontPhotoUrl=null&cardBackPhotoUrl=b.png")
        signIn("13800000001")
        // The LOGIN_ACTION broadcast makes the open tab check the user again without a new
        // MainActivity.
        app.sendBroadcast(Intent("LOGIN_ACTION"))
        waitUntil("the real-name dialog again") { ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    @Test
    fun aMineTabReplacedOrSignedOutBeforeItsAnswerIgnoresIt() {
        signIn("13900000002")
        val mine = open()
        waitUntil("the counts") { mine.badge(R.id.messageCount) == "1" }
        // A resume asks for the user again; the tab goes before the answer comes.
        controller.pause().resume()
        // commitNow removes the tab at once, before the request started by the resume answers.
        controller.get().supportFragmentManager.beginTransaction().remove(mine).commitNow()
        // No running OkHttp calls means the answer has come back.
        waitUntil("the answer") { Network.client.dispatcher.runningCallsCount() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(mine.isAdded)
        // The removed tab left the stored user unchanged.
        assertEquals("13900000002", UserManager.getLoginName(app))

        // A tab still shown stores no answer that comes after a logout.
        open()
        // Waiting here keeps the first answers from being taken for the one after the logout.
        waitUntil("the first answers") { Network.client.dispatcher.runningCallsCount() == 0 }
        controller.pause().resume()
        UserManager.clearUser(app)
        waitUntil("the answer") { Network.client.dispatcher.runningCallsCount() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
        // The answer that comes after clearUser is not stored, so the login name stays empty.
        assertEquals("", UserManager.getLoginName(app))
    }

    @Test
    fun idCardDialogComesBeforeCertification() {
        // Platform 2 with user types enabled puts a dialog in front of the class entry.
        usePlatform(2)
        PreferenceUtils(app).isEnableUserType = true
        signIn("13800000001")
        val mine = open()
        mine.row(0).findViewById<View>(R.id.classLayout).performClick()
        // 13800000001 is asked to upload an ID card, while 13900000002 gets the
        // regulatory-requirements message; neither click starts a screen.
        assertEquals(app.getString(R.string.upload_id_card_tips), latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        signIn("13900000002")
        mine.row(0).findViewById<View>(R.id.classLayout).performClick()
        assertEquals(app.getString(R.string.in_accordance_with_regulatory_requirements), latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertNull(mine.started())
    }

    @Test
    fun onlyMobilesLongerThanTenDigitsAreMasked() {
        StandInServer.query("__setUser?loginName=13900000002&mobile=1390000000")
        signIn("13900000002")
        // A 10-digit mobile is shown as it is, while 11 digits, as in 13900000002, become
        // 139****0002.
        assertEquals("1390000000", open().text(R.id.userPhone).text.toString())
    }
}
