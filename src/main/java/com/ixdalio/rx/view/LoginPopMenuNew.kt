/*
 * Presents a bottom-anchored login prompt dialog that opens the login screen, optionally opens the
 * register screen, or just closes. Each button dismisses the dialog after its action. The register
 * option becomes visible only when the stored preference allows registration. The show override
 * first removes any earlier attachment of this same instance before showing it again.
 */
package com.ixdalio.rx.view

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.LoginActivity
import com.ixdalio.rx.activity.RegisterActivity
import com.ixdalio.rx.utils.PreferenceUtils

class LoginPopMenuNew : DialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): LoginPopMenuNew = LoginPopMenuNew()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set here in onCreate because it must be in place before the dialog is
        // created.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.login_popup_window, container, false)
        rootView.findViewById<TextView>(R.id.need_login).setOnClickListener {
            //跳转登录页面
            startActivity(Intent(activity, LoginActivity::class.java))
            dismiss()
        }
        // Without a context, the register entry keeps the layout's own visibility. Its click
        // listener below is attached either way.
        context?.let {
            val preferenceUtils = PreferenceUtils(it)
            if(preferenceUtils.isEnableRegister()) {
                rootView.findViewById<TextView>(R.id.need_register).visibility = View.VISIBLE
            }
        }
        rootView.findViewById<TextView>(R.id.need_register).setOnClickListener {
            //跳转注册页面
            startActivity(Intent(activity, RegisterActivity::class.java))
            dismiss()
        }
        rootView.findViewById<Button>(R.id.close_btn).setOnClickListener {
            dismiss()
        }
        dialog?.window?.attributes?.run {
            gravity = Gravity.BOTTOM
        }
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return rootView
    }


    override fun show(manager: FragmentManager, tag: String?) {
        try {
            // Removing this fragment in its own transaction, committed even after state is saved,
            // lets the same instance be shown again. Any exception from this step or from
            // super.show is printed and swallowed, so the dialog simply does not appear.
            val ft = manager.beginTransaction()
            ft.remove(this).commitAllowingStateLoss()
            super.show(manager, tag)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
