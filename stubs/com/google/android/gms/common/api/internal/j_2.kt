// Stand-in for the Play services remote call interface: runs a call against a client and
// completes the given TaskCompletionSource.
package com.google.android.gms.common.api.internal

interface j_2 {
    fun accept(api: Any?, completion: Any?)
}
