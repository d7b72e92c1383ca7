/*
 * Implements Messenger with an in-memory map from channel name to handler. A Channel registers
 * through setMessageHandler, and send looks up that handler and runs it on the calling thread.
 */
package engine

import java.nio.ByteBuffer
import platform.Messenger

/** Keeps the message handlers by channel name; send is the engine's side, a message from Dart. */
class EngineMessenger : Messenger {
    /**
     * One handler per channel: registering again for the same name replaces the earlier one.
     */
    private val handlers = HashMap<String, (ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit>()

    override fun setMessageHandler(channel: String, handler: ((ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit)?) {
        if (handler == null) {
            handlers.remove(channel)
        } else {
            handlers[channel] = handler
        }
    }

    // A channel with no handler gets an empty reply.
    fun send(channel: String, message: ByteBuffer?, reply: (ByteBuffer?) -> Unit) {
        val handler = handlers[channel]
        if (handler == null) {
            reply(null)
        } else {
            // The handler receives reply and decides when to call it; send does not wait for the
            // reply.
            handler(message, reply)
        }
    }
}
