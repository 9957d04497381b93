/*
 * Stands in for the app's pay screen (see Payment): it shows the order and, on "我已支付",
 * asks the server whether it is paid; only then it answers Payment.PAID.
 */
package com.ixdalio.rx.payment

import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.utils.ToastUtils

class PaymentActivity : BaseActivity() {

    companion object {
        const val ORDER_ID = "orderId"
    }

    private val orderId: String
        get() = intent.getStringExtra(ORDER_ID) ?: ""

    override fun getLayoutId(): Int = R.layout.activity_plain_page

    override fun initTitleBar() {
        commonTitleTv?.text = "订单支付"
        findViewById<TextView>(R.id.next_button).apply {
            text = "我已支付"
            visibility = android.view.View.VISIBLE
            setOnClickListener { checkPaid() }
        }
    }

    override fun initSubView() {
        findViewById<TextView>(R.id.plain_page_text).text = "订单号: $orderId"
    }

    private fun checkPaid() {
        Network.postString("payment/orderStatus", mapOf("orderId" to orderId), object : Network.OnResponseStringListener {
            override fun onSuccess(result: String) {
                if (result == "paid") {
                    setResult(Payment.PAID)
                    finish()
                } else {
                    ToastUtils.showToast(context, "订单未支付")
                }
            }

            override fun onFailure(status: Int, message: String) {
                ToastUtils.showToast(context, message)
            }

            override fun onError(message: String) {
                ToastUtils.showToast(context, message)
            }
        })
    }
}
