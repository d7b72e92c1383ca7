/*
 * Looks up by linear scan: fromChar('g') gives GRANTED, and fromChar('x') gives UNINITIALIZED.
 */
package measurement

object StatusCodes {
    // An unknown code gives UNINITIALIZED.
    fun fromChar(c: Char): Status = Status.values().firstOrNull { it.code == c } ?: Status.UNINITIALIZED
}
