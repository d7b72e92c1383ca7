/*
 * Tests FirebaseUtils font helpers: picking the closest FontInfo for a style, loading a typeface
 * from a raw resource through a temporary cache file, the fallback failure, and toString by
 * variant. Every abstract member in Utils throws, so any unexpected call fails the test.
 */
package app

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.net.Uri
import android.text.InputFilter
import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry
import androidx.core.provider.FontsContractCompat.FontInfo
import app.support.FirebaseUtils
import futures.FutureBase
import futures.ListenerNode
import futures.WaitNode
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import nodes.Node
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// FirebaseUtils is abstract; its base methods are reached through this subclass.
class Utils(variant: Int) : FirebaseUtils(variant) {
    /**
     * Returned by toString for variant 3.
     */
    override fun describe(): Any = "described"
    override fun visit(node: Node) = throw UnsupportedOperationException()
    override fun handle(value: Any?) = throw UnsupportedOperationException()
    override fun setNext(waiter: WaitNode?, next: WaitNode?) = throw UnsupportedOperationException()
    override fun setThread(waiter: WaitNode?, thread: Thread?) = throw UnsupportedOperationException()
    override fun withHandler(name: String, handler: (Any?) -> Any?): FirebaseUtils = throw UnsupportedOperationException()
    override fun setEnabled(enabled: Boolean) = throw UnsupportedOperationException()
    override fun setAllCaps(allCaps: Boolean) = throw UnsupportedOperationException()
    override fun compareAndSetListeners(future: FutureBase, expected: ListenerNode?, update: ListenerNode?): Boolean = throw UnsupportedOperationException()
    override fun compareAndSetValue(future: FutureBase, expected: Any?, update: Any?): Boolean = throw UnsupportedOperationException()
    override fun compareAndSetWaiters(future: FutureBase, expected: WaitNode?, update: WaitNode?): Boolean = throw UnsupportedOperationException()
    override fun create(): Any? = throw UnsupportedOperationException()
    override fun createFromFontFamily(context: Context, entry: FontFamilyFilesResourceEntry, resources: Resources, id: Int): Typeface? = throw UnsupportedOperationException()
    override fun createFromFonts(context: Context, fonts: Array<FontInfo>, style: Int): Typeface? = throw UnsupportedOperationException()
    override fun takeListeners(future: FutureBase): ListenerNode? = throw UnsupportedOperationException()
    override fun takeWaiters(future: FutureBase): WaitNode? = throw UnsupportedOperationException()
    override fun getFilters(filters: Array<InputFilter>): Array<InputFilter> = throw UnsupportedOperationException()
}

@RunWith(RobolectricTestRunner::class)
class FontsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A FontInfo with an empty Uri and the given weight and italic flag.
     */
    private fun font(weight: Int, italic: Boolean) = FontInfo(Uri.EMPTY, 0, weight, italic, 0)

    @Test
    fun findBestFontPicksClosestStyle() {
        val fonts = arrayOf(font(400, false), font(700, false), font(600, true), font(700, true))
        // Styles 0 to 3 pick upright 400, upright 700, upright 400 and italic 700. For italic, the
        // exact-weight upright font beats the italic 600, so weight distance outweighs an italic
        // mismatch.
        assertEquals(listOf(fonts[0], fonts[1], fonts[0], fonts[3]), (0..3).map { FirebaseUtils.findBestFont(fonts, it) })
        // An empty array gives null.
        assertNull(FirebaseUtils.findBestFont(emptyArray(), 0))
    }

    @Test
    fun createFromResourceReadsFontThroughTempFile() {
        val base = app.resources
        @Suppress("DEPRECATION")
        val resources = object : Resources(base.assets, base.displayMetrics, base.configuration) {
            // Only id 1 opens a real font file from the host; any other id throws
            // NotFoundException.
            override fun openRawResource(id: Int): InputStream =
                if (id == 1) FileInputStream("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf") else throw NotFoundException("no $id")
        }
        // A readable resource yields a typeface, and a missing one yields null instead of
        // throwing.
        assertNotNull(Utils(0).createFromResource(app, resources, 1, "", 0))
        assertNull(Utils(0).createFromResource(app, resources, 2, "", 0))
        // Neither call leaves a temporary file in the cache directory.
        assertTrue(app.cacheDir.listFiles()!!.none(File::isFile))
    }

    @Test
    fun fallbackThrowsAndToStringByVariant() {
        // An empty font list makes the fallback throw IllegalStateException.
        assertTrue(runCatching { Utils(0).createFromFontInfoWithFallback(app, emptyList<Any>(), 0) }.exceptionOrNull() is IllegalStateException)
        // Variant 3 uses describe(), while variant 4 falls back to the default Object toString.
        assertEquals("described", Utils(3).toString())
        assertTrue(Utils(4).toString().startsWith("app.Utils@"))
    }
}
