/*
 * Tests reading and removing cached messages in one SharedPreferences file. Each message is stored
 * as JSON under its id, and notification_ids lists the ids, each followed by a comma.
 */
package app

import android.content.Context
import app.handlers.Dispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import util.Support

@RunWith(RobolectricTestRunner::class)
class PendingMessagesTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("io.flutter.plugins.firebase.messaging", Context.MODE_PRIVATE)
    private val messages = Dispatcher(1)

    @Before
    fun cache() {
        Support.appContext = RuntimeEnvironment.getApplication()
        prefs.edit()
            .putString("m1", """{"data":{"k":"v","list":[1,{"x":true}]},"none":null}""")
            .putString("m2", """{"to":"old"}""")
            .putString("broken", "not json")
            .putString("notification_ids", "m1,m2,")
            .commit()
    }

    @Test
    fun readAndRemove() {
        // Nested JSON becomes HashMaps and Lists, a JSON null stays JSONObject.NULL, and to is set
        // to the id.
        val expected = hashMapOf("data" to hashMapOf("k" to "v", "list" to listOf(1, hashMapOf("x" to true))), "none" to JSONObject.NULL, "to" to "m1")
        assertEquals(hashMapOf("message" to expected), messages.getPendingMessage("m1"))

        messages.removeNotificationId("m1")
        assertNull(prefs.getString("m1", null))
        // Removal deletes the entry and drops m1 from the list, keeping the trailing comma.
        assertEquals("m2,", prefs.getString("notification_ids", null))
        // The stored to value "old" is replaced by the id m2.
        assertEquals("m2", (messages.getPendingMessage("m2")!!["message"] as Map<*, *>)["to"])
    }

    @Test
    fun unknownAndBrokenGiveNull() {
        assertNull(messages.getPendingMessage("unknown"))
        // An unknown id and unparsable JSON both give null rather than throwing.
        assertNull(messages.getPendingMessage("broken"))
    }
}
