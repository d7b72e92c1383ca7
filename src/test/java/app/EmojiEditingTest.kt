/*
 * Exercises emoji-editing support in edit fields under Robolectric. It covers enabling and
 * disabling the text watcher through a Dispatcher, wrapping key listeners, and building the emoji
 * config only from a system font provider. LoaderRegistry is one shared instance, so its state and
 * callbacks are reset after each test.
 */
package app

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.text.method.DigitsKeyListener
import android.text.method.TextKeyListener
import app.handlers.Dispatcher
import app.support.FirebaseUtils
import loader.LoaderRegistry
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import textwrap.WrappingKeyListener
import ui.EditField
import widget.EditorHelper

@RunWith(RobolectricTestRunner::class)
class EmojiEditingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val registry = LoaderRegistry.get()

    @After
    fun reset() {
        // Without this reset, a LOADED state or leftover callbacks would carry into the next test.
        registry.state = LoaderRegistry.LOADING
        registry.initCallbacks.clear()
    }

    @Test
    fun setDelegateEnabledTogglesWatcher() {
        val field = EditField(app)
        val helper = Dispatcher(field)
        val watcher = (helper.target as EditorHelper).impl.textWatcher
        val callback = Any()
        watcher.initCallback = callback
        registry.initCallbacks.add(callback)

        // Enabling an already enabled watcher leaves its callback registered.
        helper.setDelegateEnabled(true)
        assertTrue(callback in registry.initCallbacks)
        // Disabling clears enabled and removes the watcher's initCallback from the registry.
        helper.setDelegateEnabled(false)
        assertFalse(watcher.enabled)
        assertFalse(callback in registry.initCallbacks)

        shadowOf(field).clearWasInvalidated()
        // The registry is still LOADING, so enabling again does not invalidate the field.
        helper.setDelegateEnabled(true)
        assertTrue(watcher.enabled)
        assertFalse(shadowOf(field).wasInvalidated())

        helper.setDelegateEnabled(false)
        registry.state = LoaderRegistry.LOADED
        // Once the registry is LOADED, enabling redraws the field.
        helper.setDelegateEnabled(true)
        assertTrue(shadowOf(field).wasInvalidated())
    }

    @Test
    fun wrapKeyListenerWrapsOnce() {
        val helper = Dispatcher(EditField(app))
        val text = TextKeyListener.getInstance()
        val wrapped = helper.wrapKeyListener(text)!!
        assertTrue(wrapped is WrappingKeyListener)
        // The wrapper delegates every call, so it reports the wrapped listener's inputType.
        assertEquals(text.inputType, wrapped.inputType)
        // An already wrapped listener is returned unchanged rather than wrapped again.
        assertSame(wrapped, helper.wrapKeyListener(wrapped))
        val digits = DigitsKeyListener.getInstance("0123")
        // A DigitsKeyListener is not wrapped at all.
        assertSame(digits, helper.wrapKeyListener(digits))
        assertNull(helper.wrapKeyListener(null))
    }

    /**
     * Installs a package with the given application flags and one signature, plus a provider that
     * answers the emoji font action, so createEmojiConfig can find it.
     */
    private fun installProvider(pkg: String, flags: Int) {
        val spm = shadowOf(app.packageManager)
        spm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { this.flags = flags }
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 3)))) }
        })
        spm.addOrUpdateProvider(ProviderInfo().apply { packageName = pkg; name = "$pkg.P"; authority = "$pkg.fonts" })
        spm.addIntentFilterForProvider(ComponentName(pkg, "$pkg.P"), IntentFilter("androidx.content.action.LOAD_EMOJI_FONT"))
    }

    @Test
    fun emojiConfigUsesSystemProviderOnly() {
        // With no provider, and then with a provider from a non-system package, the result is
        // null.
        assertNull(FirebaseUtils.createEmojiConfig(app))
        installProvider("com.example.user", 0)
        assertNull(FirebaseUtils.createEmojiConfig(app))

        installProvider("com.example.emoji", ApplicationInfo.FLAG_SYSTEM)
        val query = FirebaseUtils.createEmojiConfig(app)!!.loader.request
        // The request names the provider's authority and package, the fixed query, and the
        // package's signature as its only certificate.
        assertEquals(listOf("com.example.emoji.fonts", "com.example.emoji", "emojicompat-emoji-font"), listOf(query.authority, query.packageName, query.query))
        assertArrayEquals(byteArrayOf(1, 2, 3), query.certificates.single().single())
    }
}
