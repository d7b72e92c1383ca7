/*
 * Wraps one MenuModel for SubmenuPopup's list of shown menus.
 */
package menus

class ShownMenu(val menu: MenuModel)
