package checks

object Require {
    fun checkNotEmpty(s: String?): String {
        if (s.isNullOrEmpty()) {
            throw IllegalArgumentException("Given String is empty or null")
        }
        return s
    }

    fun <T> checkNotNull(value: T?): T {
        if (value == null) {
            throw NullPointerException("null reference")
        }
        return value
    }
}
