/*
 * Answers without reading the call: the reply depends only on kind, fixed at construction. Any
 * kind other than 10 answers notImplemented, which Channel sends as an empty reply.
 */
package relay

import calls.MethodResult
import com.google.firebase.firestore.local.d0_2
import platform.CallHandler

/** Kind 10 is the navigation channel's handler: every call is answered with success(null). */
class RelayHandler(val kind: Int) : CallHandler {
    override fun onMethodCall(call: d0_2, result: MethodResult) {
        if (kind == 10) {
            result.success(null)
        } else {
            result.notImplemented()
        }
    }
}
