/*
 * Bridges a Messenger's raw messages to a CallHandler. Each incoming buffer is decoded with codec
 * into a d0_2, and the handler answers through a MethodResult. That answer is encoded into an
 * envelope and passed to the messenger's reply callback.
 */
package channel

import calls.MethodResult
import platform.CallHandler
import platform.Messenger
import platform.MethodCodec

/** A named method channel: decodes each call, runs the handler and sends back its answer. */
class Channel(val messenger: Messenger, val name: String, val codec: MethodCodec, val kind: Int) {
    fun setHandler(handler: CallHandler?) {
        // Null unregisters the channel's handler; with EngineMessenger, later messages on name
        // then get an empty reply.
        if (handler == null) {
            messenger.setMessageHandler(name, null)
            return
        }
        // Replaces any handler already registered for name; the message must be non-null, since it
        // is dereferenced before decoding.
        messenger.setMessageHandler(name) { message, reply ->
            handler.onMethodCall(codec.decodeMethodCall(message!!), object : MethodResult {
                override fun success(result: Any?) = reply(codec.encodeSuccessEnvelope(result))

                override fun error(code: String, message: String?, details: Any?) =
                    reply(codec.encodeErrorEnvelope(code, message, details))

                // notImplemented is an empty reply.
                override fun notImplemented() = reply(null)
            })
        }
    }
}
