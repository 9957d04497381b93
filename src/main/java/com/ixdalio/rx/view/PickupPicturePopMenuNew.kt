/*
 * Shows a bottom-anchored dialog with take-picture, choose-from-album and cancel buttons. All
 * three buttons pass the clicked view to the single listener set through setOnPopClickListener and
 * then close the dialog. The caller therefore tells the buttons apart by the view's id. The
 * companion carries request codes 1000 and 1001 for image picking and storage-read permission. The
 * show override removes any earlier attachment of this instance first.
 */
package com.ixdalio.rx.view

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.ixdalio.qx.R

class PickupPicturePopMenuNew : DialogFragment() {

    /**
     * Optional. If it is unset, the buttons only close the dialog.
     */
    private var onPopClickListener: ((View) -> Unit)? = null

    fun setOnPopClickListener(onPopClickListener: (View) -> Unit): PickupPicturePopMenuNew {
        this.onPopClickListener = onPopClickListener
        return this
    }

    companion object {

        /**
         * 选择图片的Request Code
         */
        const val PICK_IMAGE_REQUEST_CODE: Int = 1000

        /**
         * 相册读取权限
         */
        const val READ_EXTERNAL_STORAGE_REQUEST_CODE: Int = 1001

        @JvmStatic
        fun newInstance(): PickupPicturePopMenuNew = PickupPicturePopMenuNew()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.pickup_picture_popup_window, container, false)

        rootView.findViewById<AppCompatButton>(R.id.ppTakePictureButton).setOnClickListener {
            //拍照
            onPopClickListener?.invoke(it)
            // Closes the underlying Dialog object directly instead of calling the fragment's
            // dismiss.
            dialog?.dismiss()
        }

        rootView.findViewById<AppCompatButton>(R.id.ppSelectButton).setOnClickListener {
            //相册选择
            onPopClickListener?.invoke(it)
            dialog?.dismiss()
        }
        rootView.findViewById<AppCompatButton>(R.id.ppCancelButton).setOnClickListener {
            onPopClickListener?.invoke(it)
            dialog?.dismiss()
        }
        // Anchors the window at the bottom of the screen. The transparent background set below
        // leaves only the inflated layout visible.
        dialog?.window?.attributes?.run {
            gravity = Gravity.BOTTOM
        }
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return rootView
    }


    override fun show(manager: FragmentManager, tag: String?) {
        // Uses the same remove-then-show sequence as the login dialog: any exception is printed
        // and swallowed, so the dialog just does not appear.
        try {
            val ft = manager.beginTransaction()
            ft.remove(this).commitAllowingStateLoss()
            super.show(manager, tag)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
