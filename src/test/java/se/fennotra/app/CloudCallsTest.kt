/*
 * Sends the pages' cloud calls through the registered AppBridge to the CloudHosts stubs, started
 * before each case together with settings holding their keys. Each call starts with a *Start or
 * *Open method that answers an id, or "" when the request is refused. awaited then polls the
 * matching *Result method until it answers JSON with status, body or Base64 audio. Requests name a
 * stored key as "fennotra-key:" followed by its settings path, and the bridge sends a key only to
 * the host it belongs to.
 */
package se.fennotra.app

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.fennotra.stubs.CloudHosts

/** J16–J19: the pages' cloud calls through AppBridge, answered by stubs/CloudHosts. */
@RunWith(RobolectricTestRunner::class)
class CloudCallsTest {
    private val bridge = registeredAppBridge()

    @Before
    fun keys() {
        CloudHosts.start()
        // The keys the settings hold. WebsitePolicy.readPath's path separator is a blanked
        // literal, so a key's path is looked up as one member of the settings.
        bridge.setItems(JSONObject().put("settings", JSONObject()
            .put("ai.keys.anthropic", CloudHosts.key).put("tts.keys.openai", CloudHosts.key)).toString())
    }

    /**
     * Speech answers carry their audio as Base64 under "base64".
     */
    private fun audio(answer: JSONObject) = Base64.decode(answer.getString("base64"), Base64.DEFAULT)

    @Test
    fun aTranslationAndItsSpeechComeThroughTheProxy() {
        // The answer is an id for translateResult, which answers "" until the call is done.
        val asked = bridge.translateStart("https://translate.googleapis.com/translate_a/single?client=gtx&sl=sv&tl=en&dt=t&q=hej%20v%C3%A4rlden")
        val text = JSONObject(awaited { bridge.translateResult(asked) })
        assertEquals(200, text.getInt("status"))
        assertEquals("[en] jeh nedlräv", JSONArray(text.getString("body")).getJSONArray(0).getJSONArray(0).getString(0))
        val spoken = bridge.translateStart("https://translate.googleapis.com/translate_tts?ie=UTF-8&client=tw-ob&tl=sv&q=hej")
        val said = JSONObject(awaited { bridge.translateResult(spoken) })
        assertArrayEquals(CloudHosts.audioFor("hej"), audio(said))
        // A path on the translation host that the bridge does not take is refused with "".
        assertEquals("", bridge.translateStart("https://translate.googleapis.com/elsewhere?q=hej"))
    }

    /**
     * The Authorization header names the settings path of the key rather than carrying the key,
     * and the bridge fills the key in.
     */
    private fun speech(text: String) = JSONObject().put("url", "https://api.openai.com/v1/audio/speech").put("method", "POST")
        .put("headers", JSONObject().put("Authorization", "Bearer fennotra-key:tts.keys.openai").put("Content-Type", "application/json"))
        .put("body", JSONObject().put("model", "tts-1").put("voice", "alloy").put("input", text).toString()).toString()

    @Test
    fun speechIsFetchedWithTheStoredKeyThenServedFromTheCacheAndStreamed() {
        // A fresh line name, so no cache left from an earlier run can answer the first call.
        val line = "line-" + UUID.randomUUID()
        val once = bridge.ttsStart(speech("Hej då"), line)
        val first = JSONObject(awaited { bridge.ttsResult(once) })
        assertEquals(200, first.getInt("status"))
        assertFalse(first.optBoolean("cached"))
        assertEquals("audio/mpeg", first.getString("contentType"))
        assertArrayEquals(CloudHosts.audioFor("Hej då"), audio(first))
        // The same text under the same line is answered from the cache.
        val twice = bridge.ttsStart(speech("Hej då"), line)
        val again = JSONObject(awaited { bridge.ttsResult(twice) })
        assertTrue(again.getBoolean("cached"))
        assertArrayEquals(audio(first), audio(again))

        // 30 characters repeated 40 times, 1200 in all, long enough to stream in pieces.
        val long = "en längre mening att läsa upp ".repeat(40)
        val streamed = "stream-" + UUID.randomUUID()
        val id = bridge.ttsStreamStart(speech(long), streamed)
        val got = ByteArrayOutputStream()
        // Pulls every 5 ms and appends each piece's audio until a piece says done, so the pieces
        // joined must equal the whole audio.
        do {
            Thread.sleep(5)
            val piece = JSONObject(bridge.ttsStreamPull(id))
            got.write(audio(piece))
        } while (!piece.getBoolean("done"))
        assertArrayEquals(CloudHosts.audioFor(long), got.toByteArray())
        // After the stream, the audio is kept under the stream's line name.
        assertTrue(bridge.ttsHas(streamed))
    }

    @Test
    fun anAiCallCarriesTheStoredKeyWhichNeverComesBack() {
        // The prompt itself carries the raw key.
        val prompt = "Vad betyder hund? ${CloudHosts.key}"
        val req = JSONObject().put("url", "https://api.anthropic.com/v1/messages").put("headers", JSONObject()
            .put("x-api-key", "fennotra-key:ai.keys.anthropic").put("anthropic-version", "2023-06-01").put("content-type", "application/json"))
            .put("body", JSONObject().put("model", "claude").put("max_tokens", 64)
                .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", prompt))).toString())
        val asked = bridge.aiStart(req.toString())
        val answer = JSONObject(awaited { bridge.aiResult(asked) })
        assertEquals(200, answer.getInt("status"))
        // Where the prompt held the key, the answer shows [key], so the key's text does not come
        // back to the page.
        assertEquals("You asked: \u201cVad betyder hund? [key]\u201d",
            JSONObject(answer.getString("body")).getJSONArray("content").getJSONObject(0).getString("text"))
        // Another host's key is never filled in.
        req.getJSONObject("headers").put("x-api-key", "fennotra-key:tts.keys.openai")
        // The OpenAI speech key named in an Anthropic call is refused, so no id is given.
        assertEquals("", bridge.aiStart(req.toString()))
    }

    @Test
    fun aRecordingIsUploadedForTranscriptionFromTheVideoPageOnly() {
        // This request carries the key in its header directly, not by path.
        val req = JSONObject().put("url", "https://api.openai.com/v1/audio/transcriptions")
            .put("headers", JSONObject().put("Authorization", "Bearer ${CloudHosts.key}"))
            .put("fields", JSONArray().put(JSONArray().put("model").put("whisper-1")))
            .put("fileName", "clip.wav").put("fileType", "audio/wav").toString()
        // The same request from a page that is not the video page is refused.
        assertEquals("", bridge.transcribeOpen(req))
        val video = registeredAppBridge(videoPage = true)
        val id = video.transcribeOpen(req)
        // 3000 bytes a part, sent twice, which makes the 6000 the stub reports hearing.
        val piece = Base64.encodeToString(ByteArray(3000) { it.toByte() }, Base64.NO_WRAP)
        assertTrue(video.transcribeAppend(id, piece))
        assertTrue(video.transcribeAppend(id, piece))
        assertTrue(video.transcribeSend(id))
        // The transcription's answer is polled through aiResult under the id transcribeOpen gave.
        val answer = JSONObject(awaited { video.aiResult(id) })
        assertEquals(200, answer.getInt("status"))
        assertEquals("heard 6000 bytes of audio", JSONObject(answer.getString("body")).getString("text"))
    }
}
