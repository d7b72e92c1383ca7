/*
 * Guards for work owned by the host. ensureOnWorker throws unless the current thread's Looper is
 * host.worker, so a thread with no Looper fails too. ensureReady throws while host.ready is false.
 */
package measurement

import android.os.Looper

/** A part of the measurement host that runs on its worker thread. */
class SessionComponent(val host: MeasurementHost) {
    fun ensureOnWorker() {
        if (Looper.myLooper() != host.worker) {
            throw IllegalStateException("Call expected from worker thread")
        }
    }

    fun ensureReady() {
        if (!host.isReady()) {
            throw IllegalStateException("Not initialized")
        }
    }
}
