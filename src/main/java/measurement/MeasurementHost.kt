/*
 * Groups the measurement parts around one worker Looper. Settings keeps session timing in atomics,
 * EventLogger appends properties and events to in-memory lists, Config answers flag checks and
 * Diagnostics writes to Logcat. ready starts true, and SessionComponent checks it together with
 * the worker Looper before work. The companion's verify functions throw IllegalStateException for
 * a null component.
 */
package measurement

import android.os.Bundle
import android.os.Looper
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the measurement components; worker is the Looper of the thread they run on. What is
 * recorded stays in eventLogger: the upload server is not rebuilt.
 */
class MeasurementHost(val worker: Looper) {
    /**
     * Volatile so isReady on any thread sees the latest write; it starts true, so
     * SessionComponent.ensureReady passes until ready is set false.
     */
    @Volatile
    var ready: Boolean = true

    val settings = Settings()
    val diagnostics = Diagnostics()
    val eventLogger = EventLogger()
    val config = Config()
    /**
     * Private; reached only through activityTracker().
     */
    private val activityTracker = ActivityTracker()

    fun isReady(): Boolean = ready

    fun activityTracker(): ActivityTracker = activityTracker

    /**
     * Each field is atomic, so single reads and updates need no lock, though updates spanning
     * several fields are not atomic together.
     */
    class Settings {
        val lastActivityTime = AtomicLong()
        val sessionId = AtomicLong()
        val startPending = AtomicBoolean()
        val startMarker = AtomicReference<String?>()

        /**
         * Strictly greater: with lastActivityTime 0, a now of 1,800,000 is not expired and
         * 1,800,001 is. now must be in milliseconds like the timeout.
         */
        fun isSessionExpired(now: Long): Boolean = now - lastActivityTime.get() > SESSION_TIMEOUT_MILLIS
    }

    class Diagnostics {
        val info = LogChannel(Log.INFO)
    }

    /**
     * Every message goes to Logcat under the tag "Measurement" at this channel's priority;
     * Diagnostics.info uses Log.INFO.
     */
    class LogChannel(private val priority: Int) {
        fun log(message: String) {
            Log.println(priority, TAG, message)
        }

        /**
         * Appends the value after a colon: logValue(5, "count") writes "count: 5", and a null
         * value prints "null".
         */
        fun logValue(value: Any?, message: String) {
            Log.println(priority, TAG, "$message: $value")
        }
    }

    /**
     * Both lists only grow: entries are appended in call order and nothing here removes them.
     */
    class EventLogger {
        // Each entry: timestamp, value, origin, name.
        val properties: MutableList<List<Any?>> = ArrayList()
        // Each entry: timestamp, elapsed realtime, params, origin, name.
        val events: MutableList<List<Any?>> = ArrayList()

        fun recordProperty(timestamp: Long, value: Any?, origin: String, name: String) {
            properties.add(listOf(timestamp, value, origin, name))
        }

        fun logEvent(timestamp: Long, elapsedRealtime: Long, params: Bundle, origin: String, name: String) {
            events.add(listOf(timestamp, elapsedRealtime, params, origin, name))
        }
    }

    class ActivityTracker {
        // Per-session state: the screens seen in this session.
        val sessionScreens: MutableList<String> = ArrayList()

        /**
         * Clears the screens in place, keeping the same list instance for anyone holding it.
         */
        fun resetSession() {
            sessionScreens.clear()
        }
    }

    class Config {
        val enabledFlags: MutableSet<String> = HashSet()

        /**
         * True once flag is in enabledFlags, for example after
         * enabledFlags.add(FeatureFlags.USE_ELAPSED_REALTIME).
         */
        fun isEnabled(appId: String?, flag: String): Boolean = flag in enabledFlags
    }

    companion object {
        private const val TAG = "Measurement"
        /**
         * 30 × 60 × 1000 = 1,800,000 ms, thirty minutes; the Long literal makes the product a
         * Long.
         */
        const val SESSION_TIMEOUT_MILLIS: Long = 30 * 60 * 1000L

        fun verifySettings(settings: Settings?) = verifyComponent(settings)

        fun verifyLog(diagnostics: Diagnostics?) = verifyComponent(diagnostics)

        /**
         * Any non-null argument passes; verifySettings and verifyLog only narrow the parameter
         * type.
         */
        fun verifyComponent(component: Any?) {
            if (component == null) {
                throw IllegalStateException("Component not created")
            }
        }
    }
}
