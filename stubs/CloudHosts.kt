// Stands in for the cloud hosts PageBridge reaches: Google Translate (translate.googleapis.com),
// the speech hosts (texttospeech.googleapis.com, generativelanguage.googleapis.com, api.openai.com,
// api.elevenlabs.io, *.tts.speech.microsoft.com), the AI hosts (api.openai.com, api.anthropic.com,
// api.deepseek.com, generativelanguage.googleapis.com) and the transcription URLs
// (api.openai.com/v1/audio/transcriptions, api.elevenlabs.io/v1/speech-to-text).
// Every answer is made from the request; a keyed request must carry [key] in its provider's header.
package se.fennotra.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object CloudHosts {
    /** The key a keyed request must carry: the one the app's settings hold. */
    @Volatile var key: String = System.getProperty("stubs.key", "stub-key-0123456789")

    private val HOSTS = listOf(
        "translate.googleapis.com", "texttospeech.googleapis.com", "generativelanguage.googleapis.com",
        "api.openai.com", "api.anthropic.com", "api.deepseek.com", "api.elevenlabs.io", "*.tts.speech.microsoft.com")

    fun start() = Loopback.serve(HOSTS) { handle(it) }

    /** Speech for [text]: 32 bytes a character, spelled from the text's own bytes. */
    fun audioFor(text: String): ByteArray {
        val seed = text.toByteArray()
        return ByteArray(32 * text.length) { if (seed.isEmpty()) 0 else seed[it % seed.size] }
    }

    private fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").substringBefore(':').lowercase()
        val path = ex.requestURI.rawPath
        val query = queryOf(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes()
        val route = "${ex.requestMethod} $path"
        // With sl missing or "auto", the reported source language is always "en", whereas Google
        // Translate detects the language of q. The "translation" is each word reversed behind a
        // [tl] tag, not a real translation.
        if (host == "translate.googleapis.com") return when (path) {
            "/translate_a/single" -> json(ex, JSONArray().put(JSONArray().put(JSONArray()
                .put(translated(query["q"].orEmpty(), query["tl"].orEmpty())).put(query["q"].orEmpty()).put(JSONObject.NULL)
                .put(JSONObject.NULL).put(10))).put(JSONObject.NULL).put(query["sl"].let { if (it == null || it == "auto") "en" else it }))
            "/translate_tts" -> audio(ex, query["q"].orEmpty(), "audio/mpeg")
            else -> missing(ex)
        }
        if (!keyed(ex, host, query)) return Loopback.reply(ex, 401, "application/json",
            JSONObject().put("error", JSONObject().put("message", "invalid API key").put("code", 401)).toString().toByteArray())
        val req = runCatching { JSONObject(String(body)) }.getOrElse { JSONObject() }
        when {
            host == "texttospeech.googleapis.com" && route == "GET /v1/voices" -> json(ex, JSONObject().put("voices", JSONArray()
                .put(JSONObject().put("name", "${query["languageCode"] ?: "en-US"}-Standard-A")
                    .put("languageCodes", JSONArray().put(query["languageCode"] ?: "en-US")).put("ssmlGender", "FEMALE"))))
            host == "texttospeech.googleapis.com" && route == "POST /v1/text:synthesize" -> {
                val input = req.optJSONObject("input") ?: JSONObject()
                json(ex, JSONObject().put("audioContent", b64(audioFor(input.optString("text").ifEmpty { untagged(input.optString("ssml")) }))))
            }
            host == "generativelanguage.googleapis.com" && route.matches(Regex("POST /v1beta/models/[^/]+:generateContent")) -> {
                val prompt = geminiPrompt(req)
                val speech = req.optJSONObject("generationConfig")?.optJSONArray("responseModalities")?.toString()?.contains("AUDIO") == true
                // The speech part is labelled as 24 kHz 16-bit PCM, but its data is audioFor's
                // copy of the prompt's bytes, not the synthesized speech Gemini returns.
                val part = if (speech) JSONObject().put("inlineData", JSONObject().put("mimeType", "audio/L16;codec=pcm;rate=24000").put("data", b64(audioFor(prompt))))
                else JSONObject().put("text", answer(prompt))
                json(ex, JSONObject().put("candidates", JSONArray().put(JSONObject().put("content",
                    JSONObject().put("role", "model").put("parts", JSONArray().put(part))).put("finishReason", "STOP"))))
            }
            host == "generativelanguage.googleapis.com" && route == "POST /v1beta/interactions" -> {
                val input = req.opt("input")
                val prompt = if (input is String) input else geminiPrompt(JSONObject().put("contents", input as? JSONArray ?: JSONArray()))
                json(ex, JSONObject().put("status", "completed").put("outputs", JSONArray().put(JSONObject().put("type", "text").put("text", answer(prompt)))))
            }
            (host == "api.openai.com" && route == "POST /v1/chat/completions") || (host == "api.deepseek.com" && route == "POST /chat/completions") ->
                json(ex, JSONObject().put("object", "chat.completion").put("model", req.optString("model")).put("choices", JSONArray().put(JSONObject()
                    .put("index", 0).put("finish_reason", "stop")
                    .put("message", JSONObject().put("role", "assistant").put("content", answer(lastText(req.optJSONArray("messages"))))))))
            host == "api.openai.com" && route == "POST /v1/audio/speech" -> audio(ex, req.optString("input"), "audio/mpeg")
            host == "api.openai.com" && route == "POST /v1/audio/transcriptions" ->
                json(ex, JSONObject().put("text", transcript(ex, body)))
            host == "api.anthropic.com" && route == "POST /v1/messages" -> json(ex, JSONObject().put("type", "message").put("role", "assistant")
                .put("model", req.optString("model")).put("stop_reason", "end_turn")
                .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", answer(lastText(req.optJSONArray("messages")))))))
            host == "api.elevenlabs.io" && route == "GET /v1/voices" -> json(ex, JSONObject().put("voices", JSONArray()
                .put(JSONObject().put("voice_id", "v" + key.hashCode().toUInt().toString(16)).put("name", "Stand-in"))))
            host == "api.elevenlabs.io" && route.matches(Regex("POST /v1/text-to-speech/[^/]+")) -> audio(ex, req.optString("text"), "audio/mpeg")
            host == "api.elevenlabs.io" && route == "POST /v1/text-to-dialogue" -> {
                val inputs = req.optJSONArray("inputs") ?: JSONArray()
                audio(ex, (0 until inputs.length()).joinToString(" ") { inputs.optJSONObject(it)?.optString("text").orEmpty() }, "audio/mpeg")
            }
            // language_code is always eng and words is always empty, whereas ElevenLabs reports
            // the detected language and a timed list of words.
            host == "api.elevenlabs.io" && route == "POST /v1/speech-to-text" -> json(ex, JSONObject()
                .put("language_code", "eng").put("text", transcript(ex, body)).put("words", JSONArray()))
            // Gives one fixed voice whatever the region, whereas the Azure voices list returns
            // that region's many voices.
            host.endsWith(".tts.speech.microsoft.com") && route == "GET /cognitiveservices/voices/list" -> json(ex, JSONArray()
                .put(JSONObject().put("ShortName", "en-US-StandInNeural").put("Locale", "en-US").put("Gender", "Female")))
            host.endsWith(".tts.speech.microsoft.com") && route == "POST /cognitiveservices/v1" ->
                audio(ex, untagged(String(body)), "audio/mpeg")
            else -> missing(ex)
        }
    }

    /** Each provider's own key header; Google's hosts also take ?key=. */
    private fun keyed(ex: HttpExchange, host: String, query: Map<String, String>): Boolean {
        val h = ex.requestHeaders
        return when {
            host == "api.openai.com" || host == "api.deepseek.com" -> h.getFirst("Authorization") == "Bearer $key"
            host == "api.anthropic.com" -> h.getFirst("x-api-key") == key
            host.endsWith(".googleapis.com") -> h.getFirst("x-goog-api-key") == key || query["key"] == key
            host == "api.elevenlabs.io" -> h.getFirst("xi-api-key") == key
            else -> h.getFirst("Ocp-Apim-Subscription-Key") == key || h.getFirst("Authorization") == "Bearer $key"
        }
    }

    private fun translated(text: String, into: String) = "[$into] " + text.split(' ').joinToString(" ") { it.reversed() }

    private fun answer(prompt: String) = "You asked: \u201c$prompt\u201d"

    private fun untagged(markup: String) = markup.replace(Regex("<[^>]*>"), "").trim()

    /** The text of the last message; content may be a string or a list of parts. */
    private fun lastText(messages: JSONArray?): String {
        val last = messages?.optJSONObject(messages.length() - 1) ?: return ""
        val content = last.opt("content")
        return if (content is JSONArray) (0 until content.length()).joinToString("") { content.optJSONObject(it)?.optString("text").orEmpty() }
        else content?.toString().orEmpty()
    }

    private fun geminiPrompt(req: JSONObject): String {
        val contents = req.optJSONArray("contents") ?: return ""
        val parts = contents.optJSONObject(contents.length() - 1)?.optJSONArray("parts") ?: return ""
        return (0 until parts.length()).joinToString("") { parts.optJSONObject(it)?.optString("text").orEmpty() }
    }

    /** Counts the bytes of the multipart part named "file". */
    private fun transcript(ex: HttpExchange, body: ByteArray): String {
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        val text = String(body, Charsets.ISO_8859_1)
        val head = text.indexOf("name=\"file\"")
        val start = text.indexOf("\r\n\r\n", head).takeIf { head >= 0 && boundary.isNotEmpty() && it >= 0 } ?: return "no audio"
        val end = text.indexOf("\r\n--$boundary", start + 4)
        // Unlike a real transcription service, the text only reports the size of the uploaded file
        // part: the bytes between that part's blank line and the next boundary.
        return "heard ${end - start - 4} bytes of audio"
    }

    private fun audio(ex: HttpExchange, text: String, type: String) {
        val bytes = audioFor(text)
        ex.responseHeaders.set("Content-Type", type)
        // Sent in pieces, as a speech host streams.
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { out -> for (at in bytes.indices step 1024) { out.write(bytes, at, minOf(1024, bytes.size - at)); out.flush() } }
    }

    private fun json(ex: HttpExchange, value: Any) = Loopback.reply(ex, 200, "application/json", value.toString().toByteArray())

    private fun missing(ex: HttpExchange) = Loopback.reply(ex, 404, "application/json",
        JSONObject().put("error", JSONObject().put("message", "no such endpoint").put("code", 404)).toString().toByteArray())

    private fun b64(bytes: ByteArray) = java.util.Base64.getEncoder().encodeToString(bytes)

    private fun queryOf(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
}
