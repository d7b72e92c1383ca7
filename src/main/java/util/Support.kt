package util

import android.content.Context

object Support {
    // The application's context, set by the host at start-up.
    lateinit var appContext: Context

    fun <T> checkNotNull(value: T?, message: String): T {
        if (value == null) {
            throw NullPointerException(message)
        }
        return value
    }
}
