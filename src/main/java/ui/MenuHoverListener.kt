/*
 * Hover callbacks for menus; scheduling takes a MenuEntry, while cancelling takes the platform
 * MenuItem.
 */
package ui

import android.view.MenuItem
import menus.MenuEntry
import menus.MenuModel

/** Told when an entry of a shown menu is hovered, and when the hover leaves before it acts. */
interface MenuHoverListener {
    fun scheduleDismiss(menu: MenuModel, item: MenuEntry)

    fun cancelPending(menu: MenuModel, item: MenuItem)
}
