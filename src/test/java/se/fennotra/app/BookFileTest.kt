/*
 * Brings a book in through the registered AppBridge in two Base64 parts: begin, append each part,
 * then finish, which answers JSON with ok, size or error. The case sends one book under its own id
 * and then under another book's id, checking that the bridge keeps it only in the first case.
 */
package se.fennotra.app

import android.util.Base64
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J31: a book brought in through the registered AppBridge in parts, kept only when its bytes hash to its id. */
@RunWith(RobolectricTestRunner::class)
class BookFileTest {
    private val bridge = registeredAppBridge()

    /**
     * An id is the first 16 bytes of the SHA-256 digest written as 32 lowercase hex characters.
     */
    private fun idOf(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).take(16).joinToString("") { "%02x".format(it) }

    private fun bringIn(id: String, bytes: ByteArray): JSONObject {
        assertTrue(bridge.bookFileBegin(id))
        // Splits at byte 10, so the bytes passed in must number more than 10.
        for (part in listOf(bytes.copyOfRange(0, 10), bytes.copyOfRange(10, bytes.size)))
            assertTrue(bridge.bookFileAppend(id, Base64.encodeToString(part, Base64.NO_WRAP)))
        return JSONObject(bridge.bookFileFinish(id))
    }

    @Test
    fun aBookIsKeptOnlyWhenItsBytesHashToItsId() {
        val book = "Det var en gång en bok om en katt.".toByteArray()
        val kept = bringIn(idOf(book), book)
        assertTrue(kept.getBoolean("ok"))
        assertEquals(book.size.toLong(), kept.getLong("size"))
        assertTrue(bridge.bookFileHas(idOf(book)))

        val other = "Another book altogether, not this one.".toByteArray()
        // The right bytes are sent under the wrong id, the id of the other text.
        val refused = bringIn(idOf(other), book)
        assertFalse(refused.getBoolean("ok"))
        // The error names the hash of the bytes that actually arrived, not the id they were sent
        // under.
        assertEquals("the bytes hash to ${idOf(book)}", refused.getString("error"))
        // A refused book is not kept under the id it claimed.
        assertFalse(bridge.bookFileHas(idOf(other)))
    }
}
