/*
 * Routes each call by kind, which is fixed at construction. Kind 27 reads owner.target on every
 * call, so a target set later is still used, and a non-null target that is not a CallHandler
 * throws ClassCastException. Any other kind answers notImplemented.
 */
package callbacks

import app.handlers.Dispatcher
import calls.MethodResult
import com.google.firebase.firestore.local.d0_2
import platform.CallHandler

/**
 * Kind 27 (flutter/platform_views_2) passes each call on to the CallHandler that the host keeps in
 * owner.target; with none set the call gets no reply.
 */
class Delegate(val owner: Dispatcher, val kind: Int) : CallHandler {
    override fun onMethodCall(call: d0_2, result: MethodResult) {
        if (kind == 27) {
            (owner.target as CallHandler?)?.onMethodCall(call, result)
        } else {
            result.notImplemented()
        }
    }
}
