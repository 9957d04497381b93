/*
 * Runs a phone-number login that uses an image code, an SMS code and optional face checks. Three
 * text watchers copy the input fields into string fields, and the checks and requests read those
 * fields rather than the views. A full 11-character phone number fetches a new image code. The
 * image answer and the phone number then request an SMS code, while a one-minute countdown locks
 * the request button. Login sends the phone number and SMS code, keeps the returned user, resets
 * the network default arguments to that user's id, and then picks a finishing path from preference
 * flags and the user's isGatherFace value: finish directly, go through real-name authentication
 * and return via onActivityResult, or run a face login with FaceKit. Most finishing paths store
 * the user with UserManager, send a LOGIN_ACTION broadcast, clear the first-login flag and close
 * the screen.
 */
package com.ixdalio.rx.activity

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.baidu.idl.face.platform.ui.utils.StatusBarUtil
import com.ixdalio.qx.R
import com.ixdalio.rx.GlobalCache
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.face.FaceKit
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.network.app.ImageCodeModel
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager

class VerificationCodeLoginActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate, so any code that reads it has to run after onCreate, or it throws
     * because the lateinit value is not set.
     */
    private lateinit var preferenceUtils: PreferenceUtils
    /**
     * Holds the user returned by the last successful sign-in. completeLogin, faceLogin and
     * onActivityResult read it later, so it has to be set before any of them runs.
     */
    private var userInfoModel: UserModel.UserInfoModel? = null
    private var countDownTimer: CountDownTimer? = null
    /**
     * Sent unchanged as the purpose argument of both the image-code and the SMS-code requests.
     */
    private val type = "login"
    /**
     * These three strings mirror the three EditTexts through the watchers below. They start empty,
     * so the empty checks in the click handlers fail until the user types something.
     */
    private var phoneNumber: String = ""
    private var pictureCode: String = ""
    private var verificationCode: String = ""
    private val verificationCodeWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            verificationCode = s.toString()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }
    private val pictureCodeWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            pictureCode = s.toString()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }
    /**
     * Each change that leaves exactly 11 characters fetches a fresh image code. For example,
     * typing the 11th digit sends one request, and deleting a digit (length 10) hides the refresh
     * button again. Pasting a different 11-character number sends another request.
     */
    private val phoneNumberWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            phoneNumber = s.toString()
            if (phoneNumber.isNotEmpty()) {
                if (phoneNumber.length == 11) {
                    requestPictureQuestion()
                    return
                }
            }
            hidePictureCodeRefreshButton()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    private fun showPictureCodeProgressbar() {
        findViewById<ProgressBar>(R.id.vcPictureCodeProgressBar).visibility = View.VISIBLE
    }

    private fun hidePictureCodeProgressbar() {
        findViewById<ProgressBar>(R.id.vcPictureCodeProgressBar).visibility = View.INVISIBLE
    }

    private fun showPictureCodeRefreshButton() {
        findViewById<ImageButton>(R.id.vcPictureCodeRefreshButton).visibility = View.VISIBLE
    }

    private fun hidePictureCodeRefreshButton() {
        findViewById<ImageButton>(R.id.vcPictureCodeRefreshButton).visibility = View.INVISIBLE
    }

    /**
     * Shows the spinner, then fetches an image code for the current phoneNumber and draws it into
     * vcPictureCodeImageView. A null model on success still restores the refresh button but leaves
     * the old image in place.
     */
    private fun requestPictureQuestion() {
        showPictureCodeProgressbar()
        // The same "login" type goes with both the image-code and the SMS-code requests. The
        // progress bar hides and the refresh button shows after any reply.
        ApiApp.imageCode(phoneNumber, type, object : Network.OnResponseModelListener<ImageCodeModel.VCode> {
            override fun onSuccess(model: ImageCodeModel.VCode?) {
                hidePictureCodeProgressbar()
                showPictureCodeRefreshButton()
                model?.also {
                    // The image arrives as Base64 with the token id mixed in
                    val bytes = Base64.decode(it.code.replace(RxApplication.getTokenId(), ""), Base64.DEFAULT)
                    // decodeByteArray returns null when the bytes are not a decodable image, and
                    // setImageBitmap(null) then clears the image view.
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    findViewById<ImageView>(R.id.vcPictureCodeImageView)
                        .setImageBitmap(bitmap)
                }
            }

            override fun onFailure(status: Int, message: String) {
                hidePictureCodeProgressbar()
                showPictureCodeRefreshButton()
                ToastUtils.showToast(this@VerificationCodeLoginActivity, message)
            }

            override fun onError(message: String) {
                hidePictureCodeProgressbar()
                showPictureCodeRefreshButton()
                ToastUtils.showToast(this@VerificationCodeLoginActivity, message)
            }

        })
    }

    /**
     * Reports whether onCreate has already assigned the lateinit preferenceUtils.
     */
    private fun isPreferenceUtilsInit(): Boolean {
        return this::preferenceUtils.isInitialized
    }

    private fun initCountDownTimer() {
        // 倒计时1分钟
        countDownTimer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // 更新获取验证码按钮上的文本
                findViewById<Button>(R.id.vcGetVerificationCodeButton).text =
                    getString(R.string.get_verification_code_again, millisUntilFinished / 1000)
            }

            // Makes the button clickable again and restores its original label once the full
            // minute has passed.
            override fun onFinish() {
                findViewById<Button>(R.id.vcGetVerificationCodeButton).isClickable = true
                findViewById<Button>(R.id.vcGetVerificationCodeButton).text =
                    getText(R.string.get_verification_code)
            }
        }
    }

    /**
     * Locks the button through isClickable rather than isEnabled, so it does not change its look.
     * Cancelling before starting makes a second call restart the countdown from 60 seconds instead
     * of being ignored. If initCountDownTimer has not run yet, the button is locked but no timer
     * runs.
     */
    private fun startCountDown() {
        findViewById<Button>(R.id.vcGetVerificationCodeButton).isClickable = false
        // 开始倒计时
        countDownTimer?.apply {
            cancel()
            start()
        }
    }

    /**
     * Unlocks the button and stops the timer but leaves the label as it is, so callers reset the
     * text themselves.
     */
    private fun cancelCountDown() {
        findViewById<Button>(R.id.vcGetVerificationCodeButton).isClickable = true
        countDownTimer?.cancel()
    }

    /**
     * Needs a phone number and an image-code answer. A missing answer triggers a fresh image
     * instead of sending the request. The countdown starts before the reply arrives, and either
     * failure callback undoes it.
     */
    private fun requestVerificationCode() {
        if (phoneNumber.isEmpty()) {
            ToastUtils.showToast(this, getString(R.string.please_fill_phone))
            return
        }

        if (pictureCode.isEmpty()) {
            requestPictureQuestion()
            ToastUtils.showToast(this, getString(R.string.type_in_calculation_results_on_the_right))
            return
        }

        startCountDown()

        ApiApp.smsCode(phoneNumber, pictureCode, type, object : Network.OnResponseStringListener {
            // Only a toast is shown here, and the countdown keeps running until onFinish unlocks
            // the button.
            override fun onSuccess(string: String) {
                ToastUtils.showToast(this@VerificationCodeLoginActivity, "获取验证成功$string")
            }

            override fun onFailure(status: Int, message: String) {
                cancelCountDown()
                findViewById<Button>(R.id.vcGetVerificationCodeButton).text =
                    getText(R.string.get_verification_code)
                ToastUtils.showToast(this@VerificationCodeLoginActivity, message)
            }

            override fun onError(message: String) {
                cancelCountDown()
                findViewById<Button>(R.id.vcGetVerificationCodeButton).text =
                    getText(R.string.get_verification_code)
                ToastUtils.showToast(this@VerificationCodeLoginActivity, message)
            }
        })
    }

    /**
     * Opens RealNameAuthActivity with the user's name, id card and upload flag. The request code
     * is RESULT_FIRST_USER + 16, which is 17.
     */
    private fun goToRealNameAuth(realName: String, idCard: String, uploadIcCard: Boolean) {
        startActivityForResult(
            Intent(
                this@VerificationCodeLoginActivity,
                RealNameAuthActivity::class.java
            ).putExtra(
                "realName",
                realName
            ).putExtra("idCard", idCard).putExtra("uploadIdCard", uploadIcCard),
            Activity.RESULT_FIRST_USER + 16
        )
    }

    /**
     * Completes the login only when the returned result code equals RESULT_FIRST_USER + 16 (17).
     * In that case it marks the stored user as having face data (isGatherFace = 1) before saving
     * it. Any other result leaves the screen open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_FIRST_USER + 16) {
            userInfoModel?.also {
                it.isGatherFace = 1
                UserManager.setUser(this, it)
            }
            sendBroadcast(Intent("LOGIN_ACTION"))
            preferenceUtils.isFirstLogin = false
            Toast.makeText(this, getText(R.string.login_success), Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * FaceKit calls the block back with a success flag. On success the block works on
     * userInfoModel, not on the model parameter. A user with isNeedUpdate goes to UserSureActivity
     * with login name and nickname extras, and no user is saved or broadcast. Otherwise the user
     * is saved, UserTitleActivity opens when isUpdateTitle is false, and the screen closes.
     */
    private fun faceLogin(model: UserModel.UserInfoModel) {
        FaceKit.login(this) {
            if (it) {
                userInfoModel?.also { model ->
                    if (model.isNeedUpdate) {
                        Intent(this, UserSureActivity::class.java).also { intent ->
                            intent.putExtra("LOGIN_NAME", model.loginName)
                            intent.putExtra("NIKE_NAME", model.nickName)
                            startActivity(intent)
                        }
                        finish()
                    } else {
                        UserManager.setUser(this, model)
                        if (!model.isUpdateTitle) {
                            startActivity(Intent(this, UserTitleActivity::class.java))
                        }
                        finish()
                        sendBroadcast(Intent("LOGIN_ACTION"))
                    }
                }
                preferenceUtils.isFirstLogin = false
            } else {
                // On a failed face check, the default network arguments are rebuilt from whatever
                // user id UserManager currently returns. The screen stays open.
                Network.apply {
                    networkConfig.setDefaultArgs {
                        val userId = UserManager.getUserId(this@VerificationCodeLoginActivity)
                        hashMapOf("user_id" to userId, "userId" to userId, "webPlatformId" to GlobalCache.instance.platformId.toString())
                    }
                }
            }
        }
    }

    /**
     * Chooses the finishing path. With face verification off, login finishes at once. With it on,
     * isGatherFace 0 leads to real-name authentication, and 1 leads to a face login or a direct
     * finish depending on isEnableLoginVerifyFace. Any other isGatherFace value matches no branch,
     * so the screen stays open. A null userInfoModel does nothing at all.
     */
    private fun completeLogin() {
        userInfoModel?.also { model ->
            val isEnableVerifyFace = preferenceUtils.isEnableVerifyFace
            if (isEnableVerifyFace) {
                when (model.isGatherFace) {
                    0 -> {
                        goToRealNameAuth(model.realName, model.idCard, model.uploadIdCard == 1)
                    }

                    1 -> {
                        val isEnable = preferenceUtils.isEnableLoginVerifyFace
                        if (isEnable) {
                            faceLogin(model)
                        } else {
                            Toast.makeText(
                                this@VerificationCodeLoginActivity,
                                getText(R.string.login_success),
                                Toast.LENGTH_SHORT
                            ).show()
                            UserManager.setUser(this@VerificationCodeLoginActivity, model)
                            preferenceUtils.isFirstLogin = false
                            sendBroadcast(Intent("LOGIN_ACTION"))
                            finish()
                        }
                    }
                }
            } else {
                Toast.makeText(
                    this@VerificationCodeLoginActivity,
                    getText(R.string.login_success),
                    Toast.LENGTH_SHORT
                ).show()
                UserManager.setUser(this@VerificationCodeLoginActivity, model)
                preferenceUtils.isFirstLogin = false
                sendBroadcast(Intent("LOGIN_ACTION"))
                finish()
            }
        }
    }

    private fun showLoginLading() {
        findViewById<View>(R.id.vcLoginLoadingView).visibility = View.VISIBLE
    }

    private fun hideLoginLading() {
        findViewById<View>(R.id.vcLoginLoadingView).visibility = View.INVISIBLE
    }

    /**
     * Sends the phone number and SMS code to sign in, with empty strings in the first and fourth
     * arguments. The loading view covers the screen until a reply arrives.
     */
    private fun requestLogin() {
        showLoginLading()

        ApiUser.signIn("", phoneNumber, verificationCode, "", object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
            override fun onSuccess(model: UserModel.UserInfoModel?) {
                hideLoginLading()
                userInfoModel = model
                val userId = userInfoModel?.id ?: ""
                // Later requests carry the new user id under both user_id and userId, together
                // with the platform id. A null model gives an empty id here.
                Network.apply {
                    networkConfig.setDefaultArgs {
                        hashMapOf("user_id" to userId, "userId" to userId, "webPlatformId" to GlobalCache.instance.platformId.toString())
                    }
                }
                completeLogin()
            }

            override fun onFailure(status: Int, message: String) {
                hideLoginLading()
                ToastUtils.showToast(this@VerificationCodeLoginActivity, message)
            }

            override fun onError(message: String) {
                hideLoginLading()
                ToastUtils.showToast(this@VerificationCodeLoginActivity, message)
            }
        })
    }

    /**
     * Wires the five buttons. Switching to password login or closing both finish this screen, so
     * it is not left on the back stack.
     */
    private fun initButtonClick() {
        findViewById<Button>(R.id.vcPasswordLogin).setOnClickListener {
            startActivity(Intent(this@VerificationCodeLoginActivity, LoginActivity::class.java))
            finish()
        }

        findViewById<ImageButton>(R.id.vcLoginClose).setOnClickListener {
            finish()
        }

        // A refresh needs a phone number but not 11 digits, unlike the automatic fetch in the
        // phone watcher.
        findViewById<ImageButton>(R.id.vcPictureCodeRefreshButton).setOnClickListener {
            if (phoneNumber.isEmpty()) {
                ToastUtils.showToast(this, getString(R.string.please_fill_phone))
                return@setOnClickListener
            }
            requestPictureQuestion()
        }

        findViewById<Button>(R.id.vcGetVerificationCodeButton).setOnClickListener {
            requestVerificationCode()
        }

        // Checks the fields in order: phone number, then image answer (fetching a new image when
        // it is empty), then SMS code. Only the first missing one is reported.
        findViewById<Button>(R.id.vcLoginButton).setOnClickListener {
            if (phoneNumber.isEmpty()) {
                ToastUtils.showToast(this, getString(R.string.please_fill_phone))
                return@setOnClickListener
            }

            if (pictureCode.isEmpty()) {
                requestPictureQuestion()
                ToastUtils.showToast(this, getString(R.string.type_in_calculation_results_on_the_right))
                return@setOnClickListener
            }

            if (verificationCode.isEmpty()) {
                ToastUtils.showToast(this, getString(R.string.type_in_verification_code))
                return@setOnClickListener
            }

            requestLogin()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification_code_login)
        StatusBarUtil.setLightMode(this)
        // Draws under transparent status and navigation bars and lays the content out full screen
        // behind them. StatusBarUtil.setLightMode is applied first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        preferenceUtils = PreferenceUtils(this)

        // 手机号变化
        findViewById<EditText>(R.id.vcPhoneNumber).addTextChangedListener(phoneNumberWatcher)
        // 图形验证码变化
        findViewById<EditText>(R.id.vcPictureCode).addTextChangedListener(pictureCodeWatcher)
        // 验证码变化
        findViewById<EditText>(R.id.vcVerificationCode)
            .addTextChangedListener(verificationCodeWatcher)

        // Must run before initButtonClick wires the code button, because startCountDown skips a
        // null timer.
        initCountDownTimer()

        initButtonClick()
    }

    /**
     * Stops the timer so no tick or finish callback runs after the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelCountDown()
    }
}
