/*
 * refresh calls View.invalidate, asking Android to redraw the host view on a later frame.
 */
package screen

import android.view.View

/** The host screen's state; its controller redraws the host's View. */
class HostState(val controller: Controller) {
    class Controller(val view: View) {
        fun refresh() {
            view.invalidate()
        }
    }
}
