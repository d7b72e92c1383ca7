/*
 * Runnable whose run acts only for kind 5; any other kind returns at once without touching next or
 * menu.
 */
package tasks

import menus.MenuEntry
import menus.MenuModel
import menus.ShownMenu

/**
 * Kind 5 is what scheduleDismiss posts: it closes the menu shown after the hovered one, then opens
 * the hovered entry's submenu when the entry is enabled and has one.
 */
class DeferredAction(
    val owner: Any?,
    val next: ShownMenu?,
    val item: MenuEntry,
    val menu: MenuModel,
    val kind: Int,
) : Runnable {
    override fun run() {
        if (kind != 5) {
            return
        }
        // Skipped quietly when there is no next menu, or when that menu is null.
        next?.menu?.close()
        // performItemAction opens nothing for a disabled entry or one without a submenu.
        menu.performItemAction(item)
    }
}
