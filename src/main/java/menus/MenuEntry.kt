/*
 * An entry that performItemAction acts on only when it is enabled and has a subMenu.
 */
package menus

class MenuEntry(val enabled: Boolean, val subMenu: MenuModel?)
