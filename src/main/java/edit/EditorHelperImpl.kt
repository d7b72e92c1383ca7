/*
 * Creates one InputWatcher for the given field when the helper is built.
 */
package edit

import textwrap.InputWatcher
import ui.EditField

class EditorHelperImpl(field: EditField) {
    val textWatcher = InputWatcher(field)
}
