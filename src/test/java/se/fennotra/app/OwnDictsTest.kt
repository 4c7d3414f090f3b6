/*
 * Drives an own dictionary through its whole life on the bridge from registeredAppBridge. It
 * begins one with an id, name and language, appends rows as JSON parts, finishes with the expected
 * row count and a size, then lists it, queries it by words and removes it. The count of 2 given to
 * finish matches only the two accepted rows, since the refused part adds none of its rows; the
 * second case shows finish refusing, and not keeping, a dictionary whose appended rows fall short
 * of that count.
 */
package se.fennotra.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J23: an own dictionary brought in through the registered AppBridge and queried as the pages query it. */
@RunWith(RobolectricTestRunner::class)
class OwnDictsTest {
    private val bridge = registeredAppBridge()

    @Test
    fun aDictionaryIsBroughtInListedQueriedAndRemoved() {
        assertTrue(bridge.ownDictBegin("""{"id":"mine","name":"Mine","lang":"sv"}"""))
        assertTrue(bridge.ownDictAppend("mine", """[{"t":"hund","s":"","r":"dog"}]"""))
        // A part with a row lacking its definition is refused whole.
        assertFalse(bridge.ownDictAppend("mine", """[{"t":"fisk","r":"fish"},{"t":"katt"}]"""))
        assertTrue(bridge.ownDictAppend("mine", """[{"t":"katt","s":"katten","r":"cat"}]"""))
        assertTrue(bridge.ownDictFinish("mine", 2, 120L))
        val listed = JSONArray(bridge.ownDictList("sv")).getJSONObject(0)
        assertEquals("mine", listed.getString("id"))
        assertEquals(2, listed.getInt("entries"))

        // "katten" is answered with the row whose "s" is "katten", filed under the word asked.
        // "fisk" gets no key at all, because its row came only in the refused part.
        val hits = JSONObject(bridge.ownDictQuery("sv", """{"words":["hund","katten","fisk"]}"""))
        assertEquals("dog", hits.getJSONArray("hund").getJSONObject(0).getString("raw"))
        assertEquals("katt", hits.getJSONArray("katten").getJSONObject(0).getString("t"))
        assertFalse(hits.has("fisk"))

        assertTrue(bridge.ownDictRemove("mine"))
        assertEquals(0, JSONArray(bridge.ownDictList("sv")).length())
        assertEquals("{}", bridge.ownDictQuery("sv", """{"words":["hund"]}"""))
    }

    @Test
    fun aDictionaryShortOfItsRowsIsNotKept() {
        assertTrue(bridge.ownDictBegin("""{"id":"short","name":"Short","lang":"de"}"""))
        assertTrue(bridge.ownDictAppend("short", """[{"t":"Hund","r":"dog"}]"""))
        assertFalse(bridge.ownDictFinish("short", 2, 50L))
        assertEquals(0, JSONArray(bridge.ownDictList("de")).length())
    }
}
