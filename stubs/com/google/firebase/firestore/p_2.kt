// Stand-in for a Firestore document reference: b is its FirebaseFirestore, d() its path.
package com.google.firebase.firestore

class p_2(@JvmField val b: FirebaseFirestore, private val path: String) {
    fun d(): String = path
}
