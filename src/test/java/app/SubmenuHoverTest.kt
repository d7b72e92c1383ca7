/*
 * Tests a hover listener for nested popup menus. scheduleDismiss posts a delayed action on the
 * main looper; that action closes the menu shown after the hovered one and opens the hovered
 * entry's submenu. cancelPending drops the action before it runs. Menus a and b start shown and
 * open, c is the submenu, and idle() advances the looper 200 ms so posted work fires.
 */
package app

import android.os.Handler
import android.os.Looper
import app.handlers.Dispatcher
import java.time.Duration
import menus.MenuEntry
import menus.MenuModel
import menus.ShownMenu
import menus.SubmenuPopup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class SubmenuHoverTest {
    private val a = MenuModel().apply { isOpen = true }
    private val b = MenuModel().apply { isOpen = true }
    private val c = MenuModel()
    private val popup = SubmenuPopup(Handler(Looper.getMainLooper())).apply { shownMenus += listOf(ShownMenu(a), ShownMenu(b)) }
    private val listener = Dispatcher(popup, 0)

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    private fun open() = listOf(a, b, c).map { it.isOpen }

    @Test
    fun hoverClosesNextMenuAndOpensSubmenuUnlessCancelled() {
        // Cancelling before idle() removes the posted action, so no menu changes.
        listener.scheduleDismiss(a, MenuEntry(true, c))
        listener.cancelPending(a, RoboMenuItem())
        idle()
        assertEquals(listOf(true, true, false), open())

        // A menu that is not among the shown menus triggers nothing, not even the submenu.
        listener.scheduleDismiss(MenuModel(), MenuEntry(true, c))
        idle()
        assertEquals(listOf(true, true, false), open())

        // Hovering a closes b, the menu shown after it, and opens c.
        listener.scheduleDismiss(a, MenuEntry(true, c))
        idle()
        assertEquals(listOf(true, false, true), open())
    }

    @Test
    fun lastShownMenuClosesNothingAndDisabledEntryOpensNothing() {
        // b is the last shown menu, so nothing closes, and the entry's false flag keeps c closed.
        listener.scheduleDismiss(b, MenuEntry(false, c))
        idle()
        assertEquals(listOf(true, true, false), open())

        // An enabled entry on the last menu opens c and closes nothing.
        listener.scheduleDismiss(b, MenuEntry(true, c))
        idle()
        assertEquals(listOf(true, true, true), open())
    }
}
