/*
 * Exposes native abilities to a web page as JavaScript-callable methods. These include opening
 * links, fetching from translation, speech and AI endpoints on the page's behalf, multipart
 * transcription uploads, and on-device speech, dictionaries, OCR and translation. Long work runs
 * on a new Thread and returns an id at once. The page then polls a matching result method, which
 * removes the answer, or pulls a stream piece by piece. Uploads follow a strict order: open,
 * append one or more times, send, then read the answer through aiResult. Stop may cut in at any
 * point. Subclasses decide through two flags whether forced dictionary rebuilds and uploads are
 * allowed.
 */
package se.fennotra.app

import android.content.Context
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * The names a page can call: links, network fetches made here on the page's
 * behalf, speech, dictionaries, OCR, machine translation and the like.
 */
abstract class PageBridge(
    protected val context: Context,
    private val hooks: PageHooks,
) {
    /**
     * Open transcription uploads keyed by their id. The map is shared by page calls and the send
     * threads, so it must tolerate concurrent removal. An entry leaves when it is sent, stopped or
     * found stale.
     */
    private val uploads = ConcurrentHashMap<String, Upload>()

    /**
     * A getter, so NativeStore.of(context) is asked again on every use rather than held in a
     * field.
     */
    protected val store get() = NativeStore.of(context)

    /**
     * Writes to the store.
     *
     * A settings write that changes the chosen language, or chooses one for
     * the first time, (re)starts the dictionary build in the background once
     * the write is done.
     */
    protected fun write(items: JSONObject, raw: Map<String, String>?): Long {
        // The language state is captured before the write, because only a before-and-after
        // comparison tells whether the choice changed.
        val hasSettings = items.has("settings")
        val before = if (hasSettings) Languages.active(context).id to Languages.chosen(context) else null
        val seq = store.set(items, raw)
        // Example: before is ("sv", false). The write chooses "sv" for the first time, so the ids
        // match but !before.second is true, and seeding starts. With before ("sv", true) and after
        // "sv", nothing starts.
        if (before != null && Languages.chosen(context)) {
            val afterId = Languages.active(context).id
            if (afterId != before.first || !before.second) {
                Dictionary.seedInBackground(context, afterId)
            }
        }
        return seq
    }

    /** Only http and https links are passed on. */
    @JavascriptInterface
    fun openUrl(url: String?) {
        if (url?.substringBefore(':')?.lowercase() in setOf("https", "http")) hooks.onOpenUrl(url!!)
    }

    /**
     * Same scheme filter as openUrl; the two differ only in which hook receives the link.
     */
    @JavascriptInterface
    fun openLink(url: String?) {
        if (url?.substringBefore(':')?.lowercase() in setOf("https", "http")) hooks.onOpenLink(url!!)
    }

    // --- Google Translate, fetched here on the page's behalf ---
    // The answer reaches the page as a JSON string: the status, the redirect
    // Location, and either the audio as base64 or the text body.

    @JavascriptInterface
    fun translateStart(url: String?): String {
        // Two endpoints only:
        //   - translate_tts → audio, capped and sent as base64
        //   - translate_a/single → text, sent as the body
        val isTts = url != null && url.startsWith(TRANSLATE_SPEECH_PREFIX)
        val isSingle = url != null && url.startsWith(TRANSLATE_PREFIX)
        // A refusal is the empty string, which the page can tell apart from a UUID id. Over-long
        // urls are refused before any thread starts.
        if (url == null || (!isTts && !isSingle) || url.length > 4_000) return ""
        val id = UUID.randomUUID().toString()
        // The fetch runs on its own thread so the page's call returns at once with the id. The
        // page then polls translateResult(id), which yields "" until the answer is stored.
        Thread {
            val result = runCatching {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 8_000
                conn.readTimeout = 8_000
                conn.instanceFollowRedirects = false // the Location is read, not followed
                conn.setRequestProperty("User-Agent", WebSettings.getDefaultUserAgent(context))
                try {
                    val status = conn.responseCode
                    // Non-2xx answers are still read, from errorStream, so the page sees the
                    // status together with whatever body came back. errorStream may be null, which
                    // gives an empty body or audio.
                    val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                    JSONObject().put("status", status)
                        .put("location", conn.getHeaderField("Location") ?: "")
                        .put(
                            if (isTts) "base64" else "body",
                            if (isTts) Base64.encodeToString(
                                stream?.use { readCapped(it, TRANSLATE_SPEECH_MAX_BYTES) } ?: ByteArray(0),
                                Base64.NO_WRAP,
                            )
                            else stream?.use { it.readBytes().toString(Charsets.UTF_8).take(200_000) } ?: "",
                        ).toString()
                } finally { conn.disconnect() }
            }
            // Success JSON or an error JSON is stored under the id. A thrown exception, such as a
            // timeout or a cap overflow from readCapped, becomes {"error": message}.
            translations[id] = result.getOrElse {
                JSONObject().put("error", it.message ?: "failed").toString()
            }
        }.start()
        return id
    }

    /**
     * remove makes each answer readable once. A second call with the same id, or a call before the
     * thread has finished, returns "".
     */
    @JavascriptInterface
    fun translateResult(id: String?): String =
        id?.let { translations.remove(it) } ?: ""

    // --- the keyed calls (TTS and the word bar's AI) ---
    // Both fill the request's stand-ins from the stored settings here, never
    // in the page, and scrub those secrets out of what comes back.

    private fun filled(req: JSONObject, method: String, url: URL) =
        SecretStandIns.fill(req.optJSONObject("headers"), method, url) { store.get(listOf("settings")).optJSONObject("settings") }

    /** Removes the given secrets from the bytes, read as UTF-8 text. */
    private fun scrubbed(bytes: ByteArray, secrets: List<String>): ByteArray =
        if (secrets.isEmpty()) bytes else
            SecretStandIns.scrub(bytes.toString(Charsets.UTF_8), secrets).toByteArray(Charsets.UTF_8)

    // --- TTS through the bridge ---
    // Shape: {url, method, headers{...}, body?}
    // → {status, contentType, base64, cached?} | {error}.

    @JavascriptInterface
    fun ttsStart(requestJson: String?, cacheKey: String?): String {
        requestJson ?: return ""
        val req = runCatching { JSONObject(requestJson) }.getOrNull() ?: return ""
        val url = runCatching { URL(req.optString("url")) }.getOrNull() ?: return ""
        // Only https to an allowed TTS host gets past here. The check runs before the secrets are
        // filled in, so no stored key is ever attached to another host.
        if (url.protocol != "https" || !ttsHostAllowed(url.host)) return ""
        val method = req.optString("method", "GET")
        // A non-GET/POST verb is refused, not defaulted to GET.
        if (method != "GET" && method != "POST") return ""
        val f = filled(req, method, url) ?: return ""
        val id = UUID.randomUUID().toString()
        Thread {
            val result = runCatching {
                val key = cacheKey.orEmpty()
                // A blank cacheKey skips the cache for both reading and writing.
                val cached = if (key.isNotEmpty()) TtsCache.read(context, key) else null
                if (cached != null) {
                    val (mime, mp3) = cached
                    JSONObject().put("status", 200).put("contentType", mime)
                        .put("base64", Base64.encodeToString(mp3, Base64.NO_WRAP))
                        .put("cached", true).toString()
                } else {
                    val conn = url.openConnection() as HttpURLConnection
                    conn.connectTimeout = 10_000
                    conn.readTimeout = 30_000
                    conn.instanceFollowRedirects = false
                    conn.requestMethod = method
                    // Headers come only from the filled result, never directly from the page's
                    // JSON.
                    for ((name, value) in f.headers) conn.setRequestProperty(name, value)
                    try {
                        if (method == "POST") {
                            conn.doOutput = true
                            // The body is sent as given, encoded with the platform default charset
                            // of toByteArray(), which is UTF-8 on Android.
                            conn.outputStream.use { it.write(req.optString("body").toByteArray()) }
                        }
                        val status = conn.responseCode
                        val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                        // readCapped throws past TTS_MAX_BYTES. That exception makes runCatching
                        // fail, so an over-long answer becomes {error} rather than a truncated
                        // body.
                        var bytes = stream?.use { readCapped(it, TTS_MAX_BYTES) } ?: ByteArray(0)
                        val mime = conn.contentType ?: ""
                        // Audio is passed on as it came; anything else is scrubbed.
                        if (status !in 200..299 || !mime.startsWith("audio/")) {
                            bytes = scrubbed(bytes, f.secrets)
                        }
                        // Only successful answers reach the cache.
                        if (status in 200..299 && key.isNotEmpty()) {
                            // A 2xx answer whose type is not audio is scrubbed first and then
                            // cached in that scrubbed form.
                            TtsCache.write(context, key, mime, bytes)
                        }
                        JSONObject().put("status", status).put("contentType", mime)
                            .put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP)).toString()
                    } finally { conn.disconnect() }
                }
            }
            // Same once-only store-and-poll scheme as translations, read through ttsResult.
            ttsAnswers[id] = result.getOrElse {
                JSONObject().put("error", it.message ?: "failed").toString()
            }
        }.start()
        return id
    }

    /**
     * Each answer is returned once; "" means not ready or unknown.
     */
    @JavascriptInterface
    fun ttsResult(id: String?): String =
        id?.let { ttsAnswers.remove(id) } ?: ""

    // --- TTS streaming ---
    // The bytes go out in pieces: each pull hands over what arrived since the
    // last pull. When a cache key is given and the stream ends unstopped, the
    // whole body is also written to the cache.

    @JavascriptInterface
    fun ttsStreamStart(requestJson: String?, cacheKey: String?): String {
        requestJson ?: return ""
        val req = runCatching { JSONObject(requestJson) }.getOrNull() ?: return ""
        val url = runCatching { URL(req.optString("url")) }.getOrNull() ?: return ""
        if (url.protocol != "https" || !ttsHostAllowed(url.host)) return ""
        val method = req.optString("method", "GET")
        if (method != "GET" && method != "POST") return ""
        val f = filled(req, method, url) ?: return ""
        val id = UUID.randomUUID().toString()
        // The TtsStream is registered before the thread starts, so an immediate ttsStreamPull
        // finds it rather than answering "no such request".
        val stream = TtsStream()
        ttsStreams[id] = stream
        Thread {
            runCatching {
                // A cached body is served as one chunk, never asking the provider.
                val key = cacheKey.orEmpty()
                val cached = if (key.isNotEmpty()) TtsCache.read(context, key) else null
                if (cached != null) {
                    val (mime, mp3) = cached
                    // Bytes go into pending before done is set. ttsStreamPull reads done before
                    // draining, so a pull that reports done also takes these bytes.
                    synchronized(stream.pending) { stream.pending.write(mp3) }
                    stream.contentType = mime
                    stream.cached = true
                    stream.status = 200
                    // Returning from runCatching skips the network path and the final done
                    // assignment, which has already been made here.
                    stream.done = true
                    return@runCatching
                }
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 60_000
                conn.instanceFollowRedirects = false
                conn.requestMethod = method
                for ((name, value) in f.headers) conn.setRequestProperty(name, value)
                try {
                    if (method == "POST") {
                        conn.doOutput = true
                        conn.outputStream.use { it.write(req.optString("body").toByteArray()) }
                    }
                    val status = conn.responseCode
                    // contentType and status are set before any bytes arrive, so early pulls
                    // already report them.
                    stream.contentType = conn.contentType ?: ""
                    stream.status = status
                    // The full body, kept for the cache.
                    val captured = ByteArrayOutputStream()
                    if (status in 200..299) {
                        conn.inputStream?.use { input ->
                            val buf = ByteArray(16_384)
                            // stopped is checked between reads. A ttsStreamStop ends the loop
                            // after at most one more 16,384-byte read, and the connection is
                            // closed in finally.
                            while (!stream.stopped) {
                                val n = input.read(buf)
                                if (n < 0) break
                                synchronized(stream.pending) { stream.pending.write(buf, 0, n) }
                                captured.write(buf, 0, n)
                                // The same bytes go to pending for the page and to captured for
                                // the cache. Overflow throws, and onFailure then marks the stream
                                // done with an error.
                                if (captured.size() > TTS_MAX_BYTES) throw IOException("answer too large")
                            }
                        }
                    } else {
                        // The error body: drain, scrub, hand to pull.
                        val err = conn.errorStream?.use { readCapped(it, 1024 * 1024) } ?: ByteArray(0)
                        // The error body is capped at 1 MiB and scrubbed of the filled secrets
                        // before the page can pull it.
                        synchronized(stream.pending) {
                            stream.pending.write(scrubbed(err, f.secrets))
                        }
                    }
                    // A stopped stream holds only part of the body and is not cached.
                    if (status in 200..299 && key.isNotEmpty() && !stream.stopped) {
                        // The cache receives the whole captured body, not what is left in pending,
                        // which pulls may already have drained.
                        TtsCache.write(context, key, stream.contentType, captured.toByteArray())
                    }
                } finally { conn.disconnect() }
                // Set only after the connection is closed and the cache is written. A pull that
                // sees done therefore sees the final state.
                stream.done = true
            }.onFailure { stream.error = it.message ?: "failed"; stream.done = true }
        }.start()
        return id
    }

    // --- the word bar's keyed AI call ---
    // Always a POST, never cached. Shape: {url, headers{...}, body}
    // → {status, body} | {error}, the body scrubbed of the filled secrets.

    @JavascriptInterface
    fun aiStart(requestJson: String?): String {
        requestJson ?: return ""
        val req = runCatching { JSONObject(requestJson) }.getOrNull() ?: return ""
        val url = runCatching { URL(req.optString("url")) }.getOrNull() ?: return ""
        // The host must be in AI_HOSTS, which is a stricter check than the TTS host test. The call
        // is always treated as a POST when filling secrets.
        if (url.protocol != "https" || url.host !in AI_HOSTS) return ""
        val f = filled(req, "POST", url) ?: return ""
        val id = UUID.randomUUID().toString()
        Thread {
            val result = runCatching {
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 90_000
                conn.instanceFollowRedirects = false
                conn.requestMethod = "POST"
                for ((name, value) in f.headers) conn.setRequestProperty(name, value)
                try {
                    conn.doOutput = true
                    // The body is written unconditionally, because this call is always a POST.
                    conn.outputStream.use { it.write(req.optString("body").toByteArray()) }
                    val status = conn.responseCode
                    val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                    // The answer is capped and then scrubbed whatever its status or type. The page
                    // only ever gets text with the filled secrets removed.
                    val bytes = stream?.use { readCapped(it, AI_MAX_BYTES) } ?: ByteArray(0)
                    JSONObject().put("status", status)
                        .put("body", SecretStandIns.scrub(bytes.toString(Charsets.UTF_8), f.secrets))
                        .toString()
                } finally { conn.disconnect() }
            }
            aiAnswers[id] = result.getOrElse {
                JSONObject().put("error", it.message ?: "failed").toString()
            }
        }.start()
        return id
    }

    @JavascriptInterface
    fun ttsStreamPull(id: String?): String {
        if (id != null) {
            val stream = ttsStreams[id]
            if (stream != null) {
                // done is read before draining. A pull that reports done has therefore also
                // collected every byte written before done was set, and no later pull is needed.
                val done = stream.done
                val bytes = synchronized(stream.pending) {
                    stream.pending.toByteArray().also { stream.pending.reset() }
                }
                // The entry is removed once done has been reported. A later pull with the same id
                // gets "no such request".
                if (done) ttsStreams.remove(id)
                val out = JSONObject().put("status", stream.status)
                    .put("contentType", stream.contentType).put("cached", stream.cached).put("done", done)
                    .put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
                // error appears only when the worker failed. status may still be its initial value
                // if the failure came before a response.
                stream.error?.let { out.put("error", it) }
                return out.toString()
            }
        }
        return JSONObject().put("error", "no such request").toString()
    }

    @JavascriptInterface
    fun ttsStreamStop(id: String?) {
        // Removing the entry and setting stopped makes the worker leave its read loop and skip the
        // cache write. Later pulls for this id get "no such request".
        if (id != null) ttsStreams.remove(id)?.stopped = true
    }

    /**
     * Serves both aiStart answers and transcription answers, which are stored under their upload
     * id.
     */
    @JavascriptInterface
    fun aiResult(id: String?): String =
        id?.let { aiAnswers.remove(it) } ?: ""

    // --- transcription uploads ---
    // open → append (base64 chunks written to a cache file) → send (one
    // multipart POST); the answer is then read through aiResult.

    @JavascriptInterface
    fun transcribeOpen(requestJson: String?): String {
        // All upload entry points except transcribeStop are gated on mayUpload. A refused open
        // returns "".
        if (!mayUpload) return ""
        requestJson ?: return ""
        val req = runCatching { JSONObject(requestJson) }.getOrNull() ?: return ""
        // The url must match one of TRANSCRIBE_URLS exactly; prefixes and variants are refused.
        val url = req.optString("url").takeIf { it in TRANSCRIBE_URLS } ?: return ""
        val headers = LinkedHashMap<String, String>()
        val given = req.optJSONObject("headers") ?: JSONObject()
        for (name in given.keys()) {
            val value = given.optString(name)
            // Any header name outside the allowed set refuses the whole open rather than being
            // dropped.
            if (name.lowercase() !in TRANSCRIBE_HEADERS) return ""
            // No stand-ins and no line breaks in a header value.
            if (value.contains("fennotra-key:") || value.any { it == '\r' || it == '\n' }) return ""
            headers[name] = value
        }
        val fields = ArrayList<Pair<String, String>>()
        val givenFields = req.optJSONArray("fields") ?: JSONArray()
        for (i in 0 until givenFields.length()) {
            // Each field must be a JSON array of [name, value]. A non-array entry refuses the
            // open. A missing element reads as "", which then has to pass the name check.
            val field = givenFields.optJSONArray(i) ?: return ""
            val name = field.optString(0)
            val value = field.optString(1)
            if (name !in TRANSCRIBE_FIELDS || value.length > 4096) return ""
            fields += name to value
        }
        // An unsafe or missing file name falls back to "audio.wav" instead of refusing, so quotes
        // and line breaks never reach the multipart header.
        val fileName = req.optString("fileName")
            .takeIf { Regex("^[A-Za-z0-9._-]{1,64}$").matches(it) } ?: "audio.wav"
        val fileType = req.optString("fileType")
            .takeIf { Regex("^audio/[a-z0-9.+-]{1,32}$").matches(it) } ?: "audio/wav"
        val dir = File(context.cacheDir, "transcribe")
        dir.mkdirs()
        // Stale uploads are cleared before the count check, so abandoned uploads free their slots
        // for this one.
        dropStaleUploads(dir)
        if (uploads.size >= TRANSCRIBE_MAX_OPEN) return ""
        val id = UUID.randomUUID().toString()
        val file = File(dir, "$id.part")
        // createNewFile returns false if the file already exists, and an IO failure maps to false.
        // Either way no upload is registered.
        if (!runCatching { file.createNewFile() }.getOrDefault(false)) return ""
        uploads[id] = Upload(url, file, headers, fields, fileName, fileType)
        return id
    }

    /** Drops uploads left unsent for an hour, and old files no open upload owns. */
    private fun dropStaleUploads(dir: File) {
        val now = System.currentTimeMillis()
        // Uploads being sent are never dropped here, however old they are. Their send thread
        // deletes the file and removes the entry itself.
        uploads.entries.removeAll { (_, upload) ->
            val stale = !upload.sending && now - upload.opened > TRANSCRIBE_STALE_MS
            if (stale) upload.file.delete()
            stale
        }
        // Files named "<id>.part" that no open upload owns, and that are older than the stale
        // window, are also deleted. This catches files whose uploads were lost from the map.
        val kept = uploads.values.map { it.file.name }.toSet()
        dir.listFiles()?.forEach { file ->
            if (file.name !in kept && now - file.lastModified() > TRANSCRIBE_STALE_MS) file.delete()
        }
    }

    @JavascriptInterface
    fun transcribeAppend(id: String?, base64: String?): Boolean {
        if (!mayUpload) return false
        if (id == null) return false
        val upload = uploads[id] ?: return false
        // A quick check outside the lock. The same conditions are checked again inside, because a
        // send or stop may land in between.
        if (upload.sending || base64 == null || base64.length > TRANSCRIBE_MAX_PIECE) return false
        // A malformed base64 piece gives null. Inside the lock that null stops and discards the
        // whole upload, not just this piece.
        val bytes = runCatching { Base64.decode(base64, Base64.DEFAULT) }.getOrNull()
        synchronized(upload) {
            // The size is checked before writing, so the file never exceeds TRANSCRIBE_MAX_BYTES.
            // A piece that would cross the limit ends the upload rather than being trimmed.
            if (bytes == null || upload.size + bytes.size > TRANSCRIBE_MAX_BYTES || upload.stopped || upload.sending) {
                transcribeStop(id)
                return false
            }
            // The file is opened in append mode. size grows only after a successful write, so it
            // always matches the bytes on disk.
            val wrote = runCatching { FileOutputStream(upload.file, true).use { it.write(bytes) } }
            if (wrote.isSuccess) {
                upload.size += bytes.size
                return true
            }
            transcribeStop(id)
        }
        return false
    }

    @JavascriptInterface
    fun transcribeSend(id: String?): Boolean {
        if (!mayUpload) return false
        if (id == null) return false
        val upload = uploads[id] ?: return false
        // Setting sending under the same lock as transcribeAppend means no piece can be appended
        // once the send has begun. An empty upload cannot be sent.
        synchronized(upload) {
            if (upload.sending || upload.stopped || upload.size == 0L) return false
            upload.sending = true
        }
        Thread {
            val result = runCatching {
                // A fresh random boundary per request keeps the boundary from appearing inside the
                // audio or the field values by chance.
                val boundary = "fennotra-" + UUID.randomUUID().toString().replace("-", "")
                val head = buildString {
                    for ((name, value) in upload.fields) {
                        append("--").append(boundary).append("\r\n")
                            .append("Content-Disposition: form-data; name=\"").append(name)
                            .append("\"\r\n\r\n").append(value).append("\r\n")
                    }
                    append("--").append(boundary).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"file\"; filename=\"")
                        .append(upload.fileName).append("\"\r\n").append("Content-Type: ")
                        .append(upload.fileType).append("\r\n\r\n")
                }.toByteArray()
                val tail = "\r\n--$boundary--\r\n".toByteArray()
                val conn = URL(upload.url).openConnection() as HttpURLConnection
                upload.conn = conn
                conn.connectTimeout = 15_000
                conn.readTimeout = 300_000
                conn.instanceFollowRedirects = false
                conn.requestMethod = "POST"
                conn.doOutput = true
                for ((name, value) in upload.headers) conn.setRequestProperty(name, value)
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                // Head, file and tail lengths are fixed once appends are shut out by sending.
                // Stopping midway therefore leaves the request short, and it is aborted with
                // "stopped" rather than completed.
                conn.setFixedLengthStreamingMode(head.size + upload.size + tail.size)
                try {
                    conn.outputStream.use { out ->
                        out.write(head)
                        FileInputStream(upload.file).use { input ->
                            val buf = ByteArray(65_536)
                            // transcribeStop sets stopped and disconnects the connection, which
                            // ends this loop early.
                            while (!upload.stopped) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                            }
                        }
                        if (upload.stopped) throw IOException("stopped")
                        out.write(tail)
                    }
                    val status = conn.responseCode
                    val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                    val bytes = stream?.use { readCapped(it, TRANSCRIBE_MAX_ANSWER) } ?: ByteArray(0)
                    // The keys this upload carried, scrubbed out of the answer.
                    val keys = upload.headers.filterKeys { it.lowercase() in TRANSCRIBE_KEY_HEADERS }
                        .values.map { it.removePrefix("Bearer ").trim() }
                    // The keys are taken from the upload's own headers, with any "Bearer " prefix
                    // removed. For example "Bearer abc" is scrubbed as "abc". retryAfter keeps
                    // only whole seconds; any other form gives 0.
                    JSONObject().put("status", status)
                        .put("body", SecretStandIns.scrub(bytes.toString(Charsets.UTF_8), keys))
                        .put("retryAfter", conn.getHeaderField("retry-after")?.trim()?.toIntOrNull() ?: 0)
                        .toString()
                } finally { conn.disconnect() }
            }
            val answer = result.getOrElse {
                JSONObject().put("error", it.message ?: "failed").toString()
            }
            // The temporary file is deleted whether the send succeeded, failed or was stopped.
            upload.file.delete()
            // A stopped upload's answer is never meant to reach the page. The second removal
            // clears an answer stored just before a stop that arrived between these lines.
            if (!upload.stopped) aiAnswers[id] = answer
            uploads.remove(id)
            if (upload.stopped) aiAnswers.remove(id)
        }.start()
        return true
    }

    @JavascriptInterface
    fun transcribeStop(id: String?) {
        if (id == null) return
        // The answer is cleared on entry and again on exit, around the removal. The page then
        // finds nothing for this id whether or not the send thread has just stored an answer.
        aiAnswers.remove(id)
        uploads.remove(id)?.let { upload ->
            upload.stopped = true
            // While sending, the file belongs to the send thread, which deletes it; disconnecting
            // interrupts the upload. Before sending, the file is deleted here.
            if (upload.sending) runCatching { upload.conn?.disconnect() } else upload.file.delete()
        }
        aiAnswers.remove(id)
    }

    /**
     * Reads the stream into memory, throwing once the total passes max. For example, with max
     * 100,000 and 65,536-byte reads, the second read brings the total to 131,072 and throws. The
     * exception turns the caller's answer into an {error}.
     */
    private fun readCapped(input: InputStream, max: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(65_536)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            if (out.size() > max) throw IOException("answer too large")
        }
        return out.toByteArray()
    }

    // --- speech ---

    @JavascriptInterface
    fun speak(text: String?, lang: String?, volume: String?) {
        if (!text.isNullOrBlank()) Speech.speak(context, text, lang ?: "", volumeOf(volume))
    }

    @JavascriptInterface
    fun stopSpeaking() {
        Speech.stop()
    }

    @JavascriptInterface
    fun narrateSay(text: String?, lang: String?, rate: String?, volume: String?): String {
        if (text.isNullOrBlank()) return ""
        // An unparseable or missing rate gives 1. A rate of 3 is clamped to 2, and 0.2 to 0.5. The
        // text is cut to 4,000 characters before narration.
        val speed = rate?.toFloatOrNull()?.coerceIn(0.5f, 2f) ?: 1f
        return Speech.narrate(context, text.take(4000), lang ?: "", speed, volumeOf(volume))
    }

    /**
     * Missing or unparseable gives full volume. "1.7" becomes 1 and "-0.2" becomes 0.
     */
    private fun volumeOf(volume: String?): Float =
        volume?.toFloatOrNull()?.coerceIn(0f, 1f) ?: 1f

    @JavascriptInterface
    fun narrateState(id: String?): String = Speech.narrationState(id ?: "")

    @JavascriptInterface
    fun narrateWord(id: String?): Int = Speech.narrationWord(id ?: "")

    @JavascriptInterface
    fun narrateStop() {
        Speech.stop()
    }

    @JavascriptInterface
    fun narrating(state: String?) {
        hooks.onNarration(state ?: "")
    }

    @JavascriptInterface
    fun forceOffer(offer: Boolean) {
        hooks.onForceOffer(offer)
    }

    @JavascriptInterface
    fun padListening(on: Boolean) {
        hooks.onPadListening(on)
    }

    @JavascriptInterface
    fun padHidesTouch(): Boolean = hooks.padTakesOver()

    @JavascriptInterface
    fun wordBarShows(): Boolean = hooks.wordBarShows()

    @JavascriptInterface
    fun speechStatus(lang: String?): String = Clips.status(context, lang ?: "")

    @JavascriptInterface
    fun speechInstall(lang: String?): String = Clips.install(context, lang ?: "")

    @JavascriptInterface
    fun speechShard(lang: String?, shard: String?): String = Clips.shard(context, lang ?: "", shard ?: "")

    @JavascriptInterface
    fun mediaSession(json: String?) {
        hooks.onMediaSession(json ?: return)
    }

    // --- dictionaries, voices, OCR, translation models, fonts ---

    @JavascriptInterface
    fun dictLookup(lang: String?, wordsJson: String?): String = Dictionary.lookupJson(context, lang, wordsJson)

    @JavascriptInterface
    fun ownDictQuery(lang: String?, queryJson: String?): String = OwnDicts.query(context, lang, queryJson)

    @JavascriptInterface
    fun ownVoiceConfig(id: String?): String = OwnVoices.config(context, id)

    @JavascriptInterface
    fun ownVoiceStart(json: String?): String = OwnVoices.start(context, json, this)

    @JavascriptInterface
    fun ownVoiceResult(id: String?): String = OwnVoices.result(id)

    @JavascriptInterface
    fun ocrModels(lang: String?, fetch: Boolean): String = Ocr.models(context, lang, fetch)

    @JavascriptInterface
    fun ocrReadStart(lang: String?, image: String?): String = Ocr.start(context, lang, image, this)

    @JavascriptInterface
    fun ocrReadResult(id: String?): String = Ocr.result(id)

    /**
     * Answers from LocalMt.supported directly, with no context or page input.
     */
    @JavascriptInterface
    fun mtSupported(): Boolean = LocalMt.supported

    @JavascriptInterface
    fun mtHave(shasJson: String?): String = MtModels.have(context, shasJson)

    @JavascriptInterface
    fun mtStart(json: String?): String = LocalMt.start(context, json, this)

    @JavascriptInterface
    fun mtResult(id: String?): String = LocalMt.result(id)

    @JavascriptInterface
    fun ownFontList(): String = OwnFonts.list(context)

    @JavascriptInterface
    fun analyze(textsJson: String?): String = Analyzer.analyzeJson(textsJson)

    /** With a language chosen, asking for the status also starts a build that is needed. */
    @JavascriptInterface
    fun dictStatus(lang: String?, into: String?): String =
        if (Languages.chosen(context)) startSeed(lang, into, false)
        else Dictionary.status(context, lang).toString()

    @JavascriptInterface
    fun startSeed(lang: String?, into: String?, force: Boolean): String {
        // force only rebuilds when the subclass allows it. Otherwise force is ignored and the
        // normal needs-seed test decides.
        val rebuild = force && mayRebuild
        val status = Dictionary.status(context, lang)
        // No second build starts while one is seeding. Status is then returned as it stands.
        if (!status.optBoolean("seeding") && (rebuild || Dictionary.needsSeed(context, lang, into))) {
            Dictionary.seedInBackground(context, lang, into, rebuild)
            // Status is read again after starting, so the page sees the build that has just begun
            // instead of the stale status.
            return Dictionary.status(context, lang).toString()
        }
        return status.toString()
    }

    // --- the app around the page ---

    @JavascriptInterface
    fun openStats() {
        hooks.onOpenStats()
    }

    @JavascriptInterface
    fun setWordSelected(selected: Boolean) {
        hooks.onWordSelected(selected)
    }

    @JavascriptInterface
    fun setWordStatus(status: Int) {
        hooks.onWordStatus(status)
    }

    @JavascriptInterface
    fun setReaderView(open: Boolean) {
        hooks.onReaderView(open)
    }

    @JavascriptInterface
    fun ankiPost(json: String?): Boolean {
        // The hook fires only when AnkiDroid.post accepted the note; a refused post returns false
        // with no hook.
        if (!AnkiDroid.post(json)) return false
        hooks.onAnkiQueued()
        return true
    }

    /**
     * Decided by the subclass; when false, startSeed treats every force request as a normal status
     * check.
     */
    protected abstract val mayRebuild: Boolean

    /**
     * Decided by the subclass; when false, transcribeOpen, transcribeAppend and transcribeSend
     * refuse at once.
     */
    protected abstract val mayUpload: Boolean
}
