/*
 * Channel decodes each incoming message and calls onMethodCall; Delegate and RelayHandler
 * implement it.
 */
package platform

import calls.MethodResult
import com.google.firebase.firestore.local.d0_2

/** Answers the method calls of a channel; call.b is the method name and call.c_2 its arguments. */
interface CallHandler {
    fun onMethodCall(call: d0_2, result: MethodResult)
}
