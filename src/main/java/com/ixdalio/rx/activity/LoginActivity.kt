/*
 * Signs a user in from the name and password fields and routes by the server's answer. When the
 * account needs no update, the user is stored, a title screen may follow, and LOGIN_ACTION tells
 * MainActivity to refresh. Otherwise UserSureActivity takes over with the login and nick names.
 * Switching to code login replaces this screen, while password reset opens above it.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager

/**
 * Signs in by login name and password and stores the user as SwitchAccountActivity does. From here the user may sign in by
 * SMS code instead, or reset a forgotten password.
 */
class LoginActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_login

    override fun initTitleBar() {
        commonTitleTv?.text = getText(R.string.sign_in_button)
    }

    override fun initData() {
        findViewById<TextView>(R.id.loginByCode).setOnClickListener {
            startActivity(Intent(this, VerificationCodeLoginActivity::class.java))
            // Finishing here removes the login screen, so Back from code login does not return to
            // it.
            finish()
        }
        findViewById<TextView>(R.id.loginForgetPassword).setOnClickListener {
            startActivity(Intent(this, VerifyActivity::class.java))
        }
        findViewById<Button>(R.id.loginButton).setOnClickListener {
            // Both fields are trimmed, and empty values are sent as they are.
            val loginName = findViewById<EditText>(R.id.loginNameEdit).text.toString().trim()
            val password = findViewById<EditText>(R.id.loginPasswordEdit).text.toString().trim()
            ApiUser.signIn("", loginName, password, object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
                override fun onSuccess(model: UserModel.UserInfoModel?) {
                    // A null model ends the tap with no message.
                    model ?: return
                    if (!model.isNeedUpdate) {
                        UserManager.setUser(this@LoginActivity, model)
                        ToastUtils.showToast(this@LoginActivity, getString(R.string.login_success))
                        // The title screen opens only for users whose title is not yet set; this
                        // screen finishes either way.
                        if (!model.isUpdateTitle) {
                            startActivity(Intent(this@LoginActivity, UserTitleActivity::class.java))
                        }
                        finish()
                        // MainActivity's receiver rebuilds the request arguments from the stored
                        // user, so setUser has to run before this broadcast.
                        sendBroadcast(Intent("LOGIN_ACTION"))
                    } else {
                        startActivity(Intent(this@LoginActivity, UserSureActivity::class.java)
                            .putExtra("LOGIN_NAME", model.loginName)
                            .putExtra("NIKE_NAME", model.nickName))
                        finish()
                    }
                }

                override fun onFailure(status: Int, message: String) {
                    ToastUtils.showToast(this@LoginActivity, message)
                }

                override fun onError(message: String) {
                    ToastUtils.showToast(this@LoginActivity, message)
                }
            })
        }
    }
}
