/*
 * Builds one EditorHelperImpl for the given field at construction.
 */
package widget

import edit.EditorHelperImpl
import ui.EditField

class EditorHelper(field: EditField) {
    val impl = EditorHelperImpl(field)
}
