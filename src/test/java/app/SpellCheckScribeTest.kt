/*
 * Drives two engine method channels through EngineCalls.call, which encodes a call, sends it over
 * the messenger and decodes the reply. Spellcheck uses the standard codec and scribe uses the JSON
 * codec. ChannelHolder binds a channel name on the messenger, and the handler set on it decides
 * each answer. Replies come back as a list whose first element is "success" or "error"; an unknown
 * method gives null, and a channel with no handler yet gives NO_REPLY.
 */
package app

import android.view.View
import android.view.inputmethod.InputMethodManager
import calls.ChannelHolder
import com.google.firebase.firestore.local.d0_2
import engine.EngineMessenger
import io.flutter.plugin.editing.g
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platform.JsonCodec
import platform.StandardCodec

@RunWith(RobolectricTestRunner::class)
class SpellCheckScribeTest {
    private val messenger = EngineMessenger()

    @Test
    fun spellCheckAnswersSpansAndErrors() {
        val holder = ChannelHolder(messenger, "flutter/spellcheck", StandardCodec.INSTANCE, 25)
        val call = { method: String, text: String? ->
            EngineCalls.call(messenger, "flutter/spellcheck", StandardCodec.INSTANCE, method, arrayListOf("en", text))
        }
        // No handler is set yet, so the channel sends no reply at all.
        assertSame(EngineCalls.NO_REPLY, call("SpellCheck.initiateSpellCheck", "helo"))

        holder.handler = g(setOf("hello", "world"))
        // Span ends are exclusive, so "helo" covers 0 to 4 and "wrld" covers 5 to 9. "hello" is in
        // the word list, so it gets no span.
        assertEquals(listOf("success", listOf(listOf(0, 4, "helo"), listOf(5, 9, "wrld"))), call("SpellCheck.initiateSpellCheck", "helo wrld hello"))
        // Null text fails inside the plugin, and the failure comes back as an error envelope
        // rather than as a thrown exception.
        assertEquals("error", (call("SpellCheck.initiateSpellCheck", null) as List<*>)[1])
        // An unknown method gets the not-implemented answer, which decodes as null.
        assertEquals(null, call("SpellCheck.other", "x"))
    }

    @Test
    fun scribeMethodsReachInputMethodManager() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric's shadow of InputMethodManager records which views were asked to start
        // stylus handwriting.
        val imm = app.getSystemService(InputMethodManager::class.java)!!
        val view = View(app)
        ChannelHolder(messenger, "flutter/scribe", JsonCodec.INSTANCE, 24).handler = d0_2(imm, view)
        val call = { method: String -> EngineCalls.call(messenger, "flutter/scribe", JsonCodec.INSTANCE, method, null) }

        // Both availability queries are expected to answer false here.
        assertEquals(listOf("success", false), call("Scribe.isFeatureAvailable"))
        assertEquals(listOf("success", false), call("Scribe.isStylusHandwritingAvailable"))
        assertEquals(listOf("success", null), call("Scribe.startStylusHandwriting"))
        // startStylusHandwriting must reach the manager with the same view that was given to d0_2.
        assertTrue(view in shadowOf(imm).stylusHandwritingViews)
        assertEquals(null, call("Scribe.x"))
    }
}
