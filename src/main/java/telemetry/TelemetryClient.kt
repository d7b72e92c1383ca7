/*
 * Hands out a new TelemetryServiceProxy over the same binder on each call.
 */
package telemetry

import android.os.IBinder

/** Client of the remote telemetry service. */
class TelemetryClient(private val remote: IBinder) {
    fun getService(): TelemetryServiceProxy = TelemetryServiceProxy(remote)
}
