// Stand-in for Anko's view property helpers (org.jetbrains.anko, not served by any registry):
// only the members this app calls (textColor on TextView, backgroundColor on View).
package org.jetbrains.anko

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView

/** The text colour of this TextView. Setting it calls setTextColor; reading it gives the colour now drawn. */
var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

/**
 * The background colour of this View. Setting it calls setBackgroundColor. Reading it works only
 * while the background is a plain ColorDrawable, and throws otherwise.
 */
var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color
        ?: throw UnsupportedOperationException("The background of this view is not a plain colour")
    set(value) = setBackgroundColor(value)
