/*
 * Checks speech on two paths through the app bridge. For device narration, narrateSay returns an
 * id whose state goes from pending to done once Robolectric's engine is initialised and the main
 * looper runs. For a clip build, FileHosts serves files from the temporary folder, speechInstall
 * installs the build, and shards are then read back as Base64.
 */
package se.fennotra.app

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Base64
import java.io.File
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import se.fennotra.stubs.FileHosts

/** J20 and J21: speech on the device, through the pages' bridge. */
@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    @get:Rule val files = TemporaryFolder()
    private val bridge = registeredAppBridge()

    @Test
    fun aNarrationIsSpokenByTheDeviceEngine() {
        Speech.shutdown() // an engine kept from an earlier test belongs to another application
        ShadowTextToSpeech.addLanguageAvailability(Locale("sv", "SE"))
        val id = bridge.narrateSay("Hej på dig", "sv-SE", "1.5", "0.5")
        assertEquals("pending", bridge.narrateState(id))
        // Robolectric's engine starts when told to.
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Hej på dig", shadowOf(engine).lastSpokenText)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("done", bridge.narrateState(id))
        // A language the device has no voice for is told apart.
        assertEquals("novoice", bridge.narrateState(bridge.narrateSay("Moi", "fi", null, null)))
    }

    @Test
    fun aClipBuildIsInstalledThenAShardIsRead() {
        FileHosts.start(files.root)
        FileHosts.fill(clipLang = "sv")
        bridge.speechInstall("sv")
        // awaited is given the status's "installed" object as text, or an empty string while that
        // object is absent.
        awaited { JSONObject(bridge.speechStatus("sv")).optJSONObject("installed")?.toString().orEmpty() }
        val shard = File(files.root, "downloads.example/v1/sv/tts/b1/1.bin").readBytes()
        assertArrayEquals(shard, Base64.decode(bridge.speechShard("sv", "1"), Base64.DEFAULT))
        // A shard the build lacks comes back as an empty string.
        assertEquals("", bridge.speechShard("sv", "2"))
    }
}
