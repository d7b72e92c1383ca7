/*
 * Checks the byte stream FirebaseUtils.encodeValue writes for each value kind by comparing it with
 * a stream built from explicit IndexEncoder writes. map keeps insertion order, and the expected
 * byte order relies on that.
 */
package app

import app.support.FirebaseUtils
import encoding.IndexEncoder
import model.ValueUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import protos.ProtoValue
import protos.ProtoValue.ValueKind

class EncodeValueTest {
    private fun v(kind: ValueKind, value: Any?) = ProtoValue(kind, value)

    private fun encoded(value: ProtoValue) = IndexEncoder().also { FirebaseUtils.encodeValue(value, it) }.toByteArray()

    private fun expected(write: IndexEncoder.() -> Unit) = IndexEncoder().apply(write).toByteArray()

    private fun map(vararg fields: Pair<String, ProtoValue>) = v(ValueKind.MAP_VALUE, ProtoValue.MapValue(linkedMapOf(*fields)))

    @Test
    fun numbersEncodeAlike() {
        // An integer and an equal double encode the same way.
        assertArrayEquals(encoded(v(ValueKind.DOUBLE_VALUE, 1.0)), encoded(v(ValueKind.INTEGER_VALUE, 1L)))
        // Negative zero is written as positive zero after 15.
        assertArrayEquals(expected { writeLong(15); writeDouble(0.0) }, encoded(v(ValueKind.DOUBLE_VALUE, -0.0)))
        // Both NaN bit patterns are written as 13 alone.
        assertArrayEquals(expected { writeLong(13) }, encoded(v(ValueKind.DOUBLE_VALUE, Double.NaN)))
        assertArrayEquals(expected { writeLong(13) }, encoded(v(ValueKind.DOUBLE_VALUE, Double.fromBits(0x7ff8000000000001))))
        // A Timestamp's two parts follow 20 as longs, and a GeoPoint's two doubles follow 45 in
        // order.
        assertArrayEquals(expected { writeLong(20); writeLong(7); writeLong(9) }, encoded(v(ValueKind.TIMESTAMP_VALUE, ProtoValue.Timestamp(7, 9))))
        assertArrayEquals(expected { writeLong(45); writeDouble(1.5); writeDouble(-2.5) }, encoded(v(ValueKind.GEO_POINT_VALUE, ProtoValue.GeoPoint(1.5, -2.5))))
    }

    @Test
    fun mapsArraysVectorsAndSentinel() {
        val array = v(ValueKind.ARRAY_VALUE, ProtoValue.ArrayValue(listOf(v(ValueKind.BOOLEAN_VALUE, true), v(ValueKind.NULL_VALUE, null))))
        val value = map("a" to v(ValueKind.INTEGER_VALUE, 1L), "b" to array)
        // 55 opens the map, and each key is 25 plus its string, with no trailing 2. The array is
        // 50, then true as 10 and 1, null as 5, then 2, and a last 2 follows the map.
        assertArrayEquals(expected {
            writeLong(55); writeLong(25); writeString("a"); writeLong(15); writeDouble(1.0)
            writeLong(25); writeString("b"); writeLong(50); writeLong(10); writeLong(1); writeLong(5); writeLong(2)
            writeLong(2)
        }, encoded(value))

        // A map holding the max-value sentinel under __type__ is written as Int.MAX_VALUE only.
        assertArrayEquals(expected { writeLong(Int.MAX_VALUE.toLong()) }, encoded(map("__type__" to ValueUtil.MAX_VALUE_TYPE)))
        assertArrayEquals(expected {
            writeLong(53); writeLong(15); writeLong(3); writeLong(25); writeString("value")
            // The length 3 follows 15 through writeLong, not writeDouble. Only the value field is
            // written, with no closing 2 after the map.
            writeLong(50); for (d in listOf(1.0, 2.0, 3.0)) { writeLong(15); writeDouble(d) }; writeLong(2)
        }, encoded(ValueUtil.encodeVector(doubleArrayOf(1.0, 2.0, 3.0))))

        // A top-level string or bytes value is followed by 2.
        assertArrayEquals(expected { writeLong(25); writeString("s"); writeLong(2) }, encoded(ValueUtil.stringValue("s")))
        assertArrayEquals(expected { writeLong(30); writeBytes(byteArrayOf(4, 5)); writeLong(2) }, encoded(v(ValueKind.BYTES_VALUE, byteArrayOf(4, 5))))
    }

    @Test
    fun referenceSkipsDatabaseAndUnknownKindThrows() {
        // The path up to documents is skipped, and each remaining segment is written as 60 plus
        // its string.
        assertArrayEquals(expected { writeLong(37); writeLong(60); writeString("c"); writeLong(60); writeString("doc") },
            encoded(v(ValueKind.REFERENCE_VALUE, "projects/p/databases/d/documents/c/doc")))
        val error = runCatching { encoded(v(ValueKind.VALUETYPE_NOT_SET, null)) }.exceptionOrNull()
        assertEquals("unknown index value type VALUETYPE_NOT_SET", (error as IllegalArgumentException).message)
    }
}
