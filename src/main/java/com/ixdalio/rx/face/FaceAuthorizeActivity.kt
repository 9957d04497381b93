/*
 * Shows a consent screen before a face liveness check and reports the outcome through a shared
 * callback. onCreate reads the request from the intent, builds a clickable agreement link, picks a
 * title from the request's API type, and hands the request to FaceLinvenessConfig when the
 * authorize button is tapped. The liveness screen's result returns in onActivityResult under
 * FACE_LIVENESS_REQUEST_CODE, which sets is_authorized and calls faceListener.
 */
package com.ixdalio.rx.face

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.baidu.idl.face.platform.ui.utils.StatusBarUtil
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.ProcotolActivity
import kotlinx.android.synthetic.main.activity_face_authorize.*

class FaceAuthorizeActivity : AppCompatActivity() {

    companion object {
        /**
         * Held in the companion object, so it outlives any one activity instance; callers assign
         * it before launch, and it keeps the last assigned callback until replaced.
         */
        var faceListener: ((isAuthorized: Boolean) -> Unit) = {}
        var is_authorized: Boolean = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra, or one of another type, falls back to a default FaceRequestData instead
        // of failing.
        val requestData =
            intent.getParcelableExtra<Parcelable>(FaceKit.FACE_REQUEST_DATA) as? FaceRequestData
                ?: FaceRequestData()

        val verifyApiType = requestData.apiType

        setContentView(R.layout.activity_face_authorize)
        StatusBarUtil.setGradientColor(this, toolbar)
        StatusBarUtil.setDarkMode(this)
        toolbar.setNavigationIcon(R.drawable.ic_back)
        toolbar.setNavigationOnClickListener {
            // 调用监听器，传递取消状态
            is_authorized = false
            faceListener(false)
            finish()
        }
        var text =
            SpannableString("使用服务即视为您已阅读并同意《认证服务协议》").apply {
                // The span runs from the opening 《 through the closing 》 (the end index is
                // exclusive, hence the +1), so only the bracketed agreement title is clickable and
                // tinted.
                setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        startActivity(Intent(this@FaceAuthorizeActivity, ProcotolActivity::class.java).apply {
                            putExtra("ProtocolType", 9994)
                        })
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = Color.parseColor("#FF1565C0")
                    }

                },
                    indexOf("《"), indexOf("》") + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
        // ClickableSpan receives taps only when the TextView has LinkMovementMethod set.
        findViewById<TextView>(R.id.authorize_tv).movementMethod = LinkMovementMethod.getInstance()
        authorize_tv.text = text

        to_authorize.setOnClickListener {
            FaceLinvenessConfig().faceQueryAndStartActivity(this, requestData)
        }

        // RealNameAuth falls into the else branch here and is then overwritten below with a string
        // resource.
        tool_title.text = if (verifyApiType == FaceVerifyApiType.Verify || verifyApiType == FaceVerifyApiType.ScanVerify) {
            "身份验证"
        } else {
            "身份认证"
        }
        if (verifyApiType == FaceVerifyApiType.RealNameAuth) {
            tool_title.text = getText(R.string.real_name_auth)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FaceLinvenessConfig.FACE_LIVENESS_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                is_authorized = true
                faceListener(true)
                finish()
            } else {
                // On a failed or cancelled check the activity stays open with the button
                // relabelled for a retry, and the listener hears false on each failed try.
                to_authorize.text = "重新验证人脸"
                faceListener(false)
            }
        }
    }
}
