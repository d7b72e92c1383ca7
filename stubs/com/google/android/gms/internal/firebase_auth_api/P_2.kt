// Stand-in for the sign-in service's check whether this app may use Facebook through a generic
// provider. The sign-in service is not rebuilt: the check always answers false.
package com.google.android.gms.internal.firebase_auth_api

object P_2 {
    @JvmStatic
    fun c(app: Any?): Boolean = false
}
