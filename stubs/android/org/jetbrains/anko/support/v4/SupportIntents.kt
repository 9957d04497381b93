// Stand-in for Anko's support-fragment intent helpers (org.jetbrains.anko.support.v4, not served by
// any registry): only the members this app calls (Fragment.startActivity<T>(vararg pairs)).
package org.jetbrains.anko.support.v4

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import org.jetbrains.anko.intentWithExtras

/**
 * Starts activity T from this fragment, with each pair put into the intent as an extra. The
 * fragment must be attached, as requireContext() throws otherwise.
 */
inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) {
    startActivity(intentWithExtras(Intent(requireContext(), T::class.java), params))
}
