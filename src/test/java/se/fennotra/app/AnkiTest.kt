/*
 * Runs AnkiConnect-style actions through AnkiDroid.submit against a stub AnkiDroid provider under
 * Robolectric, with the stub installed at the start of each test. Each action waits for its
 * callback's answer and fails the test unless that answer has ok set. One test adds a note, then
 * finds and describes it; the other stores a sound and reads its bytes back from the stub's media
 * folder.
 */
package se.fennotra.app

import android.util.Base64
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import se.fennotra.stubs.AnkiDroidProvider

/** J29: AnkiConnect-style actions against AnkiDroid's provider (stubs/AnkiDroidProvider), as AnkiChannel hands them on. */
@RunWith(RobolectricTestRunner::class)
class AnkiTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun call(action: String, params: String): JSONObject {
        // The callback may answer on another thread, so the queue carries its answer back to the
        // test.
        val answers = LinkedBlockingQueue<JSONObject>()
        AnkiDroid.submit(app, 1, action, JSONObject(params)) { answers.put(it) }
        // poll gives null after twenty seconds, and the !! turns an answer that never came into a
        // failure.
        return answers.poll(20, TimeUnit.SECONDS)!!.also { assertTrue(it.toString(), it.getBoolean("ok")) }
    }

    @Test
    fun aNoteIsAddedThenFoundAndDescribed() {
        AnkiDroidProvider.install()
        val id = call("addNote", """{"note":{"deckName":"Default","modelName":"Basic",
            "fields":{"Front":"猫","Back":"katt"},"tags":["fennotra","ja"]}}""").getLong("result")
        // The query matches the note by its Front text, so exactly the new id comes back.
        assertEquals(JSONArray().put(id).toString(), call("findNotes", """{"query":"deck:Default 猫"}""").getJSONArray("result").toString())
        assertEquals("[]", call("findNotes", """{"query":"deck:Default hund"}""").getJSONArray("result").toString())
        val info = call("notesInfo", """{"notes":[$id]}""").getJSONArray("result").getJSONObject(0)
        assertEquals("Basic", info.getString("modelName"))
        assertEquals("katt", info.getJSONObject("fields").getJSONObject("Back").getString("value"))
        assertEquals("""["fennotra","ja"]""", info.getJSONArray("tags").toString())
        assertEquals(1, info.getJSONArray("cards").length())
    }

    @Test
    fun aSoundIsStoredInAnkiDroidsMedia() {
        val anki = AnkiDroidProvider.install()
        val sound = byteArrayOf(0x49, 0x44, 0x33, 4, 0, 0, 0, 0, 0, 0)
        val name = call("storeMediaFile", """{"filename":"Hej då!.mp3","data":"${Base64.encodeToString(sound, Base64.NO_WRAP)}"}""")
            .getString("result")
        // Only the start and the extension of the stored name are checked.
        assertTrue(name, name.startsWith("Hej_d__") && name.endsWith(".mp3"))
        assertArrayEquals(sound, File(anki.media, name).readBytes())
    }
}
