package se.fennotra.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.fennotra.stubs.FileHosts

/** J22: choosing a language glossed into Swedish seeds its pack from stubs/FileHosts; a page then looks words up. */
@RunWith(RobolectricTestRunner::class)
class DictionaryPackTest {
    @get:Rule val files = TemporaryFolder()

    @Test
    fun aPackIsSeededWhenTheLanguageIsChosenThenWordsAreLookedUp() {
        FileHosts.start(files.root)
        FileHosts.fill(packLang = "ja", into = "sv")
        val bridge = registeredAppBridge()
        bridge.setItems("""{"settings":{"activeLang":"ja","studyLangAsked":true,"glossaryLang":{"ja":"sv"}}}""")
        val status = JSONObject(awaited {
            bridge.dictStatus("ja", "sv").takeIf { !JSONObject(it).getBoolean("seeding") }.orEmpty()
        })
        assertEquals(2, status.getInt("entries"))
        val found = JSONObject(bridge.dictLookup("ja", """["猫","鳥"]"""))
        assertEquals("katt", found.getJSONObject("猫").getString("raw"))
        assertEquals("ねこ", found.getJSONObject("猫").getString("s"))
        assertFalse(found.has("鳥"))
    }
}
