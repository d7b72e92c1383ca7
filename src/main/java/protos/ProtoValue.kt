/*
 * Holds a kind tag beside an untyped value, with one getter per kind that casts the value. kind
 * and value change only through Builder and setStringValue. The Builder hands out its working
 * instance and copies it before the next change, so values already returned stay fixed. Equality
 * and hashing compare kind and value by content.
 */
package protos

import java.util.Arrays
import java.util.Objects

/**
 * A Firestore value: its kind and what it holds (Boolean, Long, Double, String, ByteArray, a
 * reference path String, Timestamp, GeoPoint, MapValue or ArrayValue; nothing for NULL_VALUE).
 */
class ProtoValue(private var kind: ValueKind, private var value: Any?) {
    /**
     * VALUETYPE_NOT_SET is the kind a new Builder starts with, before any setter runs.
     */
    enum class ValueKind {
        NULL_VALUE, BOOLEAN_VALUE, INTEGER_VALUE, DOUBLE_VALUE, TIMESTAMP_VALUE, STRING_VALUE, BYTES_VALUE,
        REFERENCE_VALUE, GEO_POINT_VALUE, ARRAY_VALUE, MAP_VALUE, VALUETYPE_NOT_SET,
    }

    /**
     * x() returns seconds and w() returns nanos, the same values as the properties.
     */
    data class Timestamp(val seconds: Long, val nanos: Int) {
        fun x(): Long = seconds

        fun w(): Int = nanos
    }

    data class GeoPoint(private val latitude: Double, private val longitude: Double) {
        fun getLatitude(): Double = latitude

        fun getLongitude(): Double = longitude
    }

    data class MapValue(private val fields: Map<String, ProtoValue>) {
        fun getFields(): Map<String, ProtoValue> = fields
    }

    /**
     * getValuesCount is the list size, equal to getValues().size.
     */
    data class ArrayValue(private val values: List<ProtoValue>) {
        fun getValues(): List<ProtoValue> = values

        fun getValuesCount(): Int = values.size
    }

    /** Builds a value; b is the value being built, copied before a change once it was built. */
    class Builder {
        @JvmField
        var b: ProtoValue = ProtoValue(ValueKind.VALUETYPE_NOT_SET, null)
        /**
         * Set by b() and cleared by d() once it has copied.
         */
        private var built = false

        /**
         * Copy-on-write step: v1 = setIntegerValue(1).b() returns b itself. A later
         * setIntegerValue(2) first copies b here, so v1 still holds 1 while the new b holds 2.
         */
        fun d() {
            if (built) {
                b = ProtoValue(b.kind, b.value)
                built = false
            }
        }

        fun setIntegerValue(value: Long): Builder {
            d()
            b.kind = ValueKind.INTEGER_VALUE
            b.value = value
            return this
        }

        /**
         * Returns b without copying and defers the copy to the next setter, so two b() calls with
         * no change between them return the same instance.
         */
        fun b(): ProtoValue {
            built = true
            return b
        }
    }

    fun getValueTypeCase(): ValueKind = kind

    /**
     * Each getter casts value without checking kind, so asking for the wrong type throws. For
     * example, getIntegerValue on a DOUBLE_VALUE throws ClassCastException, and any getter on
     * NULL_VALUE throws too.
     */
    fun getBooleanValue(): Boolean = value as Boolean

    fun getIntegerValue(): Long = value as Long

    fun getDoubleValue(): Double = value as Double

    fun getTimestampValue(): Timestamp = value as Timestamp

    fun getStringValue(): String = value as String

    fun getBytesValue(): ByteArray = value as ByteArray

    fun getReferenceValue(): String = value as String

    fun getGeoPointValue(): GeoPoint = value as GeoPoint

    fun getMapValue(): MapValue = value as MapValue

    fun getArrayValue(): ArrayValue = value as ArrayValue

    /**
     * Kind must match, so INTEGER_VALUE 1 and DOUBLE_VALUE 1.0 differ; deepEquals compares
     * ByteArray contents.
     */
    override fun equals(other: Any?): Boolean =
        other is ProtoValue && kind == other.kind && Objects.deepEquals(value, other.value)

    /**
     * Wrapping value in an array lets deepHashCode hash ByteArray contents, so values equal under
     * equals share a hash.
     */
    override fun hashCode(): Int = 31 * kind.hashCode() + Arrays.deepHashCode(arrayOf(value))

    companion object {
        fun newBuilder(): Builder = Builder()

        // Changes the given instance in place, so every holder of that reference sees the new kind
        // and text, and its hash changes with it.
        fun setStringValue(value: ProtoValue, s: String) {
            value.kind = ValueKind.STRING_VALUE
            value.value = s
        }
    }
}
