package com.ixdalio.planmodulekotlin

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.UserManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

val app: Context get() = RuntimeEnvironment.getApplication()

fun signIn(loginName: String) {
    UserManager.setUser(app, UserModel.UserInfoModel().apply { id = "u-$loginName"; this.loginName = loginName })
}

/** Puts the device on [type] (ConnectivityManager.TYPE_*), or offline for null. */
fun network(type: Int?) {
    val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val info = type?.let {
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
    }
    shadowOf(manager).setActiveNetworkInfo(info)
    if (type != null) shadowOf(manager).setNetworkInfo(type, info)
}

/** Lays out the list so its rows exist, and answers row [position]. */
fun RecyclerView.row(position: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
    layout(0, 0, 1080, 4000)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** Binds row [position] of [adapter] on its own, as the list would. */
fun <VH : RecyclerView.ViewHolder> bind(adapter: RecyclerView.Adapter<VH>, position: Int): View {
    val holder = adapter.onCreateViewHolder(FrameLayout(app), 0)
    adapter.onBindViewHolder(holder, position)
    return holder.itemView
}

/** The drawable resource a view's background was made from. */
fun View.backgroundRes(): Int = shadowOf(background).createdFromResId
