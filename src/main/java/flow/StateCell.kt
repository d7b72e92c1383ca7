/*
 * Holds one value in an AtomicReference that never contains null. A null initial value is replaced
 * by NullMarker.VALUE, and currentValue maps the marker back, so readers see null either way.
 */
package flow

import java.util.concurrent.atomic.AtomicReference
import streams.NullMarker

/** An atomic cell; null is stored as NullMarker.VALUE and read back as null. */
class StateCell(initial: Any?) {
    private val ref = AtomicReference(initial ?: NullMarker.VALUE)

    fun currentValue(): Any? = ref.get().takeIf { it !== NullMarker.VALUE }

    // Compares the stored values by identity.
    fun compareAndSet(expect: Any?, update: Any?): Boolean = ref.compareAndSet(expect, update)
}
