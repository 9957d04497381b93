/*
 * Turns the texts of a DialogBuilder, carried in the fragment's arguments bundle, into an
 * AlertDialog, and passes each button's click to the listener. The listener is held only in a
 * field, so a fragment that the system recreates has no listener until it is set again.
 */
package com.ixdalio.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/** A message with up to three buttons, built from a [DialogBuilder]; the listener hears the buttons. */
class CommonDialogFragment : DialogFragment() {

    interface OnFragmentInteractionListener {
        fun onPostiveClick(dialog: Dialog)
        fun onNegativeLick(dialog: Dialog)
        fun onNeutralLick(dialog: Dialog)
    }

    companion object {
        private const val ARG_BUILDER = "builder"

        /**
         * The builder travels in the arguments rather than in a field, so the texts are still
         * there when the fragment is recreated; this works because DialogBuilder is Serializable.
         */
        fun newInstance(builder: DialogBuilder) = CommonDialogFragment().apply {
            arguments = Bundle().apply { putSerializable(ARG_BUILDER, builder) }
        }
    }

    private var listener: OnFragmentInteractionListener? = null

    fun setFragmentInteractionListener(listener: OnFragmentInteractionListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // When there are no arguments, an empty DialogBuilder is used, which gives a dialog with
        // no title, no message and no buttons.
        val texts = arguments?.getSerializable(ARG_BUILDER) as DialogBuilder? ?: DialogBuilder()
        val alert = AlertDialog.Builder(requireContext()).setTitle(texts.title).setMessage(texts.message)
        // A button is added only when its text is non-null, and requireDialog() runs at click
        // time, when the dialog already exists.
        texts.positiveText?.let { alert.setPositiveButton(it) { _, _ -> listener?.onPostiveClick(requireDialog()) } }
        texts.negativeText?.let { alert.setNegativeButton(it) { _, _ -> listener?.onNegativeLick(requireDialog()) } }
        texts.neutralText?.let { alert.setNeutralButton(it) { _, _ -> listener?.onNeutralLick(requireDialog()) } }
        return alert.create()
    }
}
