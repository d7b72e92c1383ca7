/*
 * Checks Dispatcher used as a versioned state cache. It keeps a state only when that state is
 * newer than the one held, and a ClosedState stays once stored. It throws when its cell holds
 * null, and it can ask a host to redraw its view.
 */
package app

import android.view.View
import app.handlers.Dispatcher
import datastate.ClosedState
import datastate.FailedState
import datastate.VersionedState
import errors.UnmatchedStateException
import flow.StateCell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import screen.HostState

@RunWith(RobolectricTestRunner::class)
class StateCacheTest {
    @Test
    fun newerVersionsReplaceAndClosedStateStays() {
        val cache = Dispatcher(7)
        cache.updateState(VersionedState(2))
        // Version 1 is older than the held version 2, so it is dropped.
        cache.updateState(VersionedState(1))
        assertEquals(2L, cache.currentState()!!.version)
        cache.updateState(VersionedState(3))
        assertEquals(3L, cache.currentState()!!.version)

        val closed = ClosedState()
        // The cell is replaced with one holding a FailedState before the close. After the close,
        // even the newer version 4 is ignored.
        cache.target = StateCell(FailedState())
        cache.updateState(closed)
        cache.updateState(VersionedState(4))
        assertSame(closed, cache.currentState())
    }

    @Test(expected = UnmatchedStateException::class)
    fun nullCellThrows() {
        // A cell holding null matches no known state, so the update throws
        // UnmatchedStateException.
        Dispatcher(StateCell(null), 7).updateState(VersionedState(1))
    }

    @Test
    fun refreshHostInvalidatesView() {
        val view = View(RuntimeEnvironment.getApplication())
        // Clearing the flag first means the assertion sees only the invalidate caused by
        // refreshHost.
        shadowOf(view).clearWasInvalidated()
        Dispatcher(HostState(HostState.Controller(view)), 0).refreshHost()
        assertTrue(shadowOf(view).wasInvalidated())
    }
}
