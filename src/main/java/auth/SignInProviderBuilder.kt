package auth

import com.google.firebase.auth.FirebaseAuth

/** Builds a sign-in through a generic OAuth provider. */
class SignInProviderBuilder(val providerId: String, val auth: FirebaseAuth)
