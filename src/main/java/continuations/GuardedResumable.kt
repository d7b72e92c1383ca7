/*
 * Wraps a continuation and forwards its context unchanged, so dispatch and job stay those of the
 * delegate.
 */
package continuations

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** Passes on the first resume only; a second one throws IllegalStateException. */
class GuardedResumable(private val delegate: Continuation<Any?>) : Continuation<Any?> {
    private val resumed = AtomicBoolean(false)

    override val context: CoroutineContext
        get() = delegate.context

    override fun resumeWith(result: Result<Any?>) {
        // compareAndSet lets exactly one caller win even when two resume concurrently; the other
        // throws before delegate sees its result.
        check(resumed.compareAndSet(false, true)) { "Already resumed" }
        delegate.resumeWith(result)
    }
}
