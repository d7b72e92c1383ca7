package checks

import util.Support

object Require {
    fun checkNotEmpty(s: String?): String {
        if (s.isNullOrEmpty()) {
            throw IllegalArgumentException("Given String is empty or null")
        }
        return s
    }

    fun <T> checkNotNull(value: T?): T = Support.checkNotNull(value, "null reference")
}
