/*
 * Shared helpers. Reading appContext before it is set throws, and checkNotNull throws with the
 * given message on null.
 */
package util

import android.content.Context
import androidx.core.util.Preconditions

object Support {
    // The application's context, set by the host at start-up.
    lateinit var appContext: Context

    fun <T> checkNotNull(value: T?, message: String): T = Preconditions.checkNotNull(value, message)
}
