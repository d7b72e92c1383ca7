/*
 * Test helper that reads replies synchronously. call sees a reply only if the messenger runs its
 * callback during send.
 */
package app

import calls.MethodResult
import com.google.firebase.firestore.local.d0_2
import engine.EngineMessenger
import java.nio.ByteBuffer
import platform.MethodCodec

/** The engine's part: sends a call on a channel and decodes the reply. */
object EngineCalls {
    /**
     * Sentinel for a callback that never ran, kept distinct from a null reply.
     */
    val NO_REPLY = Any()

    // listOf("success", value) or listOf("error", code, message, details); null for an empty reply.
    fun decode(codec: MethodCodec, envelope: ByteBuffer): List<Any?> {
        var decoded: List<Any?> = emptyList()
        codec.decodeEnvelope(envelope, object : MethodResult {
            override fun success(result: Any?) { decoded = listOf("success", result) }
            override fun error(code: String, message: String?, details: Any?) { decoded = listOf("error", code, message, details) }
            // Leaves decoded empty, so a not-implemented envelope decodes to an empty list.
            override fun notImplemented() {}
        })
        return decoded
    }

    fun call(messenger: EngineMessenger, channel: String, codec: MethodCodec, method: String, args: Any?): Any? {
        var reply: Any? = NO_REPLY
        // A null reply buffer maps to null without decoding.
        messenger.send(channel, codec.encodeMethodCall(d0_2(method, args))) { reply = it?.let { decode(codec, it) } }
        return reply
    }
}
