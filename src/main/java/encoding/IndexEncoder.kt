/*
 * Appends typed values to an in-memory byte buffer in call order and returns them as one array.
 * The companion adds two static helpers: an RFC 3339 time parser and a coroutine interception
 * call.
 */
package encoding

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.time.OffsetDateTime
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.intercepted

/**
 * Writes index values as bytes that DataInputStream reads back: longs and doubles as 8 bytes, and
 * strings (UTF-8) and byte arrays as their length then their bytes.
 */
class IndexEncoder {
    private val buffer = ByteArrayOutputStream()
    /**
     * out writes through to buffer, so toByteArray sees every value written so far.
     */
    private val out = DataOutputStream(buffer)

    fun writeLong(value: Long) = out.writeLong(value)

    fun writeDouble(value: Double) = out.writeDouble(value)

    /**
     * The prefix counts UTF-8 bytes, not characters: "hé" gives length 3, so 7 bytes in all.
     */
    fun writeString(value: String) = writeBytes(value.toByteArray(Charsets.UTF_8))

    fun writeBytes(value: ByteArray) {
        // The 4-byte big-endian length comes first so a reader knows how many bytes follow; an
        // empty array writes only those 4 bytes.
        out.writeInt(value.size)
        out.write(value)
    }

    fun toByteArray(): ByteArray = buffer.toByteArray()

    /**
     * parseTimeMillis throws DateTimeParseException for text without an offset or otherwise
     * malformed. intercept returns c wrapped by the context's ContinuationInterceptor, or c itself
     * when there is none.
     */
    companion object {
        // RFC 3339 time to epoch milliseconds; 0 for null or empty.
        fun parseTimeMillis(s: String?): Long =
            if (s.isNullOrEmpty()) 0L else OffsetDateTime.parse(s).toInstant().toEpochMilli()

        fun intercept(c: Continuation<Any?>): Continuation<Any?> = c.intercepted()
    }
}
