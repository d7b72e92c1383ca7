/*
 * Binder proxy for the telemetry service, carrying its interface descriptor string.
 */
package telemetry

import android.os.IBinder

class TelemetryServiceProxy(val remote: IBinder) {
    val descriptor: String = "telemetry.ITelemetryService"
}
