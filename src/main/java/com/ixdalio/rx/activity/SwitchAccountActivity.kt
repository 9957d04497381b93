/*
 * Lists the accounts stored with the current user and switches between them. onCreate fills
 * accountList once from UserManager, and AccountAdapter shows one row per account plus a final
 * row; taps on either kind of row reach a single callback by position. An account row signs in
 * through ApiUser.signIn with that account's id and login name, then either saves the user and
 * closes, or hands off to UserSureActivity. The final row clears the user and goes to
 * LoginActivity.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.baidu.idl.face.platform.ui.utils.StatusBarUtil
import com.ixdalio.qx.R
import com.ixdalio.rx.listener.OnRecyclerViewItemClickListener
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.RoundImageView
import com.longsichao.app.rx.base.image.BaseImage

import java.util.ArrayList

class SwitchAccountActivity : AppCompatActivity() {
    private var accountList = ArrayList<UserModel.AccountList>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_switch_account)
        initToolsBar()
        // When the stored user has no account list, only the final row is shown.
        UserManager.getUser(this).accountList?.let { accountList.addAll(it) }
        findViewById<RecyclerView>(R.id.listview).layoutManager = LinearLayoutManager(this)
        // The extra last row logs in with another account.
        val adapter = AccountAdapter(accountList) {
            // With two accounts, positions 0 and 1 sign in, while position 2, the extra row, fails
            // this test and logs out.
            if (it < accountList.size) {
                login(accountList[it].id, accountList[it].login_name)
            } else {
                UserManager.clearUser(this)
                sendBroadcast(Intent("LOGOUT_ACTION"))
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
        }
        findViewById<RecyclerView>(R.id.listview).adapter = adapter
    }

    private fun initToolsBar() {
        StatusBarUtil.setGradientColor(this, findViewById<Toolbar>(R.id.toolbar))
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.payment_ic_chevron_left)
        }
    }

    private fun login(id: String, loginName: String) {
        ApiUser.signIn(
            id,
            loginName,
            "",
            object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
                override fun onSuccess(model: UserModel.UserInfoModel?) {
                    model ?: return
                    // The new user is saved through UserManager only when no update is needed; the
                    // other branch opens UserSureActivity with the login and nick names and does
                    // not save the user.
                    if (!model.isNeedUpdate) {
                        UserManager.setUser(this@SwitchAccountActivity, model)
                        ToastUtils.showToast(this@SwitchAccountActivity, "账号切换成功")
                        // Accounts whose title is not yet set also open UserTitleActivity; either
                        // way this screen closes and "LOGIN_ACTION" is broadcast.
                        if (!model.isUpdateTitle) {
                            startActivity(
                                Intent(
                                    this@SwitchAccountActivity,
                                    UserTitleActivity::class.java
                                )
                            )
                        }
                        this@SwitchAccountActivity.finish()
                        sendBroadcast(Intent("LOGIN_ACTION"))
                    } else {
                        ToastUtils.showToast(this@SwitchAccountActivity, "账号切换成功")
                        val intent =
                            Intent(this@SwitchAccountActivity, UserSureActivity::class.java)
                        intent.putExtra("LOGIN_NAME", model.loginName)
                        intent.putExtra("NIKE_NAME", model.nickName)
                        startActivity(intent)
                        this@SwitchAccountActivity.finish()
                    }
                }

                override fun onFailure(status: Int, message: String) {
                    // Rebinding moves the check back to the account still signed in.
                    findViewById<RecyclerView>(R.id.listview).adapter?.notifyDataSetChanged()
                    ToastUtils.showToast(this@SwitchAccountActivity, message)
                }

                override fun onError(message: String) {
                    // An error takes the same path as a failure.
                    findViewById<RecyclerView>(R.id.listview).adapter?.notifyDataSetChanged()
                    ToastUtils.showToast(this@SwitchAccountActivity, message)
                }

            })
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar's up arrow, enabled in initToolsBar, closes the screen.
        if (item != null && item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The row kind depends only on the position: positions below list.size are accounts and the
     * one after them is the other-account row, so getItemCount is always one more than the list
     * size.
     */
    class AccountAdapter(
        private var list: List<UserModel.AccountList>,
        private var listener: OnRecyclerViewItemClickListener
    ) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var TYPE_1 = 0
        private val TYPE_2 = 1
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            // TYPE_1 inflates an account row and TYPE_2 the other-account row; both holders get
            // the same listener.
            if (viewType == TYPE_1) {
                val item = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_account_select, null, false)
                return ViewHolder1(item, listener)
            } else {
                val item = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_login_other_account, null, false)
                return ViewHolder2(item, listener)
            }
        }

        override fun getItemCount(): Int {
            return list.size + 1
        }

        override fun getItemViewType(position: Int): Int {
            return if (position < list.size) TYPE_1 else TYPE_2
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ViewHolder1) {
                val itemView = holder.itemView
                // The check shows only on the row whose login_name equals the login name
                // UserManager holds. Other-account rows (ViewHolder2) get no binding.
                if (UserManager.getLoginName(itemView.context) == list[position].login_name) {
                    itemView.findViewById<ImageView>(R.id.checked).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<ImageView>(R.id.checked).visibility = View.GONE
                }
                itemView.findViewById<TextView>(R.id.login_name).text = list[position].login_name
                BaseImage.showImage(
                    list[position].avatar_url,
                    itemView.findViewById<RoundImageView>(R.id.user_avatar)
                )
            }
        }
    }

    /**
     * Holder for account rows; onBindViewHolder fills it, and the holder only wires the tap.
     */
    class ViewHolder1(itemView: View, listener: OnRecyclerViewItemClickListener) :
        RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // The check shows on tap before sign-in finishes. Other rows change only when
                // rebound, as a failed sign-in does.
                it.findViewById<ImageView>(R.id.checked).visibility = View.VISIBLE
                // layoutPosition is read at tap time, so the callback gets the row's current
                // position, which is its index into accountList.
                listener.onClick(layoutPosition)
            }
        }
    }

    class ViewHolder2(itemView: View, listener: OnRecyclerViewItemClickListener) :
        RecyclerView.ViewHolder(itemView) {
        init {
            // The other-account row passes its position, which is always list.size, and that sends
            // the activity down its logout branch.
            itemView.setOnClickListener {
                listener.onClick(layoutPosition)
            }
        }
    }
}
