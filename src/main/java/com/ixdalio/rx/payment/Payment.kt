/*
 * Stands in for the app's billing (payment.Payment and its pay screen), which can't be had: an
 * order is placed on the server and stays unpaid; only a test's own call (the server's __pay)
 * may mark it paid. The pay screen answers PAID (176) only for an order the server says is paid.
 */
package com.ixdalio.rx.payment

import android.app.Activity
import android.content.Intent
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.utils.ToastUtils

object Payment {

    /** The request code the pay screen is started for. */
    const val REQUEST_PAY = 10000

    /** The pay screen's result once its order is paid. */
    const val PAID = 176

    /** Places an order of the course for the user and opens the pay screen for it. */
    fun courseOrder(activity: Activity, loginName: String, courseId: String) {
        Network.postString("payment/courseOrder", mapOf("loginName" to loginName, "courseId" to courseId),
            object : Network.OnResponseStringListener {
                override fun onSuccess(result: String) {
                    activity.startActivityForResult(
                        Intent(activity, PaymentActivity::class.java).putExtra(PaymentActivity.ORDER_ID, result),
                        REQUEST_PAY
                    )
                }

                override fun onFailure(status: Int, message: String) {
                    ToastUtils.showToast(activity, message)
                }

                override fun onError(message: String) {
                    ToastUtils.showToast(activity, message)
                }
            })
    }
}
