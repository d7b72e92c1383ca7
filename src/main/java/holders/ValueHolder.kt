/*
 * Exposes one read-only value of any type, possibly null.
 */
package holders

interface ValueHolder {
    val value: Any?
}
