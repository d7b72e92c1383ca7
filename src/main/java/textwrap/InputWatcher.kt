/*
 * Holds per-field watch state. enabled starts true, and refresh redraws only for LOADED, so a
 * LOADING state leaves the field untouched.
 */
package textwrap

import android.widget.EditText
import loader.LoaderRegistry

/** Watches a field's input; initCallback is set while it waits for the loader. */
class InputWatcher(val host: EditText) {
    var enabled: Boolean = true
    var initCallback: Any? = null

    companion object {
        // Redraws the host once loading has finished.
        fun refresh(host: EditText, loadState: Int) {
            if (loadState == LoaderRegistry.LOADED) {
                host.invalidate()
            }
        }
    }
}
