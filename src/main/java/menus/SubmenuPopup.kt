/*
 * Keeps the open cascading menus in order, alongside the Handler passed in as hoverHandler.
 */
package menus

import android.os.Handler

/** A popup of cascading menus; shownMenus lists the open ones, outermost first. */
class SubmenuPopup(val hoverHandler: Handler) {
    val shownMenus: MutableList<ShownMenu> = ArrayList()
}
