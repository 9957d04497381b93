/*
 * Collects a real name and an ID number, checks them, and then sends the user either to an ID card
 * upload screen or straight to face verification. Text watchers keep the name and idCard fields in
 * step with the inputs, and the next button validates them. The upload screen reports back through
 * a launcher registered in initData. Only result code 17 with a true "upload" extra moves on to
 * face verification, and a successful verification sets result 17 and closes this screen.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.face.FaceKit

import org.jetbrains.anko.backgroundColor

class RealNameAuthActivity : BaseActivity() {
    /**
     * Defaults to true; the launching intent's "uploadIdCard" extra overrides it.
     */
    private var uploadIdCard = true
    /**
     * name and idCard hold trimmed copies of the inputs and change only through the text watchers.
     */
    private var name: String = ""
    private var idCard: String = ""
    private var uploadIdCardActivityResultLauncher: ActivityResultLauncher<Intent>? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_real_name_auth
    }

    override fun initSubView() {
    }

    override fun initTitleBar() {
    }

    override fun initData() {
        commonTitleTv?.text = getText(R.string.real_name_auth)
        window.decorView.backgroundColor = ContextCompat.getColor(this, R.color.background)
        // The watchers are attached before the prefill below, so calling setText on those fields
        // also fills in name and idCard.
        initRealNameWatcher()
        initIdWatcher()
        findViewById<AppCompatButton>(R.id.realNameNextButton).setOnClickListener {
            goToFacePick()
        }
        val realName = intent.getStringExtra("realName")
        // This local shadows the idCard field; the field changes only when setText fires the
        // watcher.
        val idCard = intent.getStringExtra("idCard")
        uploadIdCard = intent.getBooleanExtra("uploadIdCard", true)
        // Prefill happens only when both values are present; if either is null or empty, both
        // inputs are left alone and the hint is not shown here.
        if (!realName.isNullOrEmpty() && !idCard.isNullOrEmpty()){
            findViewById<AppCompatEditText>(R.id.realName).setText(realName)
            findViewById<AppCompatEditText>(R.id.realNameId).setText(idCard)
            findViewById<AppCompatTextView>(R.id.realNameAutoFillHit).visibility = View.VISIBLE
        }
        uploadIdCardActivityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){
            when {
                // Any other result code, or a missing or false "upload" extra, leaves the user on
                // this screen.
                it.resultCode == 17 -> {
                    it.data?.getBooleanExtra("upload", false)?.let {checked ->
                        if (checked){
                            goToFaceCollection()
                        }
                    }
                }
            }
        }
    }

    private fun initRealNameWatcher(){
        findViewById<AppCompatEditText>(R.id.realName).addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                name = s.toString().trim()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
    }

    private fun initIdWatcher(){
        findViewById<AppCompatEditText>(R.id.realNameId).addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                idCard = s.toString().trim()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
    }

    private fun goToUploadIdCard(){
        // Does nothing if the launcher has not been registered yet.
        uploadIdCardActivityResultLauncher?.let {
            val intent = Intent(this, UploadIdCardActivity::class.java)
            intent.putExtra("realName", name)
            intent.putExtra("idCard", idCard)
            // The caller's simple class name is sent as the "from" extra.
            intent.putExtra("from", this::class.simpleName)
            it.launch(intent)
        }
    }

    private fun goToFaceCollection(){
        // A false result leaves the screen open with no message; a true result shows a toast, sets
        // result 17 and closes the screen.
        FaceKit.realNameAuth(this, name, idCard){
            if (it){
                var toast = Toast.makeText(this, getText(R.string.auth_success),Toast.LENGTH_SHORT)
                toast.show()
                setResult(17)
                finish()
            }
        }
    }

    private fun checkUploadIdCard(){
        // When uploadIdCard is false, the upload screen is skipped and face verification starts
        // directly.
        if (uploadIdCard){
            goToUploadIdCard()
        }else{
            goToFaceCollection()
        }
    }

    /**
     * The checks run in order and stop at the first failure, each showing its own toast.
     */
    private fun goToFacePick(){
        if (name.isEmpty()){
            val toast = Toast.makeText(this, getText(R.string.please_fill_name), Toast.LENGTH_SHORT)
            toast.show()
            return
        }
        if (idCard.isEmpty()){
            val toast = Toast.makeText(this, getText(R.string.please_fill_id), Toast.LENGTH_SHORT)
            toast.show()
            return
        }
        // Only a minimum length is enforced: 17 characters is rejected, 18 or more passes, and the
        // characters themselves are not checked.
        if (idCard.length < 18){
            val toast = Toast.makeText(this, getText(R.string.please_input_right_id_card), Toast.LENGTH_SHORT)
            toast.show()
            return
        }
        // Personal data (name, ID number) is not written to the log
        Log.d(RealNameAuthActivity::class.simpleName, "name and id entered")
        checkUploadIdCard()
    }
}
