/*
 * Covers small helpers reached through Dispatcher and FirebaseUtils. These include providers that
 * hand out a context, a package name or fresh registries, and a shared default instance. Also
 * covered are status parsing, DTMF character checks, a flow wrapper that guards its collector, a
 * continuation that may resume only once, and log tags shortened by SDK level. The run helper
 * starts a suspend block on a chosen context and returns its result only when the block finished
 * without suspending; otherwise it returns null.
 */
package app

import app.handlers.Dispatcher
import app.support.FirebaseUtils
import functions.FunctionRegistry
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlinx.coroutines.flow.FlowCollector
import measurement.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import android.os.Build

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    /**
     * A context element with its own key, used to emit from a coroutine context other than the
     * collector's.
     */
    private class Other : AbstractCoroutineContextElement(Key) {
        companion object Key : CoroutineContext.Key<Other>
    }

    private fun run(context: CoroutineContext, block: suspend () -> Unit): Result<Unit>? {
        var result: Result<Unit>? = null
        // startCoroutine runs the block synchronously until its first suspension, so result is
        // already set on return only when nothing suspended.
        block.startCoroutine(Continuation(context) { result = it })
        return result
    }

    @Test
    fun providersAndDefault() {
        val app = RuntimeEnvironment.getApplication()
        val contextSource = Dispatcher(app, 2)
        assertSame(app, contextSource.get())
        // A provider wrapped around the context provider yields the package name.
        assertEquals(app.packageName, Dispatcher(contextSource, 6).get())
        val registries = Dispatcher(0)
        assertTrue(registries.get() is FunctionRegistry)
        // Each get builds a new registry.
        assertNotSame(registries.get(), registries.get())
        // getDefault returns one shared instance whose kind is 1.
        assertSame(Dispatcher.getDefault(), Dispatcher.getDefault())
        assertEquals(1, Dispatcher.getDefault().kind)
    }

    @Test
    fun statusCodesAndDtmf() {
        assertEquals(Status.GRANTED, Dispatcher.fromString("g").target)
        // Null, empty, two-letter and unknown codes all fall back to UNINITIALIZED.
        assertEquals(listOf(Status.UNINITIALIZED), listOf(null, "", "gg", "?").map { Dispatcher.fromString(it).target }.distinct())
        // Of the ASCII codes, only the twelve keypad characters count as DTMF. In code order, '#'
        // and '*' come before the digits.
        assertEquals("#*0123456789", (0..127).filter { Dispatcher.isDtmfChar(it) }.map { it.toChar() }.joinToString(""))
    }

    @Test
    fun collectGuardsContextAndEnd() {
        val got = ArrayList<Any?>()
        var late: FlowCollector<Any?>? = null
        val stream = Dispatcher { collector: FlowCollector<Any?> ->
            collector.emit(1)
            late = collector
        }
        // Collection completes normally after a single emit. The collector is kept so the test can
        // try emitting after collection has ended.
        assertTrue(run(EmptyCoroutineContext) { stream.collect { got.add(it) } }!!.isSuccess)
        assertEquals(listOf<Any?>(1), got)
        // Emitting through a collector after its collect has returned fails with
        // IllegalStateException.
        assertTrue(run(EmptyCoroutineContext) { late!!.emit(2) }!!.exceptionOrNull() is IllegalStateException)

        // This flow emits from a coroutine whose context holds the Other element instead of the
        // collector's context.
        val foreign = Dispatcher { collector: FlowCollector<Any?> -> run(Other()) { collector.emit(3) }!!.getOrThrow() }
        // The context change during emit is rejected, and no value reaches the downstream.
        assertTrue(run(EmptyCoroutineContext) { foreign.collect { got.add(it) } }!!.exceptionOrNull() is IllegalStateException)
        assertEquals(listOf<Any?>(1), got)
    }

    @Test
    fun runWithContinuationResumesOnce() {
        val resumed = ArrayList<Any?>()
        var guarded: Continuation<Any?>? = null
        // The block receives a wrapping continuation, which the test keeps so it can resume it
        // from outside.
        @Suppress("UNCHECKED_CAST")
        FirebaseUtils.runWithContinuation({ guarded = it as Continuation<Any?> }, Continuation(EmptyCoroutineContext) { resumed.add(it.getOrNull()) })
        guarded!!.resumeWith(Result.success("a"))
        assertEquals(listOf<Any?>("a"), resumed)
        // A second resume throws IllegalStateException, and the downstream sees only the first
        // value.
        assertTrue(runCatching { guarded.resumeWith(Result.success("b")) }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun tagsAndLogging() {
        // At the test's SDK level, the 15-character name is kept whole after the "TRuntime."
        // prefix.
        assertEquals("TRuntime.abcdefghijklmno", FirebaseUtils.tagFor("abcdefghijklmno"))
        // At SDK 25 the name is cut by one character: "TRuntime." plus 14 characters makes 23, the
        // log tag length limit on Android before API 26.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        try {
            assertEquals("TRuntime.abcdefghijklmn", FirebaseUtils.tagFor("abcdefghijklmno"))
        } finally {
            // SDK_INT is a static field shared with later tests, so it is set back to 35 even when
            // the assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        // The logging calls are only checked not to throw.
        FirebaseUtils.logDebug("t", "v %s", 1)
        FirebaseUtils.logError(Exception("e"), "t", "m")
    }
}
