/*
 * Holds a dialog's title, message and button texts. They are filled through chained setters that
 * each return this builder, and the class is Serializable so it can be carried in a fragment's
 * arguments.
 */
package com.ixdalio.dialog

import java.io.Serializable

/** The texts of a [CommonDialogFragment]; a button without text is left out. */
class DialogBuilder : Serializable {
    var title: String? = null
        private set
    var message: String? = null
        private set
    var positiveText: String? = null
        private set
    var negativeText: String? = null
        private set
    var neutralText: String? = null
        private set

    /**
     * Passing null clears a value; for a button text, that drops the button.
     */
    fun setTitle(title: String?) = apply { this.title = title }
    fun setMessage(message: String?) = apply { this.message = message }
    fun setPositiveText(text: String?) = apply { positiveText = text }
    fun setNegativeText(text: String?) = apply { negativeText = text }
    fun setNeutralText(text: String?) = apply { neutralText = text }
}
