/*
 * Downloads size- and hash-pinned ONNX models for text detection and per-language recognition,
 * then reads pictures with them on one worker thread and returns JSON. A caller first uses
 * models() to see what is missing or start a download. It then passes a picture to start or
 * startPage, which returns a job id or "busy", and later collects the answer with result. Both
 * read paths share the same chain: choose the recogniser group, check the files, decode pixels,
 * take cached sessions from sessionsFor, detect line quads, then CTC-decode each line through
 * OcrCore. Downloads run on their own single fetch thread, tracked per group in fetches, while
 * sessions and answers belong to the worker thread.
 */
package se.fennotra.app

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.FloatBuffer
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

// On-device OCR with PaddleOCR models run through ONNX Runtime. One recogniser
// is loaded at a time and the sessions are released a minute after the last
// picture.
object Ocr {
    private const val TAG = "fennotra"

    // A model file pinned by size and SHA-256; a mismatch fails the download.
    class ModelFile(
        val url: String,
        val bytes: Long,
        val sha256: String,
    )

    /**
     * Base locations that the model URLs below are built from by string templates.
     */
    private const val WEBNN =
        "https://huggingface.co/webnn/PP-OCRv5-ONNX/resolve/006b4419a415072fbb16a1d7d0d8548f789a8fae"
    private const val MONKT =
        "https://huggingface.co/monkt/paddleocr-onnx/resolve/7b02d0a30a07ba2b92ad1ff5a8941ae2c633de65"
    private const val PADDLE =
        "https://raw.githubusercontent.com/PaddlePaddle/PaddleOCR/b03f46425e8ff4442b268ce449e3eef758146cd4"
    private const val MANGA =
        "https://huggingface.co/fumetodev/PP-OCRv6_small_rec_manga_ONNX/resolve/1ef01f78c59f6f66389c9722fd2d0ab761680ea9"

    // Text detector, shared by every recogniser.
    val DETECTOR = ModelFile(
        "$WEBNN/ch_PP-OCRv5_det.onnx", 4748769,
        "d7fe3ea74652890722c0f4d02458b7261d9f5ae6c92904d05707c9eb155c7924",
    )

    // `rtl` lines are turned into reading order; `unspaced` scripts skip the
    // second pass that puts spaces back.
    class Recogniser(
        val model: ModelFile,
        val dict: ModelFile,
        val rtl: Boolean = false,
        val unspaced: Boolean = false,
    )

    /**
     * Keys are the group names that recogniserFor returns. Each file's byte count is what have()
     * checks, and download() checks both the count and the hash. Only "arabic" sets rtl, and
     * "cjk", "japanese" and "thai" skip the spacing pass.
     */
    val RECOGNISERS = mapOf(
        "cjk" to Recogniser(
            ModelFile(
                "$WEBNN/ch_PP-OCRv5_rec.onnx", 16517247,
                "bf66820f48fa99f779974c4df78e5274a9d8e0458c4137e8c5357e40e2c3faf2",
            ),
            ModelFile(
                "$WEBNN/ch_PP-OCRv5_dict.txt", 74012,
                "d1979e9f794c464c0d2e0b70a7fe14dd978e9dc644c0e71f14158cdf8342af1b",
            ),
            unspaced = true,
        ),
        // A recogniser tuned on manga.
        "japanese" to Recogniser(
            ModelFile(
                "$MANGA/ppocr-rec-v6-small-manga.onnx", 21143614,
                "c5cc5038a98c3df3e2d37de5716f603e2b0bcd3536c74078fdd91876a48a25ef",
            ),
            ModelFile(
                "$PADDLE/ppocr/utils/dict/ppocrv6_dict.txt", 74947,
                "b5f2bfe2bdd9448429e3e82b51c789775d9b42f2403d082b00662eb77e401c5d",
            ),
            unspaced = true,
        ),
        "korean" to Recogniser(
            ModelFile(
                "$MONKT/languages/korean/rec.onnx", 13401252,
                "322f140154c820fcb83c3d24cfe42c9ec70dd1a1834163306a7338136e4f1eaa",
            ),
            ModelFile(
                "$MONKT/languages/korean/dict.txt", 47451,
                "a88071c68c01707489baa79ebe0405b7beb5cca229f4fc94cc3ef992328802d7",
            ),
        ),
        "english" to Recogniser(
            ModelFile(
                "$MONKT/languages/english/rec.onnx", 7830888,
                "4e16deb22c4da6468bdca539b2cd3c8687825538b67109177c47d359ab994cd7",
            ),
            ModelFile(
                "$MONKT/languages/english/dict.txt", 1416,
                "e025a66d31f327ba0c232e03f407ae8d105e1e709e7ccb3f408aa778c24e70d6",
            ),
        ),
        "latin" to Recogniser(
            ModelFile(
                "$MONKT/languages/latin/rec.onnx", 7862832,
                "614ffc2d6d3902d360fad7f1b0dd455ee45e877069d14c4e51a99dc4ef144409",
            ),
            ModelFile(
                "$MONKT/languages/latin/dict.txt", 1634,
                "3c0a8a79b612653c25f765271714f71281e4e955962c153e272b7b8c1d2b13ff",
            ),
        ),
        "eslav" to Recogniser(
            ModelFile(
                "$MONKT/languages/eslav/rec.onnx", 7870092,
                "dc6bf0e855247decce214ba6dae5bc135fa0ad725a5918a7fcfb59fad6c9cdee",
            ),
            ModelFile(
                "$MONKT/languages/eslav/dict.txt", 1663,
                "3e95f1581557162870cacdba5af91a4c6be2890710d395b0c3c7578e7ee5e6eb",
            ),
        ),
        "greek" to Recogniser(
            ModelFile(
                "$MONKT/languages/greek/rec.onnx", 7791200,
                "13373f736dbb229e96945fc41c2573403d91503b0775c7b7294839e0c5f3a7a3",
            ),
            ModelFile(
                "$MONKT/languages/greek/dict.txt", 1103,
                "31defc62c0c3ad3674a82da6192226a2ba98ef4ff014a7045cb88d59f9c3de31",
            ),
        ),
        "arabic" to Recogniser(
            ModelFile(
                "$MONKT/languages/arabic/rec.onnx", 8978664,
                "7982d371612785238fd99080cff36354deaec84fdc6ff7da9c82af4243fa0c9a",
            ),
            ModelFile(
                "$MONKT/languages/arabic/dict.txt", 405,
                "637c27c88512c22089bef927b34ada08f748dc132ac70facd68d8202384c2726",
            ),
            rtl = true,
        ),
        "thai" to Recogniser(
            ModelFile(
                "$MONKT/languages/thai/rec.onnx", 7873480,
                "2b6e56b1872200349e227574c25aeb0e0f9af9b8356e9ff5f75ac543a535669a",
            ),
            ModelFile(
                "$MONKT/languages/thai/dict.txt", 1767,
                "57f5406f94bb6688fb7077f7be65f08bbd71cecf48c01ea26c522cb5c4836b7a",
            ),
            unspaced = true,
        ),
    )

    // Language code to recogniser key.
    private val BY_LANGUAGE = mapOf(
        "zh" to "cjk", "yue" to "cjk",
        "ja" to "japanese", "ko" to "korean",
        "en" to "english", "it" to "latin", "fr" to "latin", "es" to "latin",
        "pt" to "latin", "de" to "latin", "nl" to "latin", "sv" to "latin",
        "da" to "latin", "nb" to "latin", "pl" to "latin", "tr" to "latin",
        "id" to "latin", "fi" to "latin",
        "ru" to "eslav", "uk" to "eslav",
        "el" to "greek", "ar" to "arabic", "th" to "thai",
    )

    /**
     * Returns null for a null code or one not in the table: "fr" gives "latin", while an unlisted
     * code gives null. Every model check and read starts here.
     */
    fun recogniserFor(lang: String?): String? = BY_LANGUAGE[lang]

    // Detector plus the language's recogniser and alphabet.
    private fun filesFor(lang: String?): List<ModelFile> {
        // recogniserFor gives the key, so the group's models follow from it.
        val recogniser = RECOGNISERS[recogniserFor(lang)] ?: return emptyList()
        // The detector comes first, so a download fetches it before the recogniser. Because every
        // group uses the same detector file, it is skipped once any language has it.
        return listOf(DETECTOR, recogniser.model, recogniser.dict)
    }

    /**
     * The models live in no-backup storage, so these large files are left out of device backups.
     */
    private fun dir(context: Context) = java.io.File(context.noBackupFilesDir, "ocr-models")

    // Files are stored under their SHA-256.
    private fun fileOf(context: Context, f: ModelFile) = java.io.File(dir(context), f.sha256)

    /**
     * A file counts as present when its length matches. download() renames a file to its hash name
     * only after the size and hash matched, and a missing file reads as length 0.
     */
    private fun have(context: Context, f: ModelFile) = fileOf(context, f).length() == f.bytes

    // Progress of one recogniser group's download.
    private class Fetch(val total: Long) {
        /**
         * Written by the fetch thread and read by models() on the caller's thread, hence volatile.
         */
        @Volatile
        var done = 0L

        // Set once the error has been handed out, so a failed fetch is reported once.
        var told = false

        /**
         * True from creation until download's finally block, whatever the outcome.
         */
        @Volatile
        var running = true

        /**
         * Empty means no failure; download's catch block fills it in.
         */
        @Volatile
        var error = ""
    }

    /**
     * Guarded by synchronized(fetches) and keyed by group. Entries are replaced but never removed,
     * so a finished fetch stays visible with running false.
     */
    private val fetches = HashMap<String, Fetch>()
    /**
     * A single thread, so even two started fetches transfer one after the other.
     */
    private val fetcher = Executors.newSingleThreadExecutor { Thread(it, "fennotra-ocr-fetch") }

    // Reports which models are missing and, when asked for a language being
    // learned, starts downloading them on the fetch thread.
    fun models(context: Context, lang: String?, fetch: Boolean): String {
        // For a language with no recogniser, the reply says it cannot be read and carries no error
        // field.
        val key = recogniserFor(lang)
            ?: return JSONObject()
                .put("ok", true).put("can", false).put("missing", 0).put("done", 0)
                .put("total", 0).put("downloading", false).toString()
        // Counts only files still missing. Learning korean after a latin language already brought
        // the detector: 13401252 + 47451 = 13448703 bytes.
        val missing = filesFor(lang).filter { !have(context, it) }
        val total = missing.sumOf { it.bytes }
        // Only a language the user is learning may start a download.
        val learning = missing.isNotEmpty() && fetch && Languages.learned(context).any { it.id == lang }
        var error = ""
        val state = synchronized(fetches) {
            var f = fetches[key]
            // Nothing happens while this group's fetch is running or when every file is present.
            if (missing.isNotEmpty() && (f == null || !f.running)) {
                when {
                    // The first call after a failure gets the error. A later call with fetch set
                    // and a learned language falls through to the last branch and retries the
                    // download.
                    f != null && f.error.isNotEmpty() && !f.told -> {
                        f.told = true
                        error = f.error
                    }
                    fetch && !learning ->
                        error = "not a language you are learning"
                    // One language downloads at a time, so a second call waits its
                    // turn rather than starting another transfer.
                    learning && fetches.values.none { it.running } -> {
                        // The new Fetch replaces any finished one for this group. Its total covers
                        // only the bytes still missing, so progress counts up from 0 against that
                        // total.
                        val started = Fetch(total).also { fetches[key] = it }
                        f = started
                        // The fetch thread outlives this call, so it gets the application context.
                        val app = context.applicationContext
                        fetcher.execute { download(app, missing, started) }
                    }
                }
            }
            f
        }
        // "missing" is the byte count still absent right now, while "done" and "total" come from
        // the group's fetch if there is one. After a successful fetch, missing is 0 and done
        // equals total.
        return JSONObject()
            .put("ok", true).put("can", true)
            .put("missing", total)
            .put("done", state?.done ?: 0L)
            .put("total", state?.total ?: total)
            .put("downloading", state?.running == true)
            .put("error", error)
            .toString()
    }

    // One download at a time, and each file lands under its own hash or not at all.
    @Suppress("ktlint:standard:max-line-length")
    private fun download(
        context: Context,
        files: List<ModelFile>,
        state: Fetch,
    ) {
        // Any exception ends the whole list, but files already renamed into place stay and count
        // as present next time.
        try {
            dir(context).mkdirs()
            var done = 0L
            for (f in files) {
                // A file may have arrived since models() listed it; it only adds to the progress.
                if (have(context, f)) {
                    done += f.bytes
                    state.done = done
                    continue
                }
                // The partial file sits in the same directory as its final name, so the rename
                // does not cross directories.
                val part = java.io.File(dir(context), "${f.sha256}.part")
                val connection = (URL(f.url).openConnection() as HttpURLConnection).apply {
                    // Connect within 15 seconds, and fail if 30 seconds pass between reads.
                    connectTimeout = 15000
                    readTimeout = 30000
                }
                try {
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP ${connection.responseCode} for ${f.url}")
                    val digest = MessageDigest.getInstance("SHA-256")
                    var got = 0L
                    connection.inputStream.use { input ->
                        FileOutputStream(part).use { output ->
                            val buffer = ByteArray(65536)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                got += read
                                // A server sending more than was asked is not the file.
                                if (got > f.bytes) throw IllegalStateException("${f.url} is larger than it should be")
                                digest.update(buffer, 0, read)
                                output.write(buffer, 0, read)
                                // Progress includes the earlier files in the list, so it rises
                                // steadily toward the Fetch's total.
                                state.done = done + got
                            }
                        }
                    }
                    // Lowercase hex, the same form as the stored sha256 strings it is compared
                    // with.
                    val hash = digest.digest().joinToString("") { "%02x".format(it) }
                    // A short response fails here too: fewer bytes than pinned, or the right count
                    // with the wrong content.
                    if (got != f.bytes || hash != f.sha256) throw IllegalStateException("checksum mismatch for ${f.url}")
                    // Atomically into place. Until here the file is not a model.
                    if (!part.renameTo(fileOf(context, f))) throw IllegalStateException("could not keep ${f.url}")
                } finally {
                    connection.disconnect()
                    // After a successful rename this finds nothing to delete. After a failure it
                    // removes the partial bytes.
                    part.delete()
                }
                done += f.bytes
                state.done = done
            }
        } catch (error: Exception) {
            Log.e(TAG, "OCR models did not download", error)
            // Kept so that models() can hand it out once.
            state.error = error.message ?: error.toString()
        } finally {
            // Clearing this in every outcome is what lets models() start the next download.
            state.running = false
        }
    }

    // Reply for a job that was refused.
    private val BUSY = JSONObject()
        .put("ok", false).put("code", REFUSED)
        .put("error", "too many pictures waiting")
        .toString()

    // The single OCR thread; it also runs the idle release.
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "fennotra-ocr") }

    /**
     * "at" is the time the answer was stored, in milliseconds, and is used for expiry.
     */
    private class Answer(
        val json: String,
        val at: Long,
    )

    // Answers by job id; one not collected within a minute is dropped.
    private val answers = ConcurrentHashMap<String, Answer>()
    /**
     * The pending release of the sessions. It is set only from tasks on the worker thread.
     */
    private var idle: ScheduledFuture<*>? = null

    /**
     * Answers older than this are dropped when the next picture is queued.
     */
    private const val ANSWER_KEEP_MS = 60_000L
    /**
     * Refuse new pictures once this many answers sit uncollected.
     */
    private const val MAX_ANSWERS = 64

    // Pictures waiting, in all and per page; changed under waitingFor's lock.
    private val waiting = AtomicInteger()
    /**
     * Keyed by the caller's page object using equals and hashCode. An entry is removed when its
     * count falls to zero.
     */
    private val waitingFor = HashMap<Any, AtomicInteger>()

    /**
     * At most 2 pictures per page and 6 in all may wait for the worker.
     */
    private const val MAX_WAITING_PER_PAGE = 2
    private const val MAX_WAITING = 6
    /**
     * Returned in place of a job id; result() turns it into the BUSY reply.
     */
    private const val REFUSED = "busy"

    /**
     * Caps on detected lines per picture, for a single picture and for a whole page.
     */
    private const val MAX_LINES = 32
    private const val MAX_PAGE_LINES = 600

    /**
     * The image string may be at most 4 MiB, a limit checked here and again in pixels.
     */
    fun start(
        context: Context,
        lang: String?,
        image: String?,
        page: Any,
    ): String =
        enqueue(context, image, 4 * 1024 * 1024, page) { app ->
            read(app, lang, image)
        }

    // A whole page: a larger image is allowed, and with `columns` tall lines may
    // be read as vertical columns.
    fun startPage(
        context: Context,
        lang: String?,
        image: String?,
        columns: Boolean,
        page: Any,
    ): String =
        enqueue(context, image, 16 * 1024 * 1024, page) { app -> readPage(app, lang, image, columns) }

    /**
     * Runs the work on the worker thread and returns its job id at once, or "busy" when refused.
     */
    private fun enqueue(
        context: Context,
        image: String?,
        max: Int,
        page: Any,
        work: (Context) -> String,
    ): String {
        // A missing or oversized image gets the same "busy" reply as an overloaded queue.
        if (image == null || image.length > max) return REFUSED
        val job = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        // Expired answers are cleared before counting, so old uncollected answers do not block new
        // pictures.
        answers.entries.removeIf { now - it.value.at > ANSWER_KEEP_MS }
        // Too many answers nobody collected: refuse.
        if (answers.size >= MAX_ANSWERS) return REFUSED
        // Count this picture for its page and in all.
        val (mine, total) =
            synchronized(waitingFor) {
                // Both counters go up under one lock, so the check below and stopWaiting see
                // matching counts.
                val counter = waitingFor.getOrPut(page) { AtomicInteger() }
                counter.incrementAndGet()
                counter to waiting.incrementAndGet()
            }
        // With 2 pictures of a page already waiting, a third makes mine 3 > 2 and is undone and
        // refused. A seventh picture overall is refused the same way.
        if (mine.get() > MAX_WAITING_PER_PAGE || total > MAX_WAITING) {
            stopWaiting(page, mine)
            return REFUSED
        }
        val app = context.applicationContext
        worker.execute {
            // A picture counts as waiting only until the worker picks it up. A page being read can
            // therefore have two more queued behind it.
            stopWaiting(page, mine)
            // A failure becomes an error answer and the sessions are released.
            val json =
                try {
                    // Any Throwable is caught, so even an Error becomes an answer instead of
                    // ending the task silently.
                    work(app)
                } catch (error: Throwable) {
                    Log.e(TAG, "OCR failed", error)
                    // Closing the sessions makes the next picture load them fresh.
                    release()
                    said("other", error.message ?: error.toString())
                }
            // Stored even if nobody collects it; the next enqueue after a minute drops it.
            answers[job] = Answer(json, System.currentTimeMillis())
            // Each finished picture pushes the release back by a full minute.
            restartIdle()
        }
        return job
    }

    private fun stopWaiting(
        page: Any,
        mine: AtomicInteger,
    ) {
        synchronized(waitingFor) {
            waiting.decrementAndGet()
            // remove(page, mine) only removes the entry while it still maps to this counter.
            if (mine.decrementAndGet() <= 0) waitingFor.remove(page, mine)
        }
    }

    // A refused job is answered here instead of being stored.
    fun result(job: String?): String {
        // An answer is removed when collected, so a second call, an unknown job or one not yet
        // finished all return an empty string.
        if (job == REFUSED) return BUSY
        return answers.remove(job ?: return "")?.json ?: ""
    }

    /**
     * Builds the error reply. The code is one of "language", "models", "picture" or "other".
     */
    private fun said(
        code: String,
        error: String,
    ) = JSONObject()
        .put("ok", false).put("code", code).put("error", error).toString()

    // ARGB pixels from a base64 data URI, or null when it is not one or a side is
    // past `maxSide`.
    private fun pixels(
        image: String?,
        max: Int = 4 * 1024 * 1024,
        maxSide: Int = 2048,
    ): OcrCore.Picture? {
        // Only a base64 data URI of an image is accepted. Anything else, including a failed base64
        // decode, yields null.
        if (image == null || image.length > max || !image.startsWith("data:image/")) return null
        val comma = image.indexOf(',')
        if (comma < 0) return null
        val header = image.substring(0, comma)
        if (!header.endsWith(";base64")) return null
        val png = runCatching { Base64.decode(image.substring(comma + 1), Base64.DEFAULT) }.getOrNull() ?: return null
        // A bounds-only decode reads the size without allocating pixels, so an oversized image is
        // turned away before the full bitmap is built.
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(png, 0, png.size, size)
        if (size.outWidth < 1 || size.outWidth > maxSide) return null
        if (size.outHeight < 1 || size.outHeight > maxSide) return null
        // A full decode can still fail, which also yields null.
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size) ?: return null
        return try {
            val argb = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(argb, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            OcrCore.Picture(argb, bitmap.width, bitmap.height)
        } finally {
            // The pixels have been copied into argb, so the bitmap is recycled whether or not the
            // copy succeeded.
            bitmap.recycle()
        }
    }

    /**
     * Reads a single picture, such as a cropped bubble or caption, and returns lines in reading
     * order without character positions.
     */
    private fun read(
        context: Context,
        lang: String?,
        image: String?,
    ): String {
        val key = recogniserFor(lang) ?: return said("language", "no reader for this language")
        val rec = RECOGNISERS.getValue(key)
        // Checks the same files that models() downloads, so a partly fetched group is refused.
        if (filesFor(lang).any { !have(context, it) }) return said("models", "OCR models are not downloaded")
        val img = pixels(image) ?: return said("picture", "no picture")
        // This may load or switch sessions, and it sets the dict field that decode relies on.
        val (det, reader) = sessionsFor(context, key, rec)

        class Line(
            val text: String,
            val score: Double,
            val quad: List<OcrCore.Point>,
        )
        // Only the first 32 quads are read, in the order the detector returned them.
        val lines = detect(det, img).take(MAX_LINES)
        val read =
            lines.map { OcrCore.acrossOrder(it) }.mapNotNull { quad ->
                val first = decode(reader, OcrCore.lineInput(img, quad))
                // A line that is blank or scores below OcrCore.DROP_SCORE is dropped before any
                // second pass.
                if (first.text.isBlank() || first.score < OcrCore.DROP_SCORE) {
                    null
                } else {
                    // Scripts with spaces are read once more as a subtitle and the
                    // spaces are taken from that.
                    val decoded =
                        if (rec.unspaced) {
                            first
                        } else {
                            // The second decode uses a different crop of the same quad, and
                            // withSpaces merges the two readings.
                            val sub = decode(reader, OcrCore.subtitleInput(img, quad))
                            OcrCore.withSpaces(
                                first,
                                sub,
                            )
                        }
                    // The score is kept from the decoded reading; only the text is reversed for
                    // right-to-left scripts.
                    Line(if (rec.rtl) OcrCore.reverseRtl(decoded.text) else decoded.text, decoded.score, quad)
                }
            }

        // Lines go out in reading order.
        val out = JSONArray()
        // readingOrder returns indices into read, so the output order can differ from detection
        // order.
        for (i in OcrCore.readingOrder(read.map { it.quad })) {
            val line = read[i]
            out.put(
                JSONObject()
                    .put("text", line.text)
                    .put("score", line.score)
                    .put("quad", quadJson(line.quad)),
            )
        }
        // This reply gives only the width, while the page reply gives the height too.
        return JSONObject()
            .put("ok", true).put("width", img.width).put("lines", out)
            .toString()
    }

    // Reads a whole page and gives each line's characters with their positions.
    private fun readPage(
        context: Context,
        lang: String?,
        image: String?,
        columns: Boolean,
    ): String {
        val key = recogniserFor(lang) ?: return said("language", "no reader for this language")
        val rec = RECOGNISERS.getValue(key)
        if (filesFor(lang).any { !have(context, it) }) return said("models", "OCR models are not downloaded")
        // A page may be up to 16 MiB of string and 2400 pixels a side.
        val img = pixels(image, 16 * 1024 * 1024, 2400) ?: return said("picture", "no picture")
        val (det, reader) = sessionsFor(context, key, rec)

        var quads = detect(det, img).take(MAX_PAGE_LINES)
        // Without columns every quad is put through acrossOrder. With columns the quads stay as
        // detected, and the orientation is chosen per line below.
        if (!columns) quads = quads.map { OcrCore.acrossOrder(it) }

        fun readAs(
            quad: List<OcrCore.Point>,
            vertical: Boolean,
        ) = decode(reader, OcrCore.lineInput(img, quad, vertical)) to vertical
        return JSONObject()
            .put("ok", true).put("width", img.width).put("height", img.height).put(
                "lines",
                JSONArray().apply {
                    for (quad in quads) {
                        // A quad is read as a column only when columns is on and it passes the
                        // COLUMN_RATIO test.
                        val vertical = columns && OcrCore.isVertical(quad, OcrCore.COLUMN_RATIO)
                        val (word, alongAxis) = readAs(quad, vertical)
                        // A line read as a column that is not clearly tall is also
                        // read across; the better score wins.
                        val tall = columns && alongAxis && !OcrCore.isVertical(quad)
                        val other = if (tall) readAs(quad, false).first else word
                        // A tie keeps the first reading. A column scoring 0.81 against 0.87 across
                        // is shown across, with vertical false.
                        val (best, shownVertical) = if (other.score > word.score) other to false else word to alongAxis
                        if (best.text.isBlank()) continue
                        // Character positions, left out for right-to-left scripts.
                        val rtl = rec.rtl
                        val chars = JSONArray()
                        if (!rtl) {
                            // Each glyph's c, a and b are copied straight from the decoded result.
                            for (g in best.chars) {
                                chars.put(
                                    JSONObject()
                                        .put("c", g.c)
                                        .put("a", g.a)
                                        .put("b", g.b),
                                )
                            }
                        }
                        put(
                            JSONObject()
                                // A right-to-left line is turned into reading order.
                                .put("text", if (rtl) OcrCore.reverseRtl(best.text) else best.text)
                                .put("score", best.score)
                                .put("quad", quadJson(quad))
                                .put("vertical", shownVertical)
                                .put("chars", chars),
                        )
                    }
                },
            ).toString()
    }

    /**
     * Each point becomes a two-element [x, y] array, in the quad's own order.
     */
    private fun quadJson(quad: List<OcrCore.Point>): JSONArray {
        val points = JSONArray()
        for (point in quad) points.put(JSONArray().put(point.x).put(point.y))
        return points
    }

    /**
     * Runs the detector once on a 1×3×H×W tensor built by detectionInput. It turns the output map
     * into boxes and scales them back to picture coordinates.
     */
    private fun detect(
        det: OrtSession,
        img: OcrCore.Picture,
    ): List<List<OcrCore.Point>> {
        val env = OrtEnvironment.getEnvironment()
        val input = OcrCore.detectionInput(img)
        return OnnxTensor.createTensor(
            env,
            FloatBuffer.wrap(input.data),
            longArrayOf(1, 3, input.height.toLong(), input.width.toLong()),
        ).use { tensor ->
            det.run(mapOf(det.inputNames.first() to tensor)).use { out ->
                val output = out[0] as OnnxTensor
                // The output is copied into an array before the use block closes the result that
                // owns it.
                val buffer = output.floatBuffer
                val heat = FloatArray(buffer.remaining())
                buffer.get(heat)
                OcrCore.boxesFrom(heat, input.width, input.height)
            }
        }.map { OcrCore.toPage(it, input.scaleX, input.scaleY, img.width, img.height) }
    }

    /**
     * Reads one line crop of fixed height OcrCore.LINE_HEIGHT and its own width. It uses the dict
     * field, so sessionsFor must have run for the same group first.
     */
    private fun decode(
        reader: OrtSession,
        line: OcrCore.LineInput,
    ): OcrCore.Decoded {
        return OnnxTensor.createTensor(
            OrtEnvironment.getEnvironment(),
            FloatBuffer.wrap(line.data),
            longArrayOf(1, 3, OcrCore.LINE_HEIGHT.toLong(), line.width.toLong()),
        ).use { tensor ->
            reader.run(mapOf(reader.inputNames.first() to tensor)).use { out ->
                val output = out[0] as OnnxTensor
                // The output is taken as [batch, steps, classes], and ctcDecode receives the step
                // and class counts.
                val shape = output.info.shape
                val buffer = output.floatBuffer
                val values = FloatArray(buffer.remaining())
                buffer.get(values)
                OcrCore.ctcDecode(values, shape[1].toInt(), shape[2].toInt(), dict)
            }
        }
    }

    // Sessions stay loaded between pictures: the detector is shared, the
    // recogniser and its alphabet follow the group asked for.
    private var detector: OrtSession? = null
    /**
     * The session for group, or null before the first load and after a release.
     */
    private var recogniser: OrtSession? = null
    /**
     * The alphabet of group's recogniser. release() leaves it in place, but clearing group forces
     * a reload before it is used again.
     */
    private var dict: List<String> = emptyList()
    /**
     * The key of the loaded recogniser group; null means none is loaded.
     */
    private var group: String? = null

    /**
     * Intra-op threads for each session.
     */
    private const val THREADS = 2

    private fun sessionsFor(
        context: Context,
        wanted: String,
        rec: Recogniser,
    ): Pair<OrtSession, OrtSession> {
        val env = OrtEnvironment.getEnvironment()

        // The options object is closed once the session has been created from the file stored
        // under its hash.
        fun load(file: ModelFile): OrtSession =
            OrtSession.SessionOptions()
                .use { opts ->
                    opts.setIntraOpNumThreads(THREADS)
                    env.createSession(fileOf(context, file).path, opts)
                }

        // The detector is loaded once and kept when the recogniser group changes.
        val det = detector ?: load(DETECTOR).also { detector = it }
        // The old session is closed and the fields cleared before loading. If a load throws, group
        // stays null, so the next call tries again.
        if (group != wanted || recogniser == null) {
            recogniser?.runCatching { close() }
            recogniser = null
            group = null
            dict = OcrCore.readDict(fileOf(context, rec.dict).readText())
            recogniser = load(rec.model)
            group = wanted
        }
        return det to (recogniser ?: throw IllegalStateException("no recogniser"))
    }

    /**
     * Runs on the worker, either after a failure or from the idle timer, and never overlaps a
     * picture.
     */
    private fun release() {
        detector?.runCatching { close() }
        recogniser?.runCatching { close() }
        detector = null
        recogniser = null
        group = null
    }

    private fun restartIdle() {
        // cancel(false) does not interrupt a release already running. Both the timer and its reset
        // run on the worker thread.
        idle?.cancel(false)
        idle = worker.schedule({ release() }, IDLE_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * One minute without a finished picture before the sessions are closed.
     */
    private const val IDLE_MS = 60_000L
}
