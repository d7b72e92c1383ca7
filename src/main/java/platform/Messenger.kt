package platform

import java.nio.ByteBuffer

/** Carries binary messages between the engine and the app over named channels. */
interface Messenger {
    // A handler gets the message and a callback that sends the reply (null for an empty reply).
    fun setMessageHandler(channel: String, handler: ((ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit)?)
}
