/*
 * The contract that JsonCodec and StandardCodec both keep. The calling side encodes a call and
 * later decodes the envelope it receives. The handler side decodes the call and encodes one
 * success or error envelope, so both sides must use the same codec.
 */
package platform

import calls.MethodResult
import com.google.firebase.firestore.local.d0_2
import java.nio.ByteBuffer

/** Encodes method calls and their result envelopes for a channel. */
interface MethodCodec {
    fun encodeMethodCall(call: d0_2): ByteBuffer

    // The call comes back as d0_2(method name, arguments).
    fun decodeMethodCall(message: ByteBuffer): d0_2

    fun encodeSuccessEnvelope(result: Any?): ByteBuffer

    fun encodeErrorEnvelope(code: String, message: String?, details: Any?): ByteBuffer

    // Hands a success envelope's value to result.success and an error envelope to result.error.
    fun decodeEnvelope(envelope: ByteBuffer, result: MethodResult)
}
