/*
 * The constructor takes enrolledAt first, unlike FactorInfo, and adds a nullable phone number.
 */
package mfa

class PhoneFactorInfo(enrolledAt: Long, uid: String?, displayName: String?, val phoneNumber: String?) :
    FactorInfo(uid, displayName, enrolledAt)
