/*
 * Builds and recognizes map-shaped ProtoValues marked by a "__type__" field. A vector map holds
 * "__type__" = "__vector__" and "value" = an array of doubles, and MAX_VALUE_TYPE is the string a
 * sentinel map carries there.
 */
package model

import protos.ProtoValue
import protos.ProtoValue.ValueKind

object ValueUtil {
    // The "__type__" of the sentinel map that sorts after every value.
    @JvmField
    val MAX_VALUE_TYPE: ProtoValue = stringValue("__max__")

    private val VECTOR_TYPE = stringValue("__vector__")

    fun stringValue(s: String): ProtoValue = ProtoValue(ValueKind.STRING_VALUE, s)

    // A vector is a map whose "__type__" is "__vector__".
    fun isVector(value: ProtoValue): Boolean =
        value.getValueTypeCase() == ValueKind.MAP_VALUE && VECTOR_TYPE == value.getMapValue().getFields()["__type__"]

    /**
     * Example: [1.0, 2.0] becomes {"__type__": "__vector__", "value": [1.0, 2.0]} with
     * DOUBLE_VALUE items, so isVector on it is true. isVector compares by kind and value, so a map
     * without "__type__" yields null there and is not a vector.
     */
    fun encodeVector(vector: DoubleArray): ProtoValue {
        val values = vector.map { ProtoValue(ValueKind.DOUBLE_VALUE, it) }
        val fields = linkedMapOf("__type__" to VECTOR_TYPE, "value" to ProtoValue(ValueKind.ARRAY_VALUE, ProtoValue.ArrayValue(values)))
        return ProtoValue(ValueKind.MAP_VALUE, ProtoValue.MapValue(fields))
    }
}
