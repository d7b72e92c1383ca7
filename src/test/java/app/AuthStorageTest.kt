/*
 * Checks three FirebaseUtils conversions around auth and storage: storage metadata to a plain map,
 * a raw factor list to typed PhoneFactorInfo and TotpFactorInfo objects, and provider id checking
 * in newProviderBuilder. Each test builds its inputs directly and compares them with literal
 * expectations.
 */
package app

import app.support.FirebaseUtils
import com.google.android.gms.internal.firebase_auth_api.o0_2
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.local.d0_2
import com.google.firebase.storage.j_2
import mfa.PhoneFactorInfo
import mfa.TotpFactorInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthStorageTest {
    @Test
    fun storageMetadataMap() {
        val metadata = j_2().apply {
            a = "images/a/cat.png"; b = "bucket"; c = "7"; h = 42; f = "2024-01-02T03:04:05.678Z"
            d = d0_2(false, "image/png"); n = d0_2(false, hashMapOf("k" to "v", "n" to null))
        }
        // In the expected map, name is the last segment of fullPath and the Int size becomes 42L.
        // The time string parses to 1704164645678 ms, updatedTimeMillis defaults to 0, and a null
        // custom value becomes an empty string.
        assertEquals(mapOf(
            "name" to "cat.png", "bucket" to "bucket", "generation" to "7", "fullPath" to "images/a/cat.png", "size" to 42L,
            "creationTimeMillis" to 1704164645678L, "updatedTimeMillis" to 0L, "contentType" to "image/png",
            "customMetadata" to mapOf("k" to "v", "n" to ""),
        ), FirebaseUtils.storageMetadataToMap(metadata))

        assertEquals("cat.png", FirebaseUtils.storageMetadataToMap(j_2().apply { a = "cat.png" })!!["name"])
        // With nothing set, name stays null while fullPath becomes an empty string.
        val bare = FirebaseUtils.storageMetadataToMap(j_2())!!
        assertEquals(listOf(null, ""), listOf(bare["name"], bare["fullPath"]))
        assertNull(FirebaseUtils.storageMetadataToMap(null))
    }

    @Test
    fun factorsBecomePhoneOrTotp() {
        val totp = Any()
        // Only two of the four entries survive. The entry with an empty number and no totp object
        // is dropped, and so is the null entry.
        val factors = FirebaseUtils.toFactorInfoList(listOf(
            o0_2("+15550100", "u1", "phone", 1, totp), o0_2(null, "u2", "app", 2, totp), o0_2("", "u3", null, 3, null), null,
        ))
        assertEquals(2, factors.size)
        assertEquals("+15550100", (factors[0] as PhoneFactorInfo).phoneNumber)
        // The enrollment value 2 comes back as the Long 2L.
        assertEquals(listOf("u2", "app", 2L), listOf(factors[1].uid, factors[1].displayName, factors[1].enrolledAt))
        // Identity check: the totp object is passed through, not rebuilt.
        assertTrue((factors[1] as TotpFactorInfo).totpInfo === totp)
    }

    @Test
    fun providerBuilderChecksId() {
        val auth = FirebaseAuth(Any())
        assertEquals("github.com", FirebaseUtils.newProviderBuilder("github.com", auth).providerId)
        // An empty id throws IllegalArgumentException, while a refused provider id throws with an
        // explanatory message.
        assertTrue(runCatching { FirebaseUtils.newProviderBuilder("", auth) }.exceptionOrNull() is IllegalArgumentException)
        val facebook = runCatching { FirebaseUtils.newProviderBuilder("facebook.com", auth) }.exceptionOrNull()
        assertTrue(facebook!!.message!!.startsWith("Sign in with Facebook is not supported"))
    }
}
