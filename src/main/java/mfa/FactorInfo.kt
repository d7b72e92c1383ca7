package mfa

/** An enrolled second factor. */
abstract class FactorInfo(val uid: String?, val displayName: String?, val enrolledAt: Long)
