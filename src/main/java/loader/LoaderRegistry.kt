/*
 * Process-wide singleton reached through get(). Its state moves among LOADING, LOADED and FAILED,
 * starting at LOADING.
 */
package loader

import java.util.concurrent.locks.ReentrantReadWriteLock

/** The shared loader state; initCallbacks wait for loading and are guarded by lock. */
class LoaderRegistry private constructor() {
    val lock = ReentrantReadWriteLock()
    val initCallbacks: MutableSet<Any?> = HashSet()

    /**
     * Volatile so a state written on one thread is seen by loadState on another without taking
     * lock.
     */
    @Volatile
    var state: Int = LOADING

    fun loadState(): Int = state

    companion object {
        const val LOADING: Int = 0
        const val LOADED: Int = 1
        const val FAILED: Int = 2

        private val INSTANCE = LoaderRegistry()

        fun get(): LoaderRegistry = INSTANCE
    }
}
