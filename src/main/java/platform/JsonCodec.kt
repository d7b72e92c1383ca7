/*
 * Covers both directions of a method channel in JSON text. encodeMethodCall and decodeEnvelope
 * serve the calling side, while decodeMethodCall and the two envelope encoders serve the handler.
 * encode and text convert between strings and UTF-8 buffers, and unwrap turns decoded JSON back
 * into plain values.
 */
package platform

import app.handlers.Dispatcher
import calls.MethodResult
import com.google.firebase.firestore.local.d0_2
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * UTF-8 JSON codec: a call is {"method": .., "args": ..}, a success envelope [value] and an error
 * envelope [code, message, details]. Decoded arrays and objects become lists and maps; a JSON null
 * inside them stays JSONObject.NULL, while a top-level null decodes to null.
 */
class JsonCodec private constructor() : MethodCodec {
    /**
     * JSONObject.wrap turns collections, maps and arrays into JSON types, and a null args into
     * JSONObject.NULL.
     */
    override fun encodeMethodCall(call: d0_2): ByteBuffer =
        encode(JSONObject().put("method", call.b).put("args", JSONObject.wrap(call.c_2)))

    /**
     * getString throws JSONException when "method" is missing, while a missing args reads as null
     * through opt.
     */
    override fun decodeMethodCall(message: ByteBuffer): d0_2 {
        val json = JSONObject(text(message))
        return d0_2(json.getString("method"), unwrap(json.opt("args")))
    }

    /**
     * success(42) encodes as "[42]" and success(null) as "[null]". Both have one element, which is
     * how decodeEnvelope recognizes a success.
     */
    override fun encodeSuccessEnvelope(result: Any?): ByteBuffer = encode(JSONArray().put(JSONObject.wrap(result)))

    /**
     * An error always has three elements, for example ["E1",null,null] when message and details
     * are null.
     */
    override fun encodeErrorEnvelope(code: String, message: String?, details: Any?): ByteBuffer =
        encode(JSONArray().put(code).put(JSONObject.wrap(message)).put(JSONObject.wrap(details)))

    override fun decodeEnvelope(envelope: ByteBuffer, result: MethodResult) {
        val json = JSONArray(text(envelope))
        // Length alone picks the branch: one element is a success, and any other length is read as
        // an error with the code at index 0.
        if (json.length() == 1) {
            result.success(unwrap(json.opt(0)))
        } else {
            result.error(json.getString(0), unwrap(json.opt(1)) as String?, unwrap(json.opt(2)))
        }
    }

    private fun encode(value: Any): ByteBuffer = ByteBuffer.wrap(value.toString().toByteArray(StandardCharsets.UTF_8))

    /**
     * Reads from position to limit through a duplicate, so the caller's buffer position does not
     * move.
     */
    private fun text(buffer: ByteBuffer): String {
        val bytes = ByteArray(buffer.remaining())
        buffer.duplicate().get(bytes)
        return String(bytes, StandardCharsets.UTF_8)
    }

    /**
     * Works on the top-level value only: JSONObject.NULL here becomes null, while arrays and
     * objects go to Dispatcher's conversion functions.
     */
    private fun unwrap(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONArray -> Dispatcher.jsonArrayToList(value)
        is JSONObject -> Dispatcher.jsonObjectToMap(value)
        else -> value
    }

    companion object {
        @JvmField
        val INSTANCE = JsonCodec()
    }
}
