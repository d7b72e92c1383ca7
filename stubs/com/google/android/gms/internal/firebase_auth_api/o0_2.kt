// Stand-in for the auth service's enrolled second factor: a phone number, uid, display name,
// enrolment time and TOTP info.
package com.google.android.gms.internal.firebase_auth_api

class o0_2(
    @JvmField val a: String?,
    @JvmField val b: String?,
    @JvmField val c_2: String?,
    @JvmField val d: Long,
    @JvmField val e: Any?,
)
