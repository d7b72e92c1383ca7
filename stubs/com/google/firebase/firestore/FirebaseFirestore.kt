// Stand-in for the Cloud Firestore client: c is the database id, g its app, h the user data
// reader, k the client. The database server is not here: see f0_2.
package com.google.firebase.firestore

import com.google.firebase.firestore.local.d0_2

class FirebaseFirestore(@JvmField val c: String, @JvmField val g: App?) {
    @JvmField
    val h = d0_2(c)

    @JvmField
    val k = Client()

    // A collection reference for the path.
    fun b(path: String): CollectionRef = CollectionRef(this, path)

    // A document reference for the path.
    fun d(path: String?): p_2 = p_2(this, path ?: throw NullPointerException("Provided document path must not be null."))

    class App(@JvmField val options: Options?) {
        @Volatile
        @JvmField
        var deleted = false

        fun ensureUsable() {
            check(!deleted) { "FirebaseApp was deleted" }
        }
    }

    class Options(@JvmField val instanceKey: String?)

    class Client {
        @Volatile
        @JvmField
        var started = false

        fun ensureStarted() {
            started = true
        }
    }

    // b is the owning FirebaseFirestore; a_3.f.c() is the collection path.
    class CollectionRef(@JvmField val b: FirebaseFirestore, path: String) {
        @JvmField
        val a_3 = Query(Path(path))
    }

    class Query(@JvmField val f: Path)

    class Path(private val path: String) {
        fun c(): String = path
    }
}
