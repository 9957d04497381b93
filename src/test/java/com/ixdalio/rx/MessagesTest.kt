/*
 * Exercises the message screens against the server. MessageCenterActivity lists categories with
 * previews and unread badges, and a category opens MessageListActivity for a result. Reading a
 * message there recolours its title and sets RESULT_OK, and handing that result back makes the
 * center reload its counts. Another test covers the center's empty view and pull-to-refresh.
 * MessageDetailActivity is checked both loading by id and showing only the extras it is handed.
 */
package com.ixdalio.rx

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixdalio.qx.R
import com.ixdalio.rx.message.MessageCenterActivity
import com.ixdalio.rx.message.MessageDetailActivity
import com.ixdalio.rx.message.MessageListActivity
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagesTest {

    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = standInServer()

    /**
     * Stores a user with id "1" for every name, so the differing results in these tests come from
     * loginName alone.
     */
    private fun signIn(loginName: String) =
        UserManager.setUser(app, UserModel.UserInfoModel().also { it.id = "1"; it.loginName = loginName })

    /**
     * Inflates a fresh row straight from the adapter, which works whether or not the ListView has
     * laid out children.
     */
    private fun ListView.row(position: Int): View = adapter.getView(position, null, this)

    private fun View.text(id: Int) = findViewById<TextView>(id)
    /**
     * Hidden badges read as "", so a zero count and an absent one compare alike.
     */
    private fun View.badge() = text(R.id.message_item_new_count_tv).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    @Test
    fun categoriesListsReadMarksAndDetail() {
        signIn("13800000001")
        val center = Robolectric.buildActivity(MessageCenterActivity::class.java).setup().get()
        val categories = center.findViewById<ListView>(R.id.message_lv)
        waitUntil("the categories") { categories.adapter.count == 3 }
        assertEquals(listOf("系统通知", "课程动态", "考试提醒"), (0..2).map { categories.row(it).text(R.id.message_item_title_tv).text.toString() })
        assertEquals("平台维护通知", categories.row(0).text(R.id.message_item_content_tv).text.toString())
        // Two categories have one unread message each; the third shows no badge.
        assertEquals(listOf("1", "1", ""), (0..2).map { categories.row(it).badge() })

        shadowOf(categories).performItemClick(0)
        // The center starts the list for a result, which is what lets receiveResult below reach
        // it.
        val opened = shadowOf(center).nextStartedActivityForResult
        // The title extra is the list's own heading, not the row's title text.
        assertEquals("系统消息", opened.intent.getStringExtra(MessageListActivity.KEY_TITLE))
        val list = Robolectric.buildActivity(MessageListActivity::class.java, opened.intent).setup().get()
        assertEquals("系统消息", list.commonTitleTv!!.text.toString())
        val messages = list.findViewById<ListView>(R.id.message_list_lv)
        waitUntil("the messages") { messages.adapter?.count == 2 }
        fun titleColor(i: Int) = messages.row(i).text(R.id.message_list_item_title_tv).currentTextColor
        // Unread titles are black; the read colour is taken from row 1 rather than written down.
        assertEquals(Color.BLACK, titleColor(0))
        val readColor = titleColor(1)

        // Clicking row 0 both opens the detail with id m1 and marks the message read, after which
        // its title takes the read colour.
        shadowOf(messages).performItemClick(0)
        val detailIntent = shadowOf(list).nextStartedActivity
        assertEquals("m1", detailIntent.getStringExtra(MessageDetailActivity.KEY_ID))
        waitUntil("the message read") { titleColor(0) == readColor }
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)

        // This detail gets only the id, so its title and content must come from a request.
        val detail = Robolectric.buildActivity(MessageDetailActivity::class.java, detailIntent).setup().get()
        waitUntil("the detail") { detail.findViewById<TextView>(R.id.message_detail_title_tv).text.toString() == "平台维护通知" }
        assertEquals("本周六 22:00 至 24:00 平台维护，届时暂停学习。", detail.findViewById<TextView>(R.id.message_detail_content_tv).text.toString())

        // Passing RESULT_OK back makes the center reload, clearing category 0's badge while
        // category 1 keeps its one unread.
        shadowOf(center).receiveResult(opened.intent, Activity.RESULT_OK, null)
        waitUntil("the counts updated") { categories.row(0).badge() == "" }
        assertEquals("1", categories.row(1).badge())
    }

    @Test
    fun emptyViewThenPullToRefresh() {
        // "nobody" has no messages, so the empty layout shows and the list is hidden.
        signIn("nobody")
        val center = Robolectric.buildActivity(MessageCenterActivity::class.java).setup().get()
        val empty = center.findViewById<View>(R.id.no_data_layout)
        waitUntil("the empty view") { empty.visibility == View.VISIBLE }
        assertEquals(View.GONE, center.findViewById<View>(R.id.message_lv).visibility)

        // The stored user changes while the same screen stays open, so the refresh below must ask
        // for the current user.
        signIn("13900000002")
        val swipe = center.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        // SwipeRefreshLayout keeps its listener in the private mListener field; reading it by
        // reflection and calling onRefresh acts as a pull gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil("the refreshed list") { empty.visibility == View.GONE }
        assertEquals(1, center.findViewById<ListView>(R.id.message_lv).adapter.count)
        // Marking m5 read on the server alone clears the badge on the next refresh, so badges
        // follow the server, not local state.
        StandInServer.query("message/read?loginName=13900000002&messageId=m5")
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil("the read mark") { center.findViewById<ListView>(R.id.message_lv).row(0).badge() == "" }
    }

    @Test
    fun detailShowsTheExtrasItWasGiven() {
        val intent = Intent(app, MessageDetailActivity::class.java)
            .putExtra(MessageDetailActivity.KEY_TITLE, "标题").putExtra(MessageDetailActivity.KEY_CONTENT, "内容")
            .putExtra(MessageDetailActivity.KEY_TIME, "2026-01-02 03:04:05")
        val detail = Robolectric.buildActivity(MessageDetailActivity::class.java, intent).setup().get()
        assertEquals("标题", detail.findViewById<TextView>(R.id.message_detail_title_tv).text.toString())
        // The time is shown without its seconds.
        assertEquals("2026-01-02 03:04", detail.findViewById<TextView>(R.id.message_detail_time_tv).text.toString())
        assertEquals("内容", detail.findViewById<TextView>(R.id.message_detail_content_tv).text.toString())
    }
}
