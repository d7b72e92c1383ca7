/*
 * Each state has one distinct character; StatusCodes.fromChar reverses the mapping.
 */
package measurement

/** Consent states, each with its one-character code. */
enum class Status(val code: Char) {
    UNINITIALIZED('-'),
    POLICY('p'),
    DENIED('d'),
    GRANTED('g'),
}
