/*
 * Drives the engine-side channel protocol through an in-memory EngineMessenger. Handlers are
 * registered by constructing Dispatchers, and calls are encoded with a codec, sent, and decoded
 * through EngineCalls. The second test checks that both codecs round-trip method calls and error
 * envelopes.
 */
package app

import app.handlers.Dispatcher
import calls.MethodResult
import com.google.firebase.firestore.local.d0_2
import engine.EngineMessenger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platform.CallHandler
import platform.JsonCodec
import platform.StandardCodec

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    @Test
    fun engineChannelsAnswer() {
        val messenger = EngineMessenger()
        val keyboard = Dispatcher(messenger)
        // Never referenced again, so only its construction matters.
        Dispatcher(messenger, 0)
        val views = Dispatcher(messenger, 23)
        val std = StandardCodec.INSTANCE

        // Before any state is set, the keyboard channel answers with an empty map.
        assertEquals(listOf("success", HashMap<Any?, Any?>()), EngineCalls.call(messenger, "flutter/keyboard", std, "getKeyboardState", null))
        keyboard.target = hashMapOf(4L to 29L)
        assertEquals(listOf("success", hashMapOf(4L to 29L)), EngineCalls.call(messenger, "flutter/keyboard", std, "getKeyboardState", null))
        // An unhandled method gets a null reply buffer, which EngineCalls.call returns as null.
        assertEquals(null, EngineCalls.call(messenger, "flutter/keyboard", std, "other", null))

        val route = hashMapOf("location" to "/home")
        assertEquals(listOf("success", null), EngineCalls.call(messenger, "flutter/navigation", JsonCodec.INSTANCE, "pushRouteInformation", route))

        // With no target set, the reply callback has not run when send returns, so the call yields
        // NO_REPLY.
        assertSame(EngineCalls.NO_REPLY, EngineCalls.call(messenger, "flutter/platform_views_2", std, "create", hashMapOf("id" to 1)))
        views.target = object : CallHandler {
            override fun onMethodCall(call: d0_2, result: MethodResult) = result.success(listOf(call.b, call.c_2))
        }
        // The reply carries back what the handler read from the call: "create" and the argument
        // map.
        assertEquals(listOf("success", listOf("create", hashMapOf("id" to 1))), EngineCalls.call(messenger, "flutter/platform_views_2", std, "create", hashMapOf("id" to 1)))

        // Unregistered channel: the messenger replies with null.
        assertEquals(null, EngineCalls.call(messenger, "flutter/unknown", std, "x", null))
    }

    @Test
    fun codecsRoundTripCallsAndErrors() {
        val args = arrayListOf<Any?>(listOf(1L, 2.5), hashMapOf("k" to "v", "n" to null), "s", 7L, 1.5, true, null)
        val std = StandardCodec.INSTANCE
        val stdCall = std.decodeMethodCall(std.encodeMethodCall(d0_2("m", args)))
        assertEquals("m", stdCall.b)
        // StandardCodec returns the arguments exactly, including the Longs and the nested null.
        assertEquals(args, stdCall.c_2)

        val json = JsonCodec.INSTANCE
        val jsonCall = json.decodeMethodCall(json.encodeMethodCall(d0_2("m", args)))
        assertEquals("m", jsonCall.b)
        // JSON decoding turns the Longs 1 and 7 into Ints. Every null, whether top-level or
        // nested, becomes JSONObject.NULL.
        val expected = arrayListOf<Any?>(listOf(1, 2.5), hashMapOf("k" to "v", "n" to JSONObject.NULL), "s", 7, 1.5, true, JSONObject.NULL)
        assertEquals(expected, jsonCall.c_2)

        for (codec in listOf(std, json)) {
            assertEquals(listOf("error", "bad", "went wrong", null), EngineCalls.decode(codec, codec.encodeErrorEnvelope("bad", "went wrong", null)))
        }
    }
}
