/*
 * Fills FileHosts with a ja-to-sv pack, chooses ja with Swedish glosses through the registered
 * AppBridge, and polls dictStatus until seeding ends. While polling, it checks that at least one
 * status came mid-seed with progress, then looks words up in the seeded pack.
 */
package se.fennotra.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.fennotra.stubs.FileHosts

/** J22: choosing a language glossed into Swedish seeds its pack from stubs/FileHosts; a page then looks words up. */
@RunWith(RobolectricTestRunner::class)
class DictionaryPackTest {
    /**
     * A fresh folder for each case holds the files FileHosts serves.
     */
    @get:Rule val files = TemporaryFolder()

    @Test
    fun aPackIsSeededWhenTheLanguageIsChosenThenWordsAreLookedUp() {
        FileHosts.start(files.root)
        val words = listOf(Triple("猫", "ねこ", "katt"), Triple("犬", "いぬ", "hund"))
        // 2 real rows plus 50,000 filler rows, 50,002 entries, which gives the seed enough rows to
        // be caught midway.
        FileHosts.fill(packLang = "ja", into = "sv", rows = words + List(50_000) { Triple("w$it", "", "g$it") })
        val bridge = registeredAppBridge()
        // glossaryLang maps ja to sv, which picks the pack to seed.
        bridge.setItems("""{"settings":{"activeLang":"ja","studyLangAsked":true,"glossaryLang":{"ja":"sv"}}}""")
        // The status answers while the seed is still writing its rows.
        var midway = false
        val status = JSONObject(awaited {
            val now = JSONObject(bridge.dictStatus("ja", "sv"))
            val progress = now.getJSONObject("progress")
            // Midway means the seeding phase with done strictly between 0 and the total.
            if (now.getString("phase") == "seeding" && progress.getInt("done") in 1 until progress.getInt("total")) midway = true
            // Answers "" while seeding, so awaited keeps polling, and the status once seeding has
            // ended.
            now.takeIf { !it.getBoolean("seeding") }?.toString().orEmpty()
        })
        assertTrue(midway)
        assertEquals(50_002, status.getInt("entries"))
        val found = JSONObject(bridge.dictLookup("ja", """["猫","鳥"]"""))
        // raw holds the gloss and s the reading.
        assertEquals("katt", found.getJSONObject("猫").getString("raw"))
        assertEquals("ねこ", found.getJSONObject("猫").getString("s"))
        // A word not in the pack gets no key in the answer.
        assertFalse(found.has("鳥"))
    }
}
