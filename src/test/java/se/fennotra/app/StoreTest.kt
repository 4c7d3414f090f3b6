/*
 * Builds a NativeStore over the folder "t", with its rows in SQLite. The cases check that a write
 * survives into a fresh store, that memberTexts accepts exactly one JSON object, that guarded
 * writes through the bridge commit only against the revision they read, and that a legacy
 * store.json is moved in. Each store() call makes a new instance on the same database file, so a
 * second instance shows what the first one saved.
 */
package se.fennotra.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** J14: the store over SQLite, its guarded writes through the registered AppBridge, and the move of a legacy store.json. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val dir = File(RuntimeEnvironment.getApplication().filesDir, "t").apply { mkdirs() }
    private fun store() = NativeStore(dir) { StoreRows(AndroidSql(File(dir, NativeStore.DATABASE))) }

    @Test
    fun writesAreSavedAndReadBackByANewStore() {
        val first = store()
        first.set(JSONObject().put("settings", JSONObject().put("activeLang", "ja")).put("books", JSONObject().put("b1", 1)))
        first.remove(listOf("books"))
        first.saveNow()
        val again = store().get(null)
        assertEquals("ja", again.getJSONObject("settings").getString("activeLang"))
        assertFalse(again.has("books"))
    }

    @Test
    fun memberTextsAreReadOnlyFromExactlyOneObject() {
        // A member keeps its source text, "[1, 2]", and whitespace after the object is allowed;
        // trailing text or a second object gives null.
        assertEquals(mapOf("a" to "[1, 2]"), memberTexts("""{"a":[1, 2]} """, null))
        assertNull(memberTexts("""{"a":1} x""", null))
        assertNull(memberTexts("""{"a":1}{"b":2}""", JSONObject("""{"a":1}""")))
    }

    @Test
    fun aGuardedWriteCommitsOnlyOnTheRevisionItRead() {
        val bridge = registeredAppBridge()
        bridge.setItems("""{"books":{"b1":1}}""")
        val stale = JSONObject(bridge.getItemsGuarded("""["books"]""")).getString("revision")
        // Another page writes between this page's read and its write: the write is refused.
        bridge.setItems("""{"books":{"b1":2}}""")
        // The refused write returns -2, and the stored value stays 2.
        assertEquals(-2L, bridge.setItemsIfUnchanged(stale, """{"books":{"b1":3}}"""))
        val read = JSONObject(bridge.getItemsGuarded("""["books"]"""))
        assertEquals(2, read.getJSONObject("items").getJSONObject("books").getInt("b1"))
        // Against the fresh revision the write commits, and the call returns a positive number.
        assertTrue(bridge.setItemsIfUnchanged(read.getString("revision"), """{"books":{"b1":3}}""") > 0)
        assertEquals(3, JSONObject(bridge.getItems("""["books"]""")).getJSONObject("books").getInt("b1"))
    }

    @Test
    fun legacyFileIsMovedAndWholeListsFoldedIntoDrawers() {
        File(dir, "store.json").writeText("""{"settings":{"activeLang":"ja"},"words:ja":{"猫":2,"犬":1}}""")
        val moved = store()
        assertTrue(moved.movePending())
        val all = moved.get(null)
        // The "words:ja" key is gone; its counts now sit in the ja "words" drawer, and the old
        // file is renamed to store.json.old1.
        assertFalse(all.has("words:ja"))
        assertEquals(2, Drawers.whole(all, "ja").getValue("words").getInt("猫"))
        assertTrue(File(dir, "store.json.old1").exists())
        assertFalse(File(dir, "store.json").exists())
        moved.saveNow()
        // The folded drawers are what a later run reads; the set-aside file is not imported again.
        assertEquals(1, Drawers.whole(store().get(null), "ja").getValue("words").getInt("犬"))
    }
}
