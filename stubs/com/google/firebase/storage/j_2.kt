// Stand-in for Cloud Storage object metadata: a path, b bucket, c generation, e metadata
// generation, f/g creation and update time (RFC 3339), h size, i md5 hash; d, j, k, l, m (content
// type, cache control, disposition, encoding, language) and n (custom metadata map) are values
// held in d0_2.c_2.
package com.google.firebase.storage

import com.google.firebase.firestore.local.d0_2

class j_2 {
    @JvmField var a: String? = null
    @JvmField var b: String? = null
    @JvmField var c: String? = null
    @JvmField var e: String? = null
    @JvmField var f: String? = null
    @JvmField var g: String? = null
    @JvmField var h: Long = 0
    @JvmField var i: String? = null
    @JvmField var d = d0_2(false, null)
    @JvmField var j = d0_2(false, null)
    @JvmField var k = d0_2(false, null)
    @JvmField var l = d0_2(false, null)
    @JvmField var m = d0_2(false, null)
    @JvmField var n = d0_2(false, HashMap<String, String?>())
}
