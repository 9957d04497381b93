/*
 * Lets the user enter a new password for the phone number passed in by the caller and submits it
 * through ResetPassController. A watcher copies the input into newPass, and the confirm button
 * checks its length. The controller's callback shows a toast and closes the screen only on
 * success.
 */
package com.ixdalio.rx.activity

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton

import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.controller.ResetPassController
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.view.ResetPassView

class ResetPassActivity: BaseActivity(), ResetPassView, View.OnClickListener {
    /**
     * The controller is given this activity as its ResetPassView.
     */
    private val controller = ResetPassController(this)
    private lateinit var phone: String
    private var newPass = ""
    override fun getLayoutId(): Int {
        return R.layout.activity_reset_pass
    }

    override fun initSubView() {
    }

    override fun initTitleBar() {
    }

    override fun initData() {
        commonTitleTv?.text = getText(R.string.reset_password)
        initPhone()
        initNewPasswordWatcher()
        findViewById<AppCompatButton>(R.id.resetPassNewConfirmButton).setOnClickListener(this)
    }

    private fun initPhone(){
        // Requires the "PHONE" extra; if it is absent, the !! throws.
        phone = intent.getStringExtra("PHONE")!!
    }

    private fun initNewPasswordWatcher(){
        findViewById<EditText>(R.id.resetPassNew).addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // The value is trimmed, so a password padded with spaces is stored and measured
                // without them.
                newPass = s.toString().trim()
            }

        })
    }

    private fun resetPassword(){
        controller.resetPassword(newPass, phone, object: Network.OnResponseBaseListener{
            override fun onSuccess() {
                val toast = Toast.makeText(this@ResetPassActivity, R.string.modify_success, Toast.LENGTH_SHORT)
                toast.show()
                finish()
            }

            // Failure and error show the same message and keep the screen open for another try.
            override fun onFailure(status: Int, message: String) {
                val toast = Toast.makeText(this@ResetPassActivity, R.string.modify_failed, Toast.LENGTH_SHORT)
                toast.show()
            }

            override fun onError(message: String) {
                val toast = Toast.makeText(this@ResetPassActivity, R.string.modify_failed, Toast.LENGTH_SHORT)
                toast.show()
            }
        })
    }

    override fun onClick(v: View?) {
        when(v?.id){
            com.ixdalio.app.zyjnts.hebei.xingtai.R.id.resetPassNewConfirmButton->{
                // A password of fewer than 8 characters after trimming is rejected: 7 shows a
                // toast, while 8 is submitted.
                if (newPass.length < 8){
                    val toast = Toast.makeText(this, R.string.please_input_new_pass, Toast.LENGTH_SHORT)
                    toast.show()
                }else{
                    resetPassword()
                }
            }
        }
    }
}
