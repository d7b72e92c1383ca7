// Stand-in for an obfuscated two-field holder of the Firebase SDKs, which plays several roles here:
// a method call (b = method name, c_2 = arguments), the Scribe plugin (b = InputMethodManager,
// c_2 = View), the keyboard channel's handler d0_2(dispatcher), Firestore's serializer
// d0_2(databaseId) and a storage metadata value (c_2 = the value).
package com.google.firebase.firestore.local

import app.handlers.Dispatcher
import calls.MethodResult
import platform.CallHandler

class d0_2(@JvmField val b: Any?, @JvmField val c_2: Any?) : CallHandler {
    constructor(b: Any?) : this(b, null)

    // As the keyboard handler: "getKeyboardState" answers the pressed-keys map that the
    // dispatcher's target holds, or an empty map.
    override fun onMethodCall(call: d0_2, result: MethodResult) {
        if (call.b == "getKeyboardState") {
            result.success((b as Dispatcher).target ?: HashMap<Any?, Any?>())
        } else {
            result.notImplemented()
        }
    }
}
