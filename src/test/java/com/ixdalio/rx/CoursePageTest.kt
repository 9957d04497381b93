/*
 * Checks TaoCourseInfoActivity under Robolectric. The tests cover which tabs each course gets and
 * which page opens first, buying through PaymentActivity, joining a free course, toggling the
 * favourite, posting comments, and the expired-course path. courseSetUp() runs before each test
 * and returns the context kept in app. openCourse(id) gives a controller whose get() is the page
 * for that course. Loads are awaited with waitUntil, and an order is marked paid through
 * StandInServer.
 */
package com.ixdalio.rx

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import androidx.viewpager.widget.ViewPager
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.CourseCategoryActivity
import com.ixdalio.rx.activity.TaoCourseInfoActivity
import com.ixdalio.rx.payment.Payment
import com.ixdalio.rx.payment.PaymentActivity
import com.ixdalio.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

/** The course page. */
@RunWith(RobolectricTestRunner::class)
class CoursePageTest {

    /**
     * Set in setUp from courseSetUp() before each test.
     */
    private lateinit var app: Context

    @Before
    fun setUp() {
        app = courseSetUp()
    }

    /**
     * Collects each tab's title in order, so a test can compare the whole tab row at once.
     */
    private fun TaoCourseInfoActivity.tabs() = findViewById<TabLayout>(R.id.tab_layout).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } }
    private fun TaoCourseInfoActivity.page() = findViewById<ViewPager>(R.id.pager).currentItem
    private fun TaoCourseInfoActivity.buy() = findViewById<Button>(R.id.buy_button)

    @Test
    fun tabsByTypeBuyingFavourAndComments() {
        // c1 and c3 each get two tabs with different second titles, and c1 opens on page 1. c4
        // keeps only the first tab and hides the tab bar.
        assertEquals(listOf("简介", "目录"), openCourse("c1").get().let { assertEquals(1, it.page()); it.tabs() })
        assertEquals(listOf("简介", "课程"), openCourse("c3").get().tabs())
        val description = openCourse("c4").get()
        assertEquals(View.GONE, description.findViewById<View>(R.id.tab_layout).visibility)
        assertEquals(listOf("简介"), description.tabs())

        // A course sold by order goes to payment, which stays unpaid until the test pays.
        val paid = openCourse("c3").get()
        // The unbought c3 opens on page 0 with the buy button shown. Buying starts PaymentActivity
        // for a result under Payment.REQUEST_PAY.
        assertEquals(0, paid.page())
        assertEquals(View.VISIBLE, paid.buy().visibility)
        paid.buy().performClick()
        waitUntil("the pay screen") { shadowOf(paid).peekNextStartedActivityForResult() != null }
        val order = shadowOf(paid).nextStartedActivityForResult
        assertEquals(Payment.REQUEST_PAY, order.requestCode)
        val pay = Robolectric.buildActivity(PaymentActivity::class.java, order.intent).setup().get()
        pay.findViewById<TextView>(R.id.next_button).performClick()
        // Before the order is marked paid, the next button only answers with the unpaid toast and
        // keeps the payment screen open. After the __pay call for that order id, the same click
        // finishes it with Payment.PAID.
        waitUntil("the unpaid answer") { ShadowToast.getTextOfLatestToast() == "订单未支付" }
        assertFalse(pay.isFinishing)
        StandInServer.call("__pay?orderId=" + order.intent.getStringExtra(PaymentActivity.ORDER_ID))
        pay.findViewById<TextView>(R.id.next_button).performClick()
        waitUntil("the paid answer") { pay.isFinishing }
        assertEquals(Payment.PAID, shadowOf(pay).resultCode)
        // The result is handed back by hand. The course page must then reload as bought and hide
        // its buy button.
        shadowOf(paid).receiveResult(order.intent, Payment.PAID, null)
        waitUntil("the bought package") { paid.buy().visibility == View.GONE }

        // A free course is joined at once and reloads as bought.
        val free = openCourse("c2").get()
        // The free c2 needs no payment. The button disappears, the page moves to page 1, and the
        // join toast is the latest one.
        free.buy().performClick()
        waitUntil("the enrolment") { free.buy().visibility == View.GONE && free.page() == 1 }
        assertEquals("加入学习成功", ShadowToast.getTextOfLatestToast())

        // Favour toggles.
        val course = openCourse("c1").get()
        // The same menu item is selected twice: the first adds the favourite and the second
        // removes it, each confirmed by its own toast.
        course.onOptionsItemSelected(RoboMenuItem(R.id.favar))
        waitUntil("the favour") { ShadowToast.getTextOfLatestToast() == "收藏成功" }
        course.onOptionsItemSelected(RoboMenuItem(R.id.favar))
        waitUntil("the favour removed") { ShadowToast.getTextOfLatestToast() == "取消收藏" }

        // Comments: an empty one is refused, a good one posts and shows.
        course.findViewById<View>(R.id.comment_tool_layout).performClick()
        val box = course.findViewById<EditText>(R.id.comment_text)
        // Sending with an empty box sets an error on the EditText and posts nothing. After a real
        // text, the comment list gains one row, prefixed with the commenter's name and a colon.
        course.findViewById<View>(R.id.comment_btn).performClick()
        assertEquals("评论内容不能为空", box.error.toString())
        box.setText("讲得清楚")
        course.findViewById<View>(R.id.comment_btn).performClick()
        val comments = course.findViewById<LinearLayout>(R.id.course_desc_comments)
        waitUntil("the comment") { comments.childCount == 1 }
        assertEquals("张三: 讲得清楚", (comments.getChildAt(0) as TextView).text.toString())
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun expiredCourseLeadsToCategories() {
        // c5 is expired, so the expiry bar shows and the bottom bar is gone. Tapping the bar opens
        // CourseCategoryActivity and finishes the course page.
        val course = openCourse("c5").get()
        val expired = course.findViewById<View>(R.id.expiried_ll)
        assertEquals(View.VISIBLE, expired.visibility)
        assertEquals(View.GONE, course.findViewById<View>(R.id.bootom_layout).visibility)
        expired.performClick()
        assertEquals(CourseCategoryActivity::class.java.name, shadowOf(course).nextStartedActivity.component?.className)
        assertTrue(course.isFinishing)
    }
}
