/*
 * Drives MainActivity under Robolectric through a sign-in started from the login popup, then
 * through account switches and a logout. It checks the masked phone on the Mine tab
 * (UserFragment), whether the popup is attached and the user_id the requests carry. openMain fixes
 * the request arguments once, so a changed user_id can only come from the app resetting them after
 * a switch. Helpers read the fragment manager afresh each time because a new Mine tab can take the
 * old one's place. The main looper is idled after each step so posted fragment work has run before
 * the checks.
 */
package com.ixdalio.rx

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.LoginActivity
import com.ixdalio.rx.activity.MainActivity
import com.ixdalio.rx.activity.SwitchAccountActivity
import com.ixdalio.rx.activity.VerificationCodeLoginActivity
import com.ixdalio.rx.activity.VerifyActivity
import com.ixdalio.rx.fragment.UserFragment
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.view.LoginPopMenuNew
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Signing in from the main screen's popup, and the requests and the Mine tab following each login and logout. */
@RunWith(RobolectricTestRunner::class)
class LoginStateTest {

    @Before
    fun setUp() = standInServer()

    /** The main screen of platform 1, with the request arguments fixed to [userId] as a start leaves them. */
    private fun openMain(userId: String = "") = run {
        usePlatform(1)
        Network.networkConfig.setDefaultArgs { mapOf("user_id" to userId, "userId" to userId, "webPlatformId" to "1") }
        Robolectric.buildActivity(MainActivity::class.java).setup().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * single() fails the test if the main screen holds no Mine tab or more than one.
     */
    private fun MainActivity.mine() = supportFragmentManager.fragments.filterIsInstance<UserFragment>().single()

    /**
     * Null once the popup is no longer attached, which the logged-in check below relies on.
     */
    private fun MainActivity.popup() = supportFragmentManager.fragments.filterIsInstance<LoginPopMenuNew>().singleOrNull()

    private fun MainActivity.phone() = mine().requireView().findViewById<TextView>(R.id.userPhone).text.toString()

    @Test
    fun signInFromThePopupShowsTheUserAndAProfileChangeIsAccepted() {
        val controller = openMain()
        val main = controller.get()
        main.popup()!!.requireView().findViewById<View>(R.id.need_login).performClick()
        // LoginActivity is built from the intent that main.next() yields after the popup's click.
        val login = Robolectric.buildActivity(LoginActivity::class.java, main.next()).setup().get()
        login.findViewById<View>(R.id.loginByCode).performClick()
        assertClass(VerificationCodeLoginActivity::class.java, login.next())
        login.findViewById<View>(R.id.loginForgetPassword).performClick()
        assertClass(VerifyActivity::class.java, login.next())

        login.findViewById<EditText>(R.id.loginNameEdit).setText("13900000002")
        login.findViewById<EditText>(R.id.loginPasswordEdit).setText("wrong")
        login.findViewById<View>(R.id.loginButton).performClick()
        // A wrong password keeps the login screen open and shows the error as a toast.
        waitToast("用户名或密码错误")
        login.findViewById<EditText>(R.id.loginPasswordEdit).setText("12345678")
        login.findViewById<View>(R.id.loginButton).performClick()
        // 13900000002 is shown as 139****0002: the first three and last four digits are kept.
        waitUntil("the sign-in") { main.phone() == "139****0002" }
        // A pause and resume makes the main screen look at the login again, and with a user stored
        // the popup is not re-added.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(main.popup())

        var answer: UserModel.UserInfoModel? = null
        // The failure and error callbacks throw, so only a success sets answer and ends the wait
        // below.
        ApiUser.updateSex("13900000002", "M", object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
            override fun onSuccess(model: UserModel.UserInfoModel?) { answer = model }
            override fun onFailure(status: Int, message: String) = throw AssertionError(message)
            override fun onError(message: String) = throw AssertionError(message)
        })
        waitUntil("the sex change") { answer != null }
        // The server's record for user "3" now holds sex "M", so the request went through rather
        // than only changing local state.
        assertEquals("M", serverUser("3")["sex"].asString)
    }

    @Test
    fun requestsAndTheMineTabFollowASwitchAndALogout() {
        signIn("13800000001")
        val controller = openMain("1")
        val main = controller.get()
        val before = main.mine()
        // Each call opens a new switch-account screen and lays its list out at 1080 by 1920, since
        // RecyclerView creates view holders only for laid-out rows.
        fun switchRow(position: Int) = Robolectric.buildActivity(SwitchAccountActivity::class.java).setup().get()
            .findViewById<RecyclerView>(R.id.listview).apply { measure(0, 0); layout(0, 0, 1080, 1920) }
            .findViewHolderForAdapterPosition(position)!!.itemView.performClick()

        switchRow(1)
        waitUntil("the switch") { Network.networkConfig.getDefaultArgs()["user_id"] == "2" }
        shadowOf(Looper.getMainLooper()).idle()
        // A new UserFragment takes the old one's place after the switch.
        assertNotSame(before, main.mine())
        assertEquals("138****0001", main.phone())

        switchRow(2)
        shadowOf(Looper.getMainLooper()).idle()
        // After the row-2 click the requests carry an empty user_id and the tab shows the
        // logged-out text.
        assertEquals("", Network.networkConfig.getDefaultArgs()["user_id"])
        assertEquals("未登录", main.phone())
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // Once logged out, a resume attaches the login popup again.
        assertTrue(main.popup()!!.isAdded)
    }
}
