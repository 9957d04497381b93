/*
 * Walks the account screens under Robolectric, with standInServer() called before each test.
 * usePlatform picks platform 1 or 2 and the flags that steer branches such as the face check and
 * the register entry in the popup. Input goes through type(). Valid codes are never hard-coded:
 * they are read back with imageAnswer and smsCode after the screen requested them. Outcomes are
 * checked through field errors, toasts, focus, clickability, started intents, broadcasts and the
 * user stored by UserManager.
 */
package com.ixdalio.rx

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.LoginActivity
import com.ixdalio.rx.activity.ProcotolActivity
import com.ixdalio.rx.activity.RealNameAuthActivity
import com.ixdalio.rx.activity.RegisterActivity
import com.ixdalio.rx.activity.ResetPassActivity
import com.ixdalio.rx.activity.SwitchAccountActivity
import com.ixdalio.rx.activity.UserTitleActivity
import com.ixdalio.rx.activity.VerificationCodeLoginActivity
import com.ixdalio.rx.activity.VerifyActivity
import com.ixdalio.rx.face.FaceAuthorizeActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.LoginPopMenuNew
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

/** Register, SMS login, forgotten password, switch account, login popup. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Before
    fun setUp() = standInServer()

    /**
     * The caller names the view type. The cast happens where the result is used, so a wrong type
     * fails at that call.
     */
    private fun <T : View> android.app.Activity.v(id: Int): T = findViewById(id)

    private fun android.app.Activity.type(id: Int, text: String) = v<EditText>(id).setText(text)

    /**
     * Gives null when the field has no error set.
     */
    private fun RegisterActivity.errorOf(id: Int) = v<EditText>(id).error?.toString()

    @Test
    fun registerAsksPictureThenSmsCodeAndSignsUp() {
        usePlatform(2, face = true)
        val screen = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // A partial number keeps the picture-code row hidden. The full eleven-digit number shows
        // it and starts loading the picture, which must be there before the first click.
        screen.type(R.id.phone_num, "1370000")
        assertEquals(View.GONE, screen.v<View>(R.id.image_code_layout).visibility)
        screen.type(R.id.phone_num, "13700000005")
        assertEquals(View.VISIBLE, screen.v<View>(R.id.image_code_layout).visibility)
        waitUntil("the picture code") { screen.v<ImageView>(R.id.image).drawable != null }

        val getCode = screen.v<Button>(R.id.get_sns_code)
        // With the picture code empty, the click only sets the identityCode error. With the wrong
        // answer 99, the button stays unclickable until the server refuses it and then becomes
        // clickable again.
        getCode.performClick()
        assertEquals(screen.getString(R.string.identityCode), screen.errorOf(R.id.image_code))
        screen.type(R.id.image_code, "99")
        getCode.performClick()
        assertFalse(getCode.isClickable)
        waitToast("图形验证码错误")
        assertTrue(getCode.isClickable)
        // The correct answer is read for the register type and this mobile. After the SMS is sent,
        // the button stays unclickable.
        screen.type(R.id.image_code, imageAnswer("register", "13700000005"))
        getCode.performClick()
        waitToast("获取验证成功")
        assertFalse(getCode.isClickable)

        screen.v<TextView>(R.id.procotol_text1).performClick()
        screen.next().let { assertClass(ProcotolActivity::class.java, it); assertEquals(9991, it.getIntExtra("ProtocolType", 0)) }

        screen.type(R.id.password, "secret1")
        screen.type(R.id.sns_code, smsCode("13700000005"))
        screen.type(R.id.nick_name, "新学员")
        screen.v<Button>(R.id.register).performClick()
        // Peeking leaves the intent queued, so next() can still take it for the class check.
        waitUntil("real-name authentication") { shadowOf(screen).peekNextStartedActivity() != null }
        assertClass(RealNameAuthActivity::class.java, screen.next())
        // The new user's id is taken from the default arguments, which read UserManager. So this
        // shows that registration stored the user, and the server's record for that id must have
        // the phone number as its login name.
        val id = Network.networkConfig.getDefaultArgs()["user_id"]!!
        assertEquals("13700000005", serverUser(id)["loginName"].asString)
        assertEquals(id, Network.networkConfig.getDefaultArgs()["userId"])
    }

    /** The registration rule: the fields are checked in order, each with its own error. */
    @Test
    fun registerChecksEachFieldInOrder() {
        // Platform 1 with the face check off. Each check() clicks register and expects one message
        // on one field, and that field must also hold focus. So each step fixes only the field
        // that was just rejected, and the order of the calls is the order the screen checks the
        // fields.
        usePlatform(1, face = false)
        val screen = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val register = screen.v<Button>(R.id.register)
        fun check(field: Int, message: Int) {
            register.performClick()
            assertEquals(screen.getString(message), screen.errorOf(field))
            assertTrue(screen.v<EditText>(field).hasFocus())
        }
        check(R.id.phone_num, R.string.forgot_username_null_tip)
        screen.type(R.id.phone_num, "12345")
        check(R.id.phone_num, R.string.user_change_right_mobile)
        screen.type(R.id.phone_num, "13700000006")
        // The picture-code error is compared to a literal here. The picture is only requested once
        // the number is valid, so the test waits until its answer exists.
        register.performClick()
        assertEquals("输入右侧计算结果", screen.errorOf(R.id.image_code))
        waitUntil("the picture code") { imageAnswer("register", "13700000006").isNotEmpty() }
        screen.type(R.id.image_code, imageAnswer("register", "13700000006"))
        // Password rules: empty is refused, five characters are too short, and six are accepted.
        check(R.id.password, R.string.forgot_password_null_tip)
        screen.type(R.id.password, "12345")
        check(R.id.password, R.string.forgot_password_too_short)
        screen.type(R.id.password, "123456")
        check(R.id.sns_code, R.string.forgot_sns_code_null_tip)
        // Any six digits pass the local check. This wrong code is only rejected by the server once
        // the request goes out.
        screen.type(R.id.sns_code, "000000")
        check(R.id.nick_name, R.string.forgot_nick_name_null_tip)
        // Nick name rules: a space or an exclamation mark is illegal, the 12-character name is too
        // long, and the 4-character one passes.
        screen.type(R.id.nick_name, "学员 1!")
        check(R.id.nick_name, R.string.forgot_username_ilegel_tip)
        screen.type(R.id.nick_name, "学员_123456789")
        check(R.id.nick_name, R.string.login_nickname_less_than_10)
        screen.type(R.id.nick_name, "学员_1")
        // With every field valid, an unchecked agreement box stops registration with a toast
        // before any request. With it checked, the server rejects the unused code 000000.
        screen.v<CheckBox>(R.id.checkbox).isChecked = false
        register.performClick()
        assertEquals("请阅读注册协议", toast())
        screen.v<CheckBox>(R.id.checkbox).isChecked = true
        register.performClick()
        waitToast("短信验证码错误")

        // Only a code that was really requested is accepted. Success ends with the
        // register_success toast and a finishing screen.
        screen.v<Button>(R.id.get_sns_code).performClick()
        waitToast("获取验证成功")
        screen.type(R.id.sns_code, smsCode("13700000006"))
        register.performClick()
        waitToast(screen.getString(R.string.register_success))
        assertTrue(screen.isFinishing)
    }

    /**
     * The steps are: wait for the picture; try to log in empty to get the calculation prompt; wait
     * for the progress bar to go INVISIBLE, which marks the new picture as loaded; send the SMS
     * with the right answer; try again without an SMS code; then log in with the code from
     * smsCode.
     */
    private fun VerificationCodeLoginActivity.loginWith(mobile: String) {
        type(R.id.vcPhoneNumber, mobile)
        waitUntil("the picture code") { v<View>(R.id.vcPictureCodeRefreshButton).visibility == View.VISIBLE }
        assertTrue(v<ImageView>(R.id.vcPictureCodeImageView).drawable != null)
        v<Button>(R.id.vcLoginButton).performClick()
        assertEquals(getString(R.string.type_in_calculation_results_on_the_right), toast())
        waitUntil("the new picture code") { v<View>(R.id.vcPictureCodeProgressBar).visibility == View.INVISIBLE }
        type(R.id.vcPictureCode, imageAnswer("login", mobile))
        v<Button>(R.id.vcGetVerificationCodeButton).performClick()
        waitToast("获取验证成功")
        v<Button>(R.id.vcLoginButton).performClick()
        assertEquals(getString(R.string.type_in_verification_code), toast())
        type(R.id.vcVerificationCode, smsCode(mobile))
        v<Button>(R.id.vcLoginButton).performClick()
    }

    @Test
    fun smsLoginGoesToRealNameAuthOrFaceCheck() {
        // With face checks on, 13900000002 leads to RealNameAuthActivity started for a result, and
        // 13800000001 leads to FaceAuthorizeActivity.
        usePlatform(2, face = true, loginFace = true)
        val first = Robolectric.buildActivity(VerificationCodeLoginActivity::class.java).setup().get()
        first.loginWith("13900000002")
        waitUntil("real-name authentication") { shadowOf(first).peekNextStartedActivityForResult() != null }
        val auth = first.nextForResult()
        assertClass(RealNameAuthActivity::class.java, auth.intent)
        assertFalse(auth.intent.getBooleanExtra("uploadIdCard", true))
        // No user is stored until the authentication screen answers. Once result code 17 is handed
        // back, user 3 is stored with isGatherFace 1, the screen finishes and LOGIN_ACTION is
        // broadcast.
        assertFalse(UserManager.isLogin(app))
        shadowOf(first).receiveResult(auth.intent, 17, null)
        assertEquals("3", UserManager.getUserId(app))
        assertEquals(1, UserManager.getUser(app).isGatherFace)
        assertTrue(first.isFinishing && "LOGIN_ACTION" in broadcasts())

        // Clears the stored user and the start queue, so the second login is judged only on its
        // own intents.
        UserManager.clearUser(app)
        first.drainStarted()
        val second = Robolectric.buildActivity(VerificationCodeLoginActivity::class.java).setup().get()
        second.loginWith("13800000001")
        waitUntil("the face check") { shadowOf(second).peekNextStartedActivity() != null }
        assertClass(FaceAuthorizeActivity::class.java, second.next())
        // Calls the static faceListener with true, as a passed face check would. User 1 is then
        // stored and the screen finishes.
        FaceAuthorizeActivity.faceListener(true)
        assertEquals("1", UserManager.getUserId(app))
        assertTrue(second.isFinishing)

        second.v<Button>(R.id.vcPasswordLogin).performClick()
        assertClass(LoginActivity::class.java, second.next())
    }

    @Test
    fun forgottenPasswordIsResetAfterTheSmsCheck() {
        usePlatform(2)
        val verify = Robolectric.buildActivity(VerifyActivity::class.java).setup().get()
        verify.type(R.id.verifyPhone, "13900000002")
        // The picture row appears once the phone is typed. Next with no SMS code and send with no
        // picture code each answer with a toast, and the send button stays clickable after
        // refusing.
        waitUntil("the picture code") { verify.v<View>(R.id.verifyPictureCodeLayout).visibility == View.VISIBLE }
        verify.v<Button>(R.id.verifyNextButton).performClick()
        assertEquals(verify.getString(R.string.please_fill_verification), toast())
        val getCode = verify.v<Button>(R.id.getVerifyVerificationCodeButton)
        getCode.performClick()
        assertEquals(verify.getString(R.string.please_fill_picture_verification), toast())
        assertTrue(getCode.isClickable)
        verify.type(R.id.verifyPictureCode, imageAnswer("forget", "13900000002"))
        getCode.performClick()
        waitToast(verify.getString(R.string.have_send_sms))
        // A wrong SMS code gets the error_verification toast and starts nothing. The right code
        // starts ResetPassActivity, and that intent builds the reset screen.
        verify.type(R.id.verifyVerificationCode, "000000")
        verify.v<Button>(R.id.verifyNextButton).performClick()
        waitToast(verify.getString(R.string.error_verification))
        assertNull(shadowOf(verify).peekNextStartedActivity())
        verify.type(R.id.verifyVerificationCode, smsCode("13900000002"))
        verify.v<Button>(R.id.verifyNextButton).performClick()
        waitUntil("the reset screen") { shadowOf(verify).peekNextStartedActivity() != null }
        val next = verify.next()
        assertClass(ResetPassActivity::class.java, next)

        val reset = Robolectric.buildActivity(ResetPassActivity::class.java, next).setup().get()
        // The seven-character password is refused with please_input_new_pass. The nine-character
        // one is accepted, and the reset screen finishes.
        reset.type(R.id.resetPassNew, "short12")
        reset.v<Button>(R.id.resetPassNewConfirmButton).performClick()
        assertEquals(reset.getString(R.string.please_input_new_pass), toast())
        reset.type(R.id.resetPassNew, "newpass88")
        reset.v<Button>(R.id.resetPassNewConfirmButton).performClick()
        waitToast(reset.getString(R.string.modify_success))
        assertTrue(reset.isFinishing)

        // Checks the reset end to end. Another password is refused for the same mobile, and the
        // new one signs in as user 3, the same id the SMS login got.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.loginNameEdit, "13900000002")
        login.type(R.id.loginPasswordEdit, "12345678")
        login.v<Button>(R.id.loginButton).performClick()
        waitToast("用户名或密码错误")
        login.type(R.id.loginPasswordEdit, "newpass88")
        login.v<Button>(R.id.loginButton).performClick()
        waitUntil("the sign-in") { UserManager.getUserId(app) == "3" }
    }

    @Test
    fun switchAccountSignsInAsAnotherOrLogsOut() {
        usePlatform(1)
        // Stores user 1 before the switch screen opens, so row 0 carries the checked mark and row
        // 1 does not.
        signIn("13800000001")
        val screen = Robolectric.buildActivity(SwitchAccountActivity::class.java).setup().get()
        val list = screen.v<RecyclerView>(R.id.listview)
        // measure(0, 0) passes UNSPECIFIED specs. The layout then gives the list a real size, so
        // the rows are bound and findViewHolderForAdapterPosition returns them.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        assertEquals(3, list.adapter!!.itemCount)
        fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView
        assertEquals(View.VISIBLE, row(0).findViewById<View>(R.id.checked).visibility)
        assertEquals(View.GONE, row(1).findViewById<View>(R.id.checked).visibility)
        assertEquals("zhangsan_work", row(1).findViewById<TextView>(R.id.login_name).text)

        row(1).performClick()
        waitToast("账号切换成功")
        assertEquals("2", UserManager.getUserId(app))
        assertClass(UserTitleActivity::class.java, screen.next())
        assertTrue(screen.isFinishing && "LOGIN_ACTION" in broadcasts())

        val again = Robolectric.buildActivity(SwitchAccountActivity::class.java).setup().get()
        val rows = again.v<RecyclerView>(R.id.listview).apply { measure(0, 0); layout(0, 0, 1080, 1920) }
        // Row 2 logs out instead of switching: the user is cleared, LOGOUT_ACTION is broadcast and
        // LoginActivity starts.
        rows.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertFalse(UserManager.isLogin(app))
        assertTrue("LOGOUT_ACTION" in broadcasts())
        assertClass(LoginActivity::class.java, again.next())
    }

    @Test
    fun loginPopupOpensLoginAndShowsRegisterOnlyWhenEnabled() {
        // Runs the popup once with registration enabled and once disabled. usePlatform is called
        // in each pass, so the popup sees that pass's flag.
        for (enabled in listOf(true, false)) {
            usePlatform(1, register = enabled)
            val host = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            val popup = LoginPopMenuNew.newInstance()
            popup.show(host.supportFragmentManager, "login")
            // Idling the main looper lets the fragment transaction from show() run, so
            // requireView() has a view. The second idle lets the dismissal run before isAdded is
            // checked.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val root = popup.requireView()
            assertEquals(if (enabled) View.VISIBLE else View.GONE, root.findViewById<View>(R.id.need_register).visibility)
            if (enabled) {
                root.findViewById<View>(R.id.need_login).performClick()
                assertClass(LoginActivity::class.java, host.next())
            } else {
                root.findViewById<View>(R.id.close_btn).performClick()
                assertNull(shadowOf(host).peekNextStartedActivity())
            }
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertFalse(popup.isAdded)
        }
    }
}
