/*
 * Tracks whether a menu is open; performItemAction sets a submenu's flag and reports whether it
 * did.
 */
package menus

/** A menu that can be closed and can open an entry's submenu. */
class MenuModel {
    var isOpen: Boolean = false

    fun close() {
        isOpen = false
    }

    // Opens the entry's submenu; a disabled entry or one without a submenu does nothing.
    fun performItemAction(item: MenuEntry): Boolean {
        val subMenu = item.subMenu
        if (!item.enabled || subMenu == null) {
            return false
        }
        // Sets the flag even if the submenu is already open; the call still returns true.
        subMenu.isOpen = true
        return true
    }
}
