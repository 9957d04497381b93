/*
 * Drives a phone-verification screen. The user types a phone number and gets a picture code, types
 * that code to request an SMS code, then submits the SMS code to move on to ResetPassActivity.
 * Three text watchers copy each field's trimmed text into fields that the click handler reads, so
 * those fields hold the latest input. Requests go through the controller, which is built with this
 * activity as its VerifyView. A 60-second timer, created once in initData, locks the SMS button
 * between requests.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.graphics.Bitmap
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import com.ixdalio.qx.R
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.controller.VerifyController
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.view.VerifyView
import kotlinx.android.synthetic.main.activity_verify.*

class VerifyActivity : BaseActivity(),VerifyView,View.OnClickListener {

    var controller: VerifyController = VerifyController(this)
    // Null until initCountDownTimer runs; startCountDown and cancelCountDown check for null before
    // using it.
    private var countDownTimer: CountDownTimer? = null

    // Each of these three holds the trimmed text of its input field as written by a watcher, and
    // stays empty until the user types.
    private var phone:String = ""
    private var pictureVerificationCode:String = ""
    private var textVerificationCode:String = ""

    override fun initTitleBar() {
        commonTitleTv?.setText(getText(R.string.get_verification_code))
    }

    override fun getLayoutId() = R.layout.activity_verify

    override fun initSubView() {

    }

    override fun initData() {
        initPhoneWatcher()
        initPictureVerificationCodeWatcher()
        initVerificationCodeWatcher()
        // The timer must exist before any click reaches startCountDown, which disables the button
        // before its null check. Without a timer, no onFinish would ever re-enable it.
        initCountDownTimer()
        verifyPictureCodeButton.setOnClickListener(this)
        getVerifyVerificationCodeButton.setOnClickListener(this)
        verifyNextButton.setOnClickListener(this)
    }

    private fun initPhoneWatcher(){
        verifyPhone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                phone = s.toString().trim()
                // A picture code is requested after every edit that leaves a valid mobile number,
                // so each such edit sends another request.
                if(Tool.isMobileNumber(phone)){
                    var token= RxApplication.getTokenId()
                    controller.requestPictureVerificationCode(phone,token)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    private fun initPictureVerificationCodeWatcher(){
        verifyPictureCode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                pictureVerificationCode = s.toString().trim()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    private fun initVerificationCodeWatcher(){
        verifyVerificationCode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                textVerificationCode = s.toString().trim()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    /**
     * @description 展示图片验证码
     */
    override fun displayPictureVVerification(bitmap: Bitmap) {
        // The picture-code row becomes visible only when a bitmap arrives. Focus moves to its
        // input so the code can be typed at once.
        verifyPictureCodeLayout.visibility = View.VISIBLE
        verifyPictureCode.requestFocus()
        verifyPictureCodeImageView.setImageBitmap(bitmap)
    }

    override fun displayMessage(msg: String) {
        var toast = Toast.makeText(this,msg,Toast.LENGTH_SHORT)
        toast.show()
    }

    // The code argument is neither shown nor stored; only the fixed "SMS sent" toast appears.
    override fun setVerificationCode(code: String) {
        var toast = Toast.makeText(this,R.string.have_send_sms,Toast.LENGTH_SHORT)
        toast.show()
    }

    /**
     * @description 进行下个页面，密码设置
     */
    private fun goToResetPass() {
        var intent = Intent(this, ResetPassActivity::class.java)
        // The number travels under the "PHONE" key. finish() removes this screen from the back
        // stack, so Back does not return to it.
        intent.putExtra("PHONE",phone)
        startActivity(intent)
        finish()
    }

    /**
     * @description 判断验证码是否正确
     */
    private fun checkTextVerificationCode() {
        // Sends the phone and code values that the watchers stored at the time of the click.
        controller.requestCheckVerificationCode(phone,textVerificationCode,object : Network.OnResponseBaseListener {
            override fun onSuccess() {
                var toast = Toast.makeText(this@VerifyActivity,R.string.right_verification,Toast.LENGTH_SHORT)
                toast.show()
                goToResetPass()
            }

            // Failure and error both show the same generic toast; the status and message are not
            // displayed.
            override fun onFailure(status: Int, message: String) {
                var toast = Toast.makeText(this@VerifyActivity,R.string.error_verification,Toast.LENGTH_SHORT)
                toast.show()
            }

            override fun onError(message: String) {
                var toast = Toast.makeText(this@VerifyActivity,R.string.error_verification,Toast.LENGTH_SHORT)
                toast.show()
            }

        })
    }

    /**
     * @description 60秒倒计时
     */
    private fun initCountDownTimer() {
        // Runs 60,000 ms with 1,000 ms ticks, and 60.toLong() makes the product a Long. For
        // example, at 42,300 ms remaining the button reads "42 s", because integer division drops
        // the remainder.
        countDownTimer = object : CountDownTimer(1000 * 60.toLong(), 1000)  {
            override fun onFinish() {
                // Restores the button so a new SMS code can be requested once the wait ends.
                getVerifyVerificationCodeButton.isClickable = true
                getVerifyVerificationCodeButton.text = getText(R.string.get_verification_code)
            }

            override fun onTick(millisUntilFinished: Long) {
                getVerifyVerificationCodeButton.text = (millisUntilFinished / 1000).toString() +" s"
            }

        }
    }

    /**
     * @description 开始倒计时
     */
    private fun startCountDown(){
        getVerifyVerificationCodeButton.isClickable = false
        if(null != countDownTimer) {
            // Cancelling before start restarts the count from 60 instead of leaving an earlier run
            // going.
            countDownTimer!!.cancel()
            countDownTimer!!.start()
        }
    }

    /**
     * @description 取消倒计时
     */
    private fun cancelCountDown(){
        getVerifyVerificationCodeButton.isClickable = true
        if(null != countDownTimer) {
            countDownTimer!!.cancel()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id){
            R.id.verifyPictureCodeButton -> {
                // This check looks only at length, so any 11-character entry passes. The watcher
                // and the SMS button use Tool.isMobileNumber instead.
                if(phone.isNotEmpty() && phone.length == 11){
                    var token= RxApplication.getTokenId()
                    controller.requestPictureVerificationCode(phone,token)
                }else{
                    var toast = Toast.makeText(this,R.string.please_fill_phone,Toast.LENGTH_SHORT)
                    toast.show()
                }

            }
            R.id.getVerifyVerificationCodeButton -> {
                if(Tool.isMobileNumber(phone)){
                    // An SMS code is requested, and the countdown started, only when the phone
                    // number is valid and a picture code has been typed. Otherwise a toast
                    // explains which one is missing.
                    if(pictureVerificationCode.isNotEmpty()) {
                        // The countdown starts before the request is sent, so the button stays
                        // locked for 60 seconds whatever the request's outcome.
                        startCountDown()
                        controller.requestVerificationCode(phone, pictureVerificationCode)
                    }else{

                        var toast = Toast.makeText(this,R.string.please_fill_picture_verification,Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }else{
                    var toast = Toast.makeText(this,R.string.user_change_right_mobile,Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
            R.id.verifyNextButton -> {
                // Only emptiness is checked here; whether the code is right is decided in the
                // requestCheckVerificationCode callbacks.
                if(textVerificationCode.isNotEmpty()) {
                    checkTextVerificationCode()
                }else{
                    var toast = Toast.makeText(this,R.string.please_fill_verification,Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops any remaining ticks or onFinish from updating the button after the
        // activity is destroyed.
        cancelCountDown()
    }
}
