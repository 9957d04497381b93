/*
 * Asks ApiApp.protocol for the agreement type the extra gives, or 9991 when the extra is absent.
 * Both the title and the text come from the answer, so the title bar stays empty until the answer
 * arrives.
 */
package com.ixdalio.rx.activity

import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.network.app.ProtocolModel
import com.ixdalio.rx.utils.ToastUtils

/**
 * Shows the agreement the "ProtocolType" extra names (9991 registration, 9994 face
 * authentication service), as the server has it.
 */
class ProcotolActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_procotol

    override fun initData() {
        ApiApp.protocol(intent.getIntExtra("ProtocolType", 9991), object : Network.OnResponseModelListener<ProtocolModel> {
            override fun onSuccess(model: ProtocolModel?) {
                // A null model leaves the screen as it is.
                model ?: return
                commonTitleTv?.text = model.title
                findViewById<TextView>(R.id.protocol_content).text = model.content
            }

            // Failures only show a toast, so the screen stays blank.
            override fun onFailure(status: Int, message: String) {
                ToastUtils.showToast(context, message)
            }

            override fun onError(message: String) {
                ToastUtils.showToast(context, message)
            }
        })
    }
}
