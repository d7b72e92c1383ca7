/*
 * Runnable demo that registers every channel handler on one EngineMessenger. It sends one call per
 * channel with the matching codec and prints each decoded reply, or "no reply".
 */
package app

import app.handlers.Dispatcher
import calls.ChannelHolder
import engine.EngineMessenger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platform.JsonCodec
import platform.StandardCodec

/** The engine's part: one call on each channel, and each decoded reply. Run with mvn -B test -Dtest=Example. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val messenger = EngineMessenger()
        // The constructed objects are not kept; only their effect on the messenger is used.
        Dispatcher(messenger, 0)
        Dispatcher(messenger, 23)
        Dispatcher(messenger)
        ChannelHolder(messenger, "flutter/spellcheck", StandardCodec.INSTANCE, 25)
        ChannelHolder(messenger, "flutter/scribe", JsonCodec.INSTANCE, 24)

        val calls = listOf(
            listOf("flutter/navigation", JsonCodec.INSTANCE, "pushRouteInformation", mapOf("location" to "/home")),
            listOf("flutter/platform_views_2", StandardCodec.INSTANCE, "create", hashMapOf("id" to 1)),
            listOf("flutter/keyboard", StandardCodec.INSTANCE, "getKeyboardState", null),
            listOf("flutter/spellcheck", StandardCodec.INSTANCE, "SpellCheck.initiateSpellCheck", arrayListOf("en", "helo world")),
            listOf("flutter/scribe", JsonCodec.INSTANCE, "Scribe.isFeatureAvailable", null),
        )
        // Each row destructures into channel, codec, method and arguments. The casts are needed
        // because the rows mix element types.
        for ((channel, codec, method, args) in calls) {
            val reply = EngineCalls.call(messenger, channel as String, codec as platform.MethodCodec, method as String, args)
            // NO_REPLY is compared by identity, so it is told apart from a real null reply.
            println("$channel $method -> ${if (reply === EngineCalls.NO_REPLY) "no reply" else reply}")
        }
    }
}
