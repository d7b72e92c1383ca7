/*
 * Drives session handling of a SessionComponent, wrapped in a Dispatcher, against a
 * MeasurementHost on the main looper. Afterwards it reads the logged properties, events and
 * settings. The session id is the start time divided by 1000, and a start needs a ready host.
 */
package app

import android.os.Bundle
import android.os.Looper
import app.handlers.Dispatcher
import measurement.MeasurementHost
import measurement.SessionComponent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeasurementSessionTest {
    private val host = MeasurementHost(Looper.getMainLooper())
    private val sessions = Dispatcher(SessionComponent(host), 0)
    private val settings = host.settings

    // Each event as name, elapsed realtime and its params.
    private fun events() = host.eventLogger.events.map { e -> listOf(e[4], e[1], (e[2] as Bundle).let { b -> b.keySet().associateWith { b.get(it) } }) }

    @Test
    fun startRecordsSessionAndMarker() {
        settings.startPending.set(true)
        settings.startMarker.set("x")
        // 5_250 ms gives session id 5 by integer division, and 10 is the time stamped on the
        // events.
        sessions.handleStartSession(5_250, 10)

        assertEquals(listOf(listOf(5_250L, 5L, "auto", "_sid")), host.eventLogger.properties)
        // With startPending set, an _ssr event carrying the marker as _ffr follows the _s event.
        assertEquals(listOf(listOf("_s", 10L, mapOf("_sid" to 5L)), listOf("_ssr", 10L, mapOf("_ffr" to "x"))), events())
        assertEquals(5_250L, settings.lastActivityTime.get())
        assertEquals(5L, settings.sessionId.get())
        assertFalse(settings.startPending.get())

        host.ready = false
        settings.startPending.set(true)
        // A host that is not ready makes the start do nothing: no new event is logged, and
        // startPending stays set.
        sessions.handleStartSession(9_000, 10)
        assertEquals(2, host.eventLogger.events.size)
        assertTrue(settings.startPending.get())
    }

    @Test
    fun resumeStartsSessionOnlyAfterTimeout() {
        val minute = 60_000L
        settings.lastActivityTime.set(minute)
        host.activityTracker().sessionScreens.add("home")
        // Ten minutes since the last activity is not a timeout, so only lastActivityTime moves.
        sessions.handleResume(11 * minute, 0)
        assertEquals(11 * minute, settings.lastActivityTime.get())
        assertEquals(listOf("home"), host.activityTracker().sessionScreens)
        assertTrue(host.eventLogger.events.isEmpty())

        // Thirty-one minutes later a new session starts, clears the screen list, and takes id
        // 2520.
        sessions.handleResume(42 * minute, 0)
        assertTrue(host.activityTracker().sessionScreens.isEmpty())
        assertEquals(listOf("_s"), host.eventLogger.events.map { it[4] })
        assertEquals(42 * minute / 1000, settings.sessionId.get())
    }

    @Test
    fun foregroundCheckStartsExpiredSession() {
        sessions.checkSessionStart()
        // With no earlier activity, the check starts a session logged at time 0 and stamps a
        // current activity time.
        assertEquals(listOf(listOf("_s", 0L)), events().map { it.take(2) })
        assertTrue(settings.lastActivityTime.get() > 0)
    }

    @Test
    fun notReadyAndWrongThreadThrow() {
        host.ready = false
        val notReady = runCatching { sessions.handleResume(1, 0) }.exceptionOrNull()
        assertTrue(notReady is IllegalStateException)

        var offWorker: Throwable? = null
        // Starting a session off the main looper's thread throws.
        Thread { offWorker = runCatching { sessions.handleStartSession(1, 0) }.exceptionOrNull() }.apply { start(); join() }
        assertTrue(offWorker is IllegalStateException)
    }
}
