package se.fennotra.app

import android.content.Context
import android.util.Base64
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import org.json.JSONArray
import org.json.JSONObject

// Runs the voices the user added to this phone as Piper-style .onnx files:
// phoneme ids in, audio out, three scales, and an "sid" where the model takes
// one. Each voice is stored as its model file plus a .json with its name,
// language and config.
object OwnVoices {
    // the largest voice file that is kept
    private const val MAX_MODEL_BYTES = 400L * 1024 * 1024
    // a sensible upper size for the text-sized thing sent over to add one
    private const val MAX_CONFIG_CHARS = 2 * 1024 * 1024
    // the most base64 text a single appended piece may carry
    private const val MAX_APPEND_CHARS = 1024 * 1024

    private const val MIN_MODEL_BYTES = 1024L * 1024
    private const val MAX_IDS = 3000
    private val LANGUAGE = Regex("^[a-z]{2,3}(-[A-Za-z0-9]{2,8})?$")
    private val ID = Regex("^v[a-z0-9]{6,40}$")

    private val SCALE_LIMITS = arrayOf(0f..2f, 0.2f..3f, 0f..2f)
    private const val THREADS = 2
    private const val KEEP = 2 // voices kept loaded at once — a session is not small

    // One thread, NAMED: heavy work (reading the voice file) happens here too and
    // never on the main thread, and the name is what you see under a hang
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "fennotra-own-voice") }
    /**
     * Not synchronized: it is only read or changed inside tasks on `worker`, from run, remove and
     * the idle close, so one thread owns it.
     */
    private val loaded = LinkedHashMap<String, Loaded>()
    private var idle: ScheduledFuture<*>? = null

    // Voices being added right now.
    // id → { id, name, lang, config, began }
    private val adding = ConcurrentHashMap<String, JSONObject>()
    // an add that has not finished this long after it began is dropped
    private const val ADDING_KEEP_MS = 60L * 60 * 1000
    // how many sentences may wait for the worker, across the process and per page
    private const val MAX_WAITING = 32
    private const val MAX_WAITING_PER_PAGE = 8
    // the longest a ready answer waits to be collected
    private const val ANSWER_KEEP_MS = 60_000L
    // loaded voices are closed after this long without work
    private const val IDLE_MS = 10 * 60 * 1000L

    private val answers = ConcurrentHashMap<String, Answer>()
    private val waiting = java.util.concurrent.atomic.AtomicInteger() // across the process

    // sentences waiting, per page
    private val waitingFor = ConcurrentHashMap<Any, java.util.concurrent.atomic.AtomicInteger>()
    private class Answer(val json: String, val at: Long)

    private fun dir(context: Context) = File(context.noBackupFilesDir, "own-voices")
    private fun modelFile(context: Context, id: String) = File(dir(context), "$id.onnx")
    private fun metaFile(context: Context, id: String) = File(dir(context), "$id.json")
    private fun partFile(context: Context, id: String) = File(dir(context), "$id.part")

    private fun validId(id: String?): String? = id?.takeIf { it.matches(ID) }

    // ---- the store ------------------------------------------------------------

    // Saved voices, newest last, pieces that never finished thrown away first —
    // a half model hiding in the store would count against the storage and list
    // as a voice that can never speak.
    fun list(context: Context): String {
        val now = System.currentTimeMillis()
        // Stale adds are only cleared here, an hour after they began, and then their .part files
        // go too.
        adding.entries.removeIf { now - it.value.optLong("began") > ADDING_KEEP_MS }
        dir(context).listFiles { f -> f.name.endsWith(".part") && !adding.containsKey(f.name.removeSuffix(".part")) }
            ?.forEach { it.delete() }
        return JSONArray().apply {
            (dir(context).listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
                .mapNotNull { runCatching { JSONObject(it.readText()) }.getOrNull() }
                .filter { modelFile(context, it.optString("id")).isFile }
                .sortedBy { it.optLong("at") }
                .forEach {
                    put(JSONObject()
                        .put("id", it.optString("id"))
                        .put("name", it.optString("name")).put("lang", it.optString("lang"))
                        .put("bytes", it.optLong("bytes")).put("at", it.optLong("at")))
                }
        }.toString()
    }

    // the saved config of a voice, or "" when there is none
    fun config(context: Context, id: String?): String {
        val vid = validId(id) ?: return ""
        // Without the model there is no voice, so its config is not handed out.
        if (!modelFile(context, vid).isFile) return ""
        return runCatching { JSONObject(metaFile(context, vid).readText()).optString("config") }.getOrDefault("")
    }

    // ---- adding, in pieces ------------------------------------------------------

    // returns an id to deposit into, or "" when it will not be kept
    fun begin(context: Context, json: String?): String {
        val voice = runCatching { JSONObject(json ?: "") }.getOrNull() ?: return ""
        val name = voice.optString("name").trim().take(200)
        val lang = voice.optString("lang")
        val config = voice.optString("config")
        if (name.isEmpty() || !lang.matches(LANGUAGE) || config.isEmpty()) return ""
        if (config.length > MAX_CONFIG_CHARS) return ""
        if (runCatching { JSONObject(config) }.isFailure) return ""
        // 36^5 is 60,466,176, padded to five base-36 digits after the time in base 36. The result
        // is lowercase, so it passes ID.
        val id = "v" + System.currentTimeMillis().toString(36) + (Math.random() * 36L * 36L * 36L * 36L * 36L).toLong().toString(36).padStart(5, '0')
        dir(context).mkdirs()
        // Clears any leftover piece file under this id before appending starts.
        partFile(context, id).delete()
        adding[id] = JSONObject().put("id", id).put("name", name).put("lang", lang)
            .put("config", config).put("began", System.currentTimeMillis())
        return id
    }

    // a model arrives in base64 pieces, each appended to its .part file
    fun append(context: Context, id: String?, base64: String?): Boolean {
        val vid = validId(id) ?: return false
        if (!adding.containsKey(vid) || base64 == null || base64.length > MAX_APPEND_CHARS) return false
        val bytes = runCatching { Base64.decode(base64, Base64.DEFAULT) }.getOrNull() ?: return false
        val part = partFile(context, vid)
        // A base64 piece of at most 1,048,576 chars decodes to at most 786,432 bytes. The running
        // total may never pass MAX_MODEL_BYTES.
        if (part.length() + bytes.size > MAX_MODEL_BYTES) return false
        return runCatching { part.appendBytes(bytes) }.isSuccess
    }

    // Keep what was put in by `append` — and only when it is exactly what was
    // said it would be. Anything else is thrown away, not loaded as a broken
    // voice.
    fun finish(context: Context, id: String?, bytes: Long): String {
        val vid = validId(id)
        // The entry is taken out first, so a second finish, or an append after this one, is
        // refused.
        val meta = if (vid != null) adding.remove(vid) else null
        if (vid == null || meta == null) return fail("not being added")
        val part = partFile(context, vid)
        val size = part.length()
        // The size must equal the declared count and fall between 1 MiB and 400 MiB. A piece
        // appended twice fails here.
        if (size != bytes || size < MIN_MODEL_BYTES || size > MAX_MODEL_BYTES) {
            part.delete()
            return fail("the file arrived as $size bytes, not $bytes")
        }
        if (!part.renameTo(modelFile(context, vid))) { part.delete(); return fail("the file could not be kept") }
        val now = System.currentTimeMillis()
        meta.remove("began")
        meta.put("bytes", size).put("at", now)
        return runCatching {
            metaFile(context, vid).writeText(meta.toString())
            // the config is saved, but not sent back
            JSONObject().put("ok", true).put("voice", meta.apply { remove("config") }).toString()
        }.getOrElse {
            // The model and its .json are kept together or not at all.
            modelFile(context, vid).delete()
            fail("the file could not be kept")
        }
    }

    // a voice loses its pieces, its saved details and its model together
    fun remove(context: Context, id: String?): Boolean {
        val vid = validId(id) ?: return false
        adding.remove(vid)
        // The close is queued on the single worker thread, so it waits for any sentence that is
        // running on this session to finish first.
        worker.execute {
            loaded.remove(vid)?.let { l -> runCatching { l.session.close() } }
        }
        partFile(context, vid).delete()
        metaFile(context, vid).delete()
        // A model that was already gone still counts as removed.
        return modelFile(context, vid).delete() || !modelFile(context, vid).exists()
    }

    private fun fail(message: String) = JSONObject().put("ok", false).put("error", message).toString()

    // ---- start and collect ----------------------------------------------------------

    // `page` keys the per-page limit, so that two pages do not pay for each other
    fun start(context: Context, json: String?, page: Any): String {
        val id = java.util.UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        // Answers not collected within a minute are dropped here, when the next sentence starts.
        answers.entries.removeIf { now - it.value.at > ANSWER_KEEP_MS }
        val mine = waitingFor.computeIfAbsent(page) { java.util.concurrent.atomic.AtomicInteger() }
        val total = waiting.incrementAndGet()
        // More work than may wait at once is answered "busy" straight away
        // instead of being queued.
        if (mine.incrementAndGet() > MAX_WAITING_PER_PAGE || total > MAX_WAITING) {
            // Both counters were raised before the check, so a refused sentence gives both back.
            stopWaiting(page, mine)
            answers[id] = Answer(said("busy", "too many sentences waiting"), now)
            return id
        }

        // the Application context is what the worker holds on to
        val app = context.applicationContext
        worker.execute {
            // The slot is given back when the task starts, not when it ends, so the limits count
            // only sentences still queued.
            stopWaiting(page, mine)
            val reply = runCatching { run(app, JSONObject(json ?: "")) }
                .getOrElse { e -> android.util.Log.e(TAG, "own voice failed", e); said("other", e.message ?: e.toString()) }
            answers[id] = Answer(reply, System.currentTimeMillis())
            restartIdle()
        }
        return id
    }

    private fun stopWaiting(page: Any, mine: java.util.concurrent.atomic.AtomicInteger) {
        waiting.decrementAndGet()
        // don't let the map fill up over a session either
        if (mine.decrementAndGet() <= 0) waitingFor.remove(page, mine)
    }

    // "" until the work is done, then the answer once, then "" forever after
    fun result(job: String?): String { return answers.remove(job ?: return "")?.json ?: "" }

    private fun said(code: String, error: String) =
        JSONObject().put("ok", false).put("code", code).put("error", error).toString()

    private fun run(context: Context, req: JSONObject): String {
        val vid = validId(req.optString("voice")) ?: return said("missing", "no such voice")
        val model = modelFile(context, vid)
        if (!model.isFile) return said("missing", "no such voice")
        val session = sessionFor(vid, model) ?: return said("broken", "the voice file would not load")
        if (req.optBoolean("warm")) return JSONObject().put("ok", true).toString()
        val a = req.optJSONArray("ids") ?: return said("empty", "nothing to say")
        // Fewer than 4 or more than 3000 ids are refused before any tensor is built.
        if (a.length() < 4 || a.length() > MAX_IDS) return said("empty", "nothing to say")
        val ids = LongArray(a.length()) { a.getLong(it) }
        // three scales, each kept within its limits; missing or NaN ones are 1
        val sc = req.optJSONArray("scales")
        // Each scale is clamped to its own range. For example, [5, NaN] becomes [2, 1, 1].
        val scales = FloatArray(3) { (sc?.optDouble(it, 1.0) ?: 1.0).toFloat()
            .let { v -> if (v.isNaN()) 1f else v.coerceIn(SCALE_LIMITS[it]) } }

        val env = ai.onnxruntime.OrtEnvironment.getEnvironment()
        val feeds = mutableMapOf<String, ai.onnxruntime.OnnxTensor>()
        try {
            // Shapes are [1, n] for the ids, [1] for the length and [3] for the scales.
            feeds["input"] = ai.onnxruntime.OnnxTensor.createTensor(env,
                java.nio.LongBuffer.wrap(ids), longArrayOf(1, ids.size.toLong()))
            feeds["input_lengths"] = ai.onnxruntime.OnnxTensor.createTensor(env,
                java.nio.LongBuffer.wrap(longArrayOf(ids.size.toLong())), longArrayOf(1))
            feeds["scales"] = ai.onnxruntime.OnnxTensor.createTensor(env,
                java.nio.FloatBuffer.wrap(scales), longArrayOf(3))
            // only voices that take a "sid" are given one
            if (session.inputNames.contains("sid")) {
                feeds["sid"] = ai.onnxruntime.OnnxTensor.createTensor(env,
                    java.nio.LongBuffer.wrap(longArrayOf(req.optLong("sid", 0))), longArrayOf(1))
            }
            session.run(feeds).use { result ->
                val audio = (result[0] as ai.onnxruntime.OnnxTensor).floatBuffer
                // 240_000 * 24 is 5,760,000 float samples, which is 23,040,000 bytes of
                // little-endian PCM before base64 grows it by a third.
                if (audio.remaining() > MAX_SAMPLES) return said("other", "the sound came out too long")
                val raw = java.nio.ByteBuffer.allocate(audio.remaining() * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                raw.asFloatBuffer().put(audio)
                return JSONObject()
                    .put("ok", true)
                    .put("base64", Base64.encodeToString(raw.array(), Base64.NO_WRAP))
                    .toString()
            }
        } finally {
            // This runs on every exit, including the early returns inside `use`.
            feeds.values.forEach { runCatching { it.close() } }
        }
    }

    // A loaded session is reused; a new one is built and kept, and past KEEP
    // sessions the least recently used ones are closed.
    private fun sessionFor(voice: String, model: File): ai.onnxruntime.OrtSession? {
        // A hit refreshes `used`, which is what eviction sorts by.
        loaded[voice]?.let { hit -> hit.used = System.currentTimeMillis(); return hit.session }
        val session = runCatching {
            // The options are closed once the session exists.
            ai.onnxruntime.OrtSession.SessionOptions().use { options ->
                options.setIntraOpNumThreads(THREADS)
                ai.onnxruntime.OrtEnvironment.getEnvironment().createSession(model.path, options)
            }
        }.getOrElse { e -> android.util.Log.e(TAG, "own voice $voice would not load", e); return null }
        // The new session has the newest `used` time, so the loop below never evicts it.
        loaded[voice] = Loaded(session, System.currentTimeMillis())
        // close the least recently used sessions until at most KEEP remain
        while (loaded.size > KEEP) {
            val evict = loaded.entries.minByOrNull { it.value.used } ?: break
            val l = loaded.remove(evict.key) ?: continue
            runCatching { l.session.close() }
        }
        return session
    }

    private fun restartIdle() {
        // cancel(false) lets a close that is already running finish. Each finished job pushes the
        // idle close another ten minutes out.
        idle?.cancel(false)
        idle = worker.schedule({
            for (l in loaded.values) runCatching { l.session.close() }
            loaded.clear()
        }, IDLE_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    private class Loaded(val session: ai.onnxruntime.OrtSession, var used: Long)

    private const val MAX_SAMPLES = 240_000 * 24
    private const val TAG = "fennotra"
}
