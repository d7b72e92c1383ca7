// Stand-in for the Firebase Auth entry point; it only holds its app in a.
package com.google.firebase.auth

class FirebaseAuth(@JvmField val a: Any?)
