/*
 * Collects a phone number, image code, SMS code, password and nickname, checks them, and signs the
 * user up through ApiUser.signUp. When the phone field holds text that Tool.isMobileNumber
 * accepts, the image-code row appears and a Base64 image code is fetched. The get-code button then
 * requests an SMS code and starts a 60-second CountDownTimer that keeps the button unclickable
 * until the timer ends or the request fails. After a successful sign-up the returned user is kept,
 * Network default args switch to its id, and the flow either goes to real-name authentication or
 * finishes, depending on the face-verification setting in PreferenceUtils. preferenceUtils is only
 * assigned in initData, so every branch guarded by isPreferenceUtilsInit does nothing before that.
 */
package com.ixdalio.rx.activity

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog

import com.ixdalio.qx.R
import com.ixdalio.rx.GlobalCache
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.face.FaceAuthorizeActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.network.app.ImageCodeModel
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.utils.UserManager

import kotlinx.android.synthetic.main.activity_register.*

class RegisterActivity : BaseActivity() {

    // Built once in initSubView and null before then; startCountDown and cancelCountDown still
    // change the button's clickability even while it is null.
    private var countDownTimer: CountDownTimer? = null
    // Set when sign-up succeeds and read in onResume after face authorization; while it is null,
    // onResume only clears the authorization flag.
    var userInfoModel: UserModel.UserInfoModel? = null

    // Lets callers check the lateinit field first, because reading preferenceUtils before initData
    // assigns it throws UninitializedPropertyAccessException.
    private fun isPreferenceUtilsInit() = this::preferenceUtils.isInitialized
    private lateinit var preferenceUtils: PreferenceUtils

    // Kept so that each new dialog first dismisses the previous one instead of stacking on top of
    // it.
    private var uploadIdCardFailDialog: AlertDialog? = null

    companion object {
        private const val TAG = "RegisterActivity"

        /**
         * Sent as the request type with both the image-code and SMS-code requests.
         */
        private const val TYPE = "register"
    }

    private fun initCountDownTimer() {
        // Runs 60 000 ms and ticks every 1000 ms; integer division shows whole seconds, so 59 999
        // ms remaining displays as "59 s".
        countDownTimer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                get_sns_code.text = StringBuilder().append(millisUntilFinished / 1000).append(" s").toString()
            }

            override fun onFinish() {
                // Runs only when the timer expires naturally, restoring the tap target and the
                // default label.
                get_sns_code.isClickable = true
                get_sns_code.text = this@RegisterActivity.getText(R.string.get_verification_code)
            }
        }
    }

    private fun startCountDown() {
        // Calling cancel before start restarts a timer that is already running from the full 60 s
        // rather than leaving two countdowns.
        get_sns_code.isClickable = false
        countDownTimer?.apply {
            cancel()
            start()
        }
    }

    private fun cancelCountDown() {
        // CountDownTimer.cancel does not call onFinish, so the label is not reset here; the SMS
        // failure callbacks set the text themselves.
        get_sns_code.isClickable = true
        countDownTimer?.apply {
            cancel()
        }
    }

    override fun initSubView() {
        initCountDownTimer()
    }

    override fun onDestroy() {
        // Cancelled before super.onDestroy so that no further tick writes to the views of a
        // destroyed activity.
        countDownTimer?.cancel()
        super.onDestroy()
    }

    override fun initData() {

        commonTitleTv?.text = "注册"
        checkbox.isChecked = true
        progressbar.visibility = View.GONE

        phone_num.addTextChangedListener(object : TextWatcher {
            // Hides the row before every edit; onTextChanged shows it again if the new text is
            // still a valid number.
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                image_code_layout.visibility = View.GONE
                line.visibility = View.GONE
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Every change that leaves a valid number sends a fresh image-code request, for
                // example typing the last digit, and moves focus to the image-code field.
                if (Tool.isMobileNumber(s.toString())) {
                    image_code_layout.visibility = View.VISIBLE
                    line.visibility = View.VISIBLE
                    val mobile = phone_num.text.toString().trim { it <= ' ' }
                    requestImageCode(mobile, RxApplication.getTokenId())
                    image_code.requestFocus()
                } else {
                    image_code_layout.visibility = View.GONE
                    line.visibility = View.GONE
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        // Assigned only after the listener is attached, so the code in this activity can read it
        // only once initData has run.
        preferenceUtils = PreferenceUtils(this)

        setupClick()
    }

    override fun onResume() {
        super.onResume()
        // The flag is static on FaceAuthorizeActivity and is cleared before use, so one
        // authorization completes only one registration.
        if (FaceAuthorizeActivity.is_authorized) {
            FaceAuthorizeActivity.is_authorized = false
            val userInfoModel = this.userInfoModel
            if (userInfoModel != null) {
                ToastUtils.showToast(this.context, "注册成功")
                UserManager.setUser(this.context, userInfoModel)
                finish()
            }
        } else {
            // Otherwise every request gets the stored user id under both key spellings, together
            // with the platform id.
            Network.networkConfig.setDefaultArgs {
                val userId = UserManager.getUserId(this)
                hashMapOf(
                    Pair("user_id", userId),
                    Pair("userId", userId),
                    Pair("webPlatformId", GlobalCache.instance.getPlatformId().toString())
                )
            }
        }
    }

    private fun setupClick() {
        register.setOnClickListener {
            // Trimming drops every leading and trailing character up to and including the space,
            // which covers control characters.
            val mobile = phone_num.text.toString().trim { it <= ' ' }
            val mSnsCode = sns_code.text.toString().trim { it <= ' ' }
            val pwd = password.text.toString().trim { it <= ' ' }

            val nickName = nick_name.text.toString().trim { it <= ' ' }
            val img = image_code.text.toString().trim { it <= ' ' }

            // Fields are checked in this order: mobile, image code, password, SMS code, nickname;
            // the first failure sets an error, takes focus and stops the remaining checks.
            if (mobile.isBlank()) {
                phone_num.error = this.getString(R.string.forgot_username_null_tip)
                phone_num.requestFocus()
                return@setOnClickListener
            }
            if (!Tool.isMobileNumber(mobile)) {
                phone_num.error = this.getString(R.string.user_change_right_mobile)
                phone_num.requestFocus()
                return@setOnClickListener
            }

            if (img.isBlank()) {
                image_code.error = "输入右侧计算结果"
                image_code.requestFocus()
                return@setOnClickListener
            }

            if (pwd.isBlank()) {
                password.error = this.getString(R.string.forgot_password_null_tip)
                password.requestFocus()
                return@setOnClickListener
            }

            // A password such as "abc12" (5 characters) is rejected here, while 6 characters pass.
            if (pwd.length < 6) {
                password.error = this.getString(R.string.forgot_password_too_short)
                password.requestFocus()
                return@setOnClickListener
            }

            if (mSnsCode.isBlank()) {
                sns_code.error = this.getString(R.string.forgot_sns_code_null_tip)
                sns_code.requestFocus()
                return@setOnClickListener
            }

            if (nickName.isBlank()) {
                nick_name.error = this.getString(R.string.forgot_nick_name_null_tip)
                nick_name.requestFocus()
                return@setOnClickListener
            }

            if (Tool.isStringIllegal(nickName)) {
                nick_name.error = this.getString(R.string.forgot_username_ilegel_tip)
                nick_name.requestFocus()
                return@setOnClickListener
            }
            // An 11-character nickname is rejected, and 10 characters pass.
            if (nickName.length > 10) {
                nick_name.error = this.getString(R.string.login_nickname_less_than_10)
                nick_name.requestFocus()
                return@setOnClickListener
            }

            hideSoftInput()

            // Only mobile, password, SMS code and nickname go to requestRegister; the image code
            // is checked but not passed on.
            if (checkbox.isChecked) {
                requestRegister(mobile, pwd, mSnsCode, nickName)
            } else {
                ToastUtils.showToast(this.context, "请阅读注册协议")
            }
        }

        get_sns_code.setOnClickListener {
            // Repeats the mobile checks and also requires the image code, because smsCode sends it
            // as the identity code.
            val mobile = phone_num.text.toString().trim { it <= ' ' }
            if (mobile.isBlank()) {
                phone_num.error = this.getString(R.string.forgot_username_null_tip)
                phone_num.requestFocus()
                return@setOnClickListener
            }
            if (!Tool.isMobileNumber(mobile)) {
                phone_num.error = this.getString(R.string.user_change_right_mobile)
                phone_num.requestFocus()
                return@setOnClickListener
            }

            val imgCode = image_code.text.toString().trim { it <= ' ' }
            if (imgCode.isBlank()) {
                image_code.error = this.getString(R.string.identityCode)
                image_code.requestFocus()
                return@setOnClickListener
            }

            // The countdown starts before any reply arrives; both failure callbacks cancel it
            // again.
            startCountDown()
            requestSnsCode(mobile, imgCode)
        }

        refresh_image_code.setOnClickListener {
            // No validation here, so whatever is typed, even an empty string, is sent with the
            // refresh request.
            val mobile = phone_num.text.toString().trim { it <= ' ' }
            requestImageCode(mobile, RxApplication.getTokenId())
        }

        procotol_text1.setOnClickListener {
            val intent = Intent(this.context, ProcotolActivity::class.java)
            // Opens ProcotolActivity with the ProtocolType extra set to 9991.
            intent.putExtra("ProtocolType", 9991)
            this.context.startActivity(intent)
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_register
    }

    /**
     * 隐藏软键盘
     */
    override fun hideSoftInput() {
        // Hides the keyboard only when some view holds focus, using that view's window token.
        val inputMethodManager = this
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val currentFocus = this.currentFocus
        if (currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
    }

    override fun initTitleBar() {}

    // Finishing here means Back does not return to the registration form.
    private fun goToRealNameAuth() {
        startActivity(Intent(this, RealNameAuthActivity::class.java))
        finish()
    }

    private fun checkUploadIdCard() {
        // Platform id 25 goes to the ID-card upload; any other platform follows the
        // face-verification setting; if preferenceUtils is not yet assigned, nothing happens.
        if (GlobalCache.instance.getPlatformId() == 25) {
            goToUploadIdCard()
        } else if (isPreferenceUtilsInit()) {
            if (preferenceUtils.isEnableVerifyFace()) {
                goToRealNameAuth()
            } else {
                Toast.makeText(this, R.string.register_success, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    private fun showUploadIdCardFailDialog() {
        // Dismissing the previous dialog first keeps only one dialog on screen.
        uploadIdCardFailDialog?.dismiss()
        uploadIdCardFailDialog = AlertDialog.Builder(this).setTitle(R.string.tips)
            .setMessage(R.string.upload_id_card_fail_dialog_message)
            .setPositiveButton(R.string.upload_again) { dialog, which ->
                dialog.dismiss()
                // Retrying reopens the upload screen, which can bring this dialog back on another
                // failed result.
                goToUploadIdCard()
            }.setNegativeButton(R.string.complete_later) { dialog, which ->
                dialog.dismiss()
                // The later option goes to real-name authentication when face verification is
                // enabled, and otherwise just closes this activity.
                if (preferenceUtils.isEnableVerifyFace()) {
                    goToRealNameAuth()
                } else {
                    finish()
                }
            }.show()
    }

    private fun goToUploadIdCard() {
        // Handles only result code 17 with non-null data, and the missing "upload" extra counts as
        // false.
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == 17) {
                it.data?.let { data ->
                    val upload = data.getBooleanExtra("upload", false)
                    if (isPreferenceUtilsInit()) {
                        // With face verification on, an upload goes to real-name auth and no
                        // upload shows the dialog; with it off, a success toast shows first, then
                        // the activity finishes or the dialog appears.
                        if (preferenceUtils.isEnableVerifyFace()) {
                            if (upload) {
                                goToRealNameAuth()
                            } else {
                                showUploadIdCardFailDialog()
                            }
                        } else {
                            Toast.makeText(this, R.string.register_success, Toast.LENGTH_SHORT)
                                .show()
                            if (upload) {
                                finish()
                            } else {
                                showUploadIdCardFailDialog()
                            }
                        }
                    }
                }
            }
        }.launch(Intent(this, UploadIdCardActivity::class.java))
    }

    /**
     * 注册
     */
    private fun requestRegister(
        loginName: String,
        password: String,
        mSnsCode: String,
        name: String
    ) {
        // The spinner and the disabled button stay until one of the three callbacks restores both.
        progressbar.visibility = View.VISIBLE
        register.isClickable = false
        ApiUser.signUp(
            loginName,
            name,
            password,
            mSnsCode,
            object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
                override fun onSuccess(model: UserModel.UserInfoModel?) {
                    progressbar.visibility = View.GONE
                    register.isClickable = true
                    // A null model or null id clears the spinner but leaves the activity open with
                    // no message.
                    if (model != null) {
                        userInfoModel = model
                        val id = model.id
                        if (id != null) {
                            // Later requests then carry the new account id instead of the one
                            // UserManager holds.
                            Network.networkConfig.setDefaultArgs {
                                hashMapOf(
                                    Pair("user_id", id),
                                    Pair("userId", id),
                                    Pair("webPlatformId", GlobalCache.instance.getPlatformId().toString())
                                )
                            }
                            // goToRealNameAuth also finishes this activity, so both branches leave
                            // the registration screen.
                            if (isPreferenceUtilsInit()) {
                                if (preferenceUtils.isEnableVerifyFace()) {
                                    goToRealNameAuth()
                                } else {
                                    Toast.makeText(this@RegisterActivity, R.string.register_success, Toast.LENGTH_SHORT).show()
                                    finish()
                                }
                            }

                        }
                    }
                }

                // Failure and error are handled alike: the UI is restored and the server's message
                // is shown.
                override fun onFailure(status: Int, message: String) {
                    Log.d(TAG, "onFailure: $status $message")
                    progressbar.visibility = View.GONE
                    register.isClickable = true
                    ToastUtils.showToast(context, message)
                }

                override fun onError(message: String) {
                    Log.d(TAG, "onError: $message")
                    progressbar.visibility = View.GONE
                    register.isClickable = true
                    ToastUtils.showToast(context, message)
                }
            })
    }

    /**
     * 请求验证码
     */
    private fun requestSnsCode(loginName: String, identityCode: String) {
        // No button toggling here, because startCountDown has already made the button unclickable.
        progressbar.visibility = View.VISIBLE

        ApiApp.smsCode(
            loginName,
            identityCode,
            TYPE,
            object : Network.OnResponseStringListener {
                // The server's text is appended directly to the success toast.
                override fun onSuccess(text: String) {
                    progressbar.visibility = View.GONE
                    ToastUtils.showToast(context, "获取验证成功$text")
                }

                override fun onFailure(status: Int, message: String) {
                    Log.d(TAG, "onFailure: $status $message")
                    progressbar.visibility = View.GONE

                    // The label is reset by hand because cancelCountDown skips onFinish, and
                    // isClickable is restored inside cancelCountDown.
                    get_sns_code.text = "获取验证码"
                    get_sns_code.isEnabled = true
                    cancelCountDown()
                    ToastUtils.showToast(context, message)
                }

                override fun onError(message: String) {
                    Log.d(TAG, "onError: $message")
                    progressbar.visibility = View.GONE

                    get_sns_code.text = "获取验证码"
                    get_sns_code.isEnabled = true
                    cancelCountDown()
                    ToastUtils.showToast(context, message)
                }
            })
    }

    /**
     * 请求图片验证码
     */
    fun requestImageCode(loginName: String, token: String) {
        // The token is not sent to the server; it is used only to strip the returned code before
        // decoding.
        progressbar.visibility = View.VISIBLE
        ApiApp.imageCode(loginName, TYPE,
            object : Network.OnResponseModelListener<ImageCodeModel.VCode> {
                override fun onSuccess(model: ImageCodeModel.VCode?) {
                    progressbar.visibility = View.GONE
                    if (model != null) {
                        // Every occurrence of the token is removed before Base64 decoding; if the
                        // bytes are not an image, decodeByteArray returns null and the ImageView
                        // is cleared.
                        val bytes = Base64.decode(model.code.replace(token, ""), Base64.DEFAULT)
                        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        image.setImageBitmap(bitmap)
                    }
                }

                // Only the spinner and a toast are handled here, and the image previously shown
                // stays in place.
                override fun onFailure(status: Int, message: String) {
                    progressbar.visibility = View.GONE
                    ToastUtils.showToast(context, message)
                }

                override fun onError(message: String) {
                    progressbar.visibility = View.GONE
                    ToastUtils.showToast(context, message)
                }
            })
    }
}
