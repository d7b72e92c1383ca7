/*
 * The private constructor leaves INSTANCE as the only instance, so an identity check against it
 * works.
 */
package datastate

class EmptyState private constructor() : CacheState(0) {
    companion object {
        @JvmField
        val INSTANCE = EmptyState()
    }
}
