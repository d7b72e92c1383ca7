/*
 * Wraps a FlowCollector so that values pass through only from the expected coroutine context and
 * only until release. Both checks run on every emit before the value is handed to the wrapped
 * collector.
 */
package streams

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes each value on while the collection runs in the collecting coroutine's context; an emit from
 * another context, or after releaseIntercepted, throws IllegalStateException.
 */
class GuardedCollector(private val collector: FlowCollector<Any?>, private val context: CoroutineContext) : FlowCollector<Any?> {
    /**
     * Volatile, so a release made on another thread is seen by the next emit.
     */
    @Volatile
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Flow collection has ended; emit is no longer allowed" }
        check(coroutineContext == context) {
            "Flow invariant is violated: emission from another coroutine context ($coroutineContext, expected $context)"
        }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
