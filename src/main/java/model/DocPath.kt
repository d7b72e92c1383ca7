/*
 * fromString drops empty segments, so "/a//b/" gives [a, b]; segmentAt throws
 * IndexOutOfBoundsException past the end.
 */
package model

/** A slash-separated resource path, split into its segments. */
data class DocPath(val segments: List<String>) {
    fun segmentAt(i: Int): String = segments[i]

    companion object {
        fun fromString(path: String): DocPath = DocPath(path.split('/').filter { it.isNotEmpty() })
    }
}
