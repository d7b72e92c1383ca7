/*
 * Building a ChannelHolder registers its Dispatcher on the channel at once in init. The Channel
 * object is not kept, and handler stays null until something sets it.
 */
package calls

import app.handlers.Dispatcher
import channel.Channel
import platform.Messenger
import platform.MethodCodec

/** Registers Dispatcher(this, kind) on the named channel; handler is the plugin set by the host. */
class ChannelHolder(messenger: Messenger, name: String, codec: MethodCodec, kind: Int) {
    var handler: Any? = null

    init {
        Channel(messenger, name, codec, 11).setHandler(Dispatcher(this, kind))
    }
}
