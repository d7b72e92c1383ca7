/*
 * Spot-checks small FirebaseUtils helpers: index stepping, hash mixing, element appending, value
 * description, parent-directory creation and Java object type lookup.
 */
package app

import app.support.FirebaseUtils
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FirebaseUtilsHelpersTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun helpers() {
        // 0, 14 and 16 step up by one, while 15 alone maps to 0.
        assertEquals(listOf(1, 15, 17, 0), listOf(0, 14, 16, 15).map { FirebaseUtils.incrementIndex(it) })
        assertEquals(0, FirebaseUtils.mixHash(0))
        // For input 1 the first product is the constant itself, which is then rotated left by 15
        // and multiplied again.
        assertEquals(Integer.rotateLeft(-862048943, 15) * 461845907, FirebaseUtils.mixHash(1))

        val builder = StringBuilder()
        FirebaseUtils.appendElement(builder, 1, { "<$it>" })
        // null appends as the text null, strings and chars as they are, and other values through
        // toString.
        listOf(null, "cs", 'c', 2).forEach { FirebaseUtils.appendElement(builder, it, null) }
        assertEquals("<1>nullcsc2", builder.toString())
        assertEquals("x value: 3", FirebaseUtils.describeValue(3, "x"))

        val nested = File(folder.root, "a/b/c.txt")
        FirebaseUtils.createParentDirs(nested)
        assertTrue(nested.parentFile!!.isDirectory)
        val blocked = File(folder.newFile("f"), "c.txt")
        // A path whose parent is an existing file makes directory creation throw IOException.
        assertTrue(runCatching { FirebaseUtils.createParentDirs(blocked) }.exceptionOrNull() is IOException)

        val ref = { c: Class<*> -> FirebaseUtils.javaObjectType(c.kotlin) }
        // Primitive int maps to Integer, void to Void, and String stays as it is.
        assertEquals(listOf(Int::class.javaObjectType, Void::class.java, String::class.java), listOf(ref(Int::class.javaPrimitiveType!!), ref(Void.TYPE), ref(String::class.java)))
    }
}
