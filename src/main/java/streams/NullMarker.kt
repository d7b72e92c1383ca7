/*
 * One shared marker instance; the private constructor keeps it the only one.
 */
package streams

/** Stands for null where a container can't hold null. */
class NullMarker private constructor() {
    companion object {
        @JvmField
        val VALUE = NullMarker()
    }
}
