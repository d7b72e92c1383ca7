/*
 * Keeps FactorInfo's argument order and adds a non-null totpInfo of any type.
 */
package mfa

class TotpFactorInfo(uid: String?, displayName: String?, enrolledAt: Long, val totpInfo: Any) :
    FactorInfo(uid, displayName, enrolledAt)
