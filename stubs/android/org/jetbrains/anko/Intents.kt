// Stand-in for Anko's intent helpers (org.jetbrains.anko, not served by any registry):
// only the members this app calls (Context.startActivity<T>(vararg pairs)).
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import java.io.Serializable

/** Starts activity T from this context, with each pair put into the intent as an extra. */
inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    startActivity(intentWithExtras(Intent(this, T::class.java), params))
}

/**
 * Puts every pair into [intent] as an extra under its key, using the putExtra overload of the
 * value's type, and returns the intent. A null value is stored as a null extra. A value of any
 * other type throws IllegalArgumentException.
 */
@PublishedApi
internal fun intentWithExtras(intent: Intent, params: Array<out Pair<String, Any?>>): Intent {
    for ((key, value) in params) {
        when (value) {
            null -> intent.putExtra(key, null as Serializable?)
            is String -> intent.putExtra(key, value)
            is CharSequence -> intent.putExtra(key, value)
            is Int -> intent.putExtra(key, value)
            is Long -> intent.putExtra(key, value)
            is Short -> intent.putExtra(key, value)
            is Byte -> intent.putExtra(key, value)
            is Char -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            is Double -> intent.putExtra(key, value)
            is Float -> intent.putExtra(key, value)
            // Parcelable is checked before Serializable so a class that is both travels as a Parcelable.
            is Parcelable -> intent.putExtra(key, value)
            // Also covers primitive and object arrays, which are Serializable.
            is Serializable -> intent.putExtra(key, value)
            else -> throw IllegalArgumentException(
                "Extra \"$key\" has unsupported type ${value.javaClass.name}"
            )
        }
    }
    return intent
}
