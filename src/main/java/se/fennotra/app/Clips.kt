package se.fennotra.app

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.max
import org.json.JSONObject

/** The on-device pronunciation library.
 *
 *  The server publishes an index of pre-rendered clip builds, one per
 *  language. This object reads that index, downloads an offered build into
 *  app-private storage as hex-prefixed shards, records what is installed, and
 *  hands single shards to the page base64-encoded. */
object Clips {

    private const val TAG = "fennotra"
    private const val HOST = "https://downloads.example/v1"

    /** How long a fetched index answers without being asked again. */
    private const val INDEX_FRESH_MS = 60 * 60 * 1000L

    /** A failed fetch of the index is not cached. While no index has ever
     *  landed, a new refresh may start again only after this. */
    private const val INDEX_RETRY_MS = 60 * 1000L

    /** Parallel shard downloads. */
    private const val AT_ONCE = 8

    /** Per-shard attempts during one install. A shard file does not exist
     *  until its rename, so retrying is safe. */
    private const val TRIES = 3

    /** A language tag short enough to survive becoming a directory name. It
     *  reaches a filesystem path, so it is checked strictly. */
    private val LANG = Regex("^[a-z]{2,3}(-[A-Za-z0-9]{2,8})?$")

    /**
     * Keyed by language tag. An entry exists from the putIfAbsent in install until its download
     * thread ends, so at most one download runs per language.
     */
    private val jobs = ConcurrentHashMap<String, Job>()

    /** The last index we managed to fetch. Null means it was never reached.
     *  Volatile because it is written from the background fetcher thread. */
    @Volatile private var index: JSONObject? = null
    /** When [index] was last successfully fetched. */
    @Volatile private var indexAt = 0L
    /** When the last fetch failed. Only suppresses retries while no index has
     *  ever landed (see [refreshIndex]). */
    @Volatile private var indexFailedAt = 0L
    /** One background fetch at a time. */
    private val fetching = AtomicBoolean(false)
    /**
     * Daemon, so a pending index fetch never keeps the process alive.
     */
    private val fetcher = Executors.newSingleThreadExecutor { r ->
        Thread(r, "fennotra-tts-index").apply { isDaemon = true }
    }

    /** A download in flight. [total] is the shard count from the index. */
    private class Job(val total: Int) {
        /**
         * Written from the shard pool threads and read by status on other threads.
         */
        @Volatile var done = 0
        @Volatile var failure: String? = null
    }

    /** The answer for a language tag that did not pass [LANG]. */
    private fun refused(lang: String) =
        JSONObject().put("ok", false).put("error", "no such language: $lang").toString()

    private fun root(context: Context, lang: String) = File(context.filesDir, "tts/$lang")
    private fun stateFile(context: Context, lang: String) = File(root(context, lang), "state.json")

    /** The directory of build [built] for [lang], or null when the name would
     *  land outside that language's folder. */
    private fun buildDir(context: Context, lang: String, built: String): File? = runCatching {
        // Canonical paths resolve ".." and symlinks before the containment check.
        val base = root(context, lang).canonicalFile
        val dir = File(base, built).canonicalFile
        // The separator suffix rejects siblings: for "en", the built name "../en-GB" resolves to
        // tts/en-GB, which shares the prefix "tts/en" but is outside. Equality rejects "." and "".
        if (dir != base && dir.path.startsWith(base.path + File.separator)) dir else null
    }.getOrNull()

    /** The shard file names for a build that holds [shards] of them: hex
     *  indices, zero-padded to the width one hex digit per four bits needs. */
    private fun shardNames(shards: Int): List<String> {
        // Hex digits needed for the largest index: 300 shards gives ceil(log2(300)/4) = ceil(2.06)
        // = 3, so names run "000" to "12b". One shard gives width 1 ("0").
        val width = max(1, ceil(ln(shards.toDouble()) / ln(2.0) / 4.0).toInt())
        return (0 until shards).map { it.toString(16).padStart(width, '0') }
    }

    /** What is installed for [lang], straight from its state record, or null
     *  for "none". The record is written only after the shard downloads
     *  finished without failure. */
    private fun installed(context: Context, lang: String): JSONObject? = runCatching {
        val f = stateFile(context, lang)
        if (f.exists()) JSONObject(f.readText()) else null
    }.getOrNull()

    /** Fetch the index now, on whatever thread asked, and remember the
     *  outcome. */
    private fun fetchIndex(): JSONObject? {
        val json = runCatching {
            val conn = URL("$HOST/tts.json").openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            try {
                // An HTTP error status makes inputStream throw, so it lands in the failure branch.
                conn.inputStream.bufferedReader().use { it.readText() }.let(::JSONObject)
            } finally { conn.disconnect() }
        }.getOrNull()
        if (json != null) {
            index = json
            indexAt = System.currentTimeMillis()
        } else indexFailedAt = System.currentTimeMillis()
        return json
    }

    /** Starts a background fetch of the index unless the cached one is younger
     *  than [INDEX_FRESH_MS], or, while none has ever landed, the last failure
     *  is younger than [INDEX_RETRY_MS]. Returns whether a fetch is running. */
    private fun refreshIndex(): Boolean {
        val now = System.currentTimeMillis()
        // A fresh index returns early, but the result still reports a fetch that is already
        // running.
        if (index != null && now - indexAt < INDEX_FRESH_MS) return fetching.get()
        // Once any index has landed, a failure no longer holds back retries. Only the freshness
        // window applies.
        if (index == null && now - indexFailedAt < INDEX_RETRY_MS) return fetching.get()
        // Only the caller that flips the flag queues a fetch.
        if (fetching.compareAndSet(false, true)) {
            fetcher.execute { try { fetchIndex() } finally { fetching.set(false) } }
        }
        // True both when this call started the fetch and when another is already running.
        return true
    }

    /** What the native controls show.
     *
     *  `offer` is null once something is installed or downloading. Otherwise
     *  it is the index's offer for this language, or null when nothing is
     *  published or the index has not been fetched. */
    fun status(context: Context, lang: String): String {
        if (!LANG.matches(lang)) return refused(lang)
        val out = JSONObject().put("ok", true).put("lang", lang)
        val inst = installed(context, lang)
        out.put("installed", inst ?: JSONObject.NULL)

        val job = jobs[lang]
        out.put("job", job?.let {
            JSONObject().put("running", true).put("done", it.done).put("total", it.total)
                .put("phase", if (it.failure == null) "downloading" else "failed")
                .put("error", it.failure ?: JSONObject.NULL)
        } ?: JSONObject.NULL)

        // An offer is shown only when nothing is installed or downloading.
        if (inst == null && job == null) {
            val fetching = refreshIndex()
            val idx = index
            val offer = idx?.optJSONObject(lang)
            out.put("offer", offer ?: JSONObject.NULL)
            if (idx == null) {
                // still waiting on the network vs. no fetch under way
                out.put(if (fetching) "checking" else "unreachable", true)
            }
        } else {
            out.put("offer", JSONObject.NULL)
        }
        return out.toString()
    }

    /** Download the offered build into app-private storage. A second call
     *  while one is running returns the in-progress status instead of
     *  starting another. */
    fun install(context: Context, lang: String): String {
        if (!LANG.matches(lang)) return refused(lang)
        if (jobs.containsKey(lang)) return status(context, lang)

        // With no cached index, this fetches on the caller's thread and can block for the connect
        // and read timeouts.
        val idx = index ?: fetchIndex()
        val offer = idx?.optJSONObject(lang)
        // checked before the job is created, so a bad value never reaches a
        // filesystem path
        fun refused(error: String) =
            JSONObject().put("ok", false).put("error", error).toString()
        if (offer == null) return refused("nothing published")
        val built = offer.optString("built")
        val shards = offer.optInt("shards")
        // optInt gives 0 and optString gives "" for missing fields, so both cases fail here.
        if (built.isEmpty() || shards <= 0) return refused("the index makes no sense")
        val home = buildDir(context, lang, built) ?: return refused("the index makes no sense")

        val job = Job(shards)
        // A second check, because two callers can both pass the containsKey test. Only the one
        // whose job lands starts a download.
        if (jobs.putIfAbsent(lang, job) != null) return status(context, lang)
        val appCtx = context.applicationContext

        // The download runs on a thread of its own, off the caller's.
        Thread {
            val dir = home.apply { mkdirs() }
            val names = shardNames(shards)
            val done = AtomicInteger(0)
            val pool = Executors.newFixedThreadPool(AT_ONCE)
            for (name in names) pool.execute { downloadShard(job, dir, name, done, lang, built) }
            pool.shutdown()
            pool.awaitTermination(2, TimeUnit.HOURS)

            if (job.failure != null) {
                Log.w(TAG, "pronunciation download failed: ${job.failure}")
            } else {
                val state = JSONObject().put("built", built).put("shards", shards)
                    .put("clips", offer.optInt("clips"))
                    .put("bytes", offer.optLong("bytes"))
                    .put("format", offer.optString("format", "audio/ogg"))
                    .put("caveat", offer.opt("caveat") ?: JSONObject.NULL)
                    .put("at", System.currentTimeMillis())
                // The state file is written last, so installed() sees a build only after every
                // shard succeeded.
                runCatching { stateFile(appCtx, lang).writeText(state.toString()) }
                    .onFailure { job.failure = "could not record the install: ${it.message}" }
                Log.i(TAG, "pronunciations for $lang installed: $shards shards")
            }
            jobs.remove(lang)
        }.start()

        return status(context, lang)
    }

    /** One shard, with its own bounded retries. A shard file only exists after
     *  its rename, so a retry can never see a half-written file as a survivor. */
    private fun downloadShard(
        job: Job, dir: File, name: String, done: AtomicInteger, lang: String, built: String
    ) {
        // Once any shard has failed, the remaining ones stop without trying.
        if (job.failure != null) return
        val target = File(dir, "$name.bin")
        // A non-empty shard left by an earlier interrupted install counts as done and is not
        // fetched again.
        if (target.exists() && target.length() > 0) { job.done = done.incrementAndGet(); return }

        var lastError: Exception? = null
        for (attempt in 1..TRIES) {
            if (job.failure != null) return
            try {
                val conn = URL("$HOST/$lang/tts/$built/$name.bin")
                    .openConnection() as HttpURLConnection
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                // An HTTP error status throws here and counts as one failed attempt.
                conn.inputStream.use { inp ->
                    val part = File(dir, "$name.part")
                    part.outputStream().use { out -> inp.copyTo(out) }
                    part.renameTo(target)
                }
                job.done = done.incrementAndGet()
                return
            } catch (e: Exception) {
                lastError = e
                // Waits 250 ms, then 500 ms, between attempts. There is no wait after the last
                // one.
                if (attempt < TRIES) Thread.sleep(250L * attempt)
            }
        }
        // Only the last attempt's error is kept.
        job.failure = "$name: ${lastError?.message}"
    }

    /** Forget a build. Removes everything for this language; other languages
     *  are untouched. */
    fun remove(context: Context, lang: String): String {
        if (!LANG.matches(lang)) return refused(lang)
        val ok = root(context, lang).deleteRecursively()
        return JSONObject().put("ok", ok).toString()
    }

    /** One installed shard's bytes, base64 so the string can cross the bridge
     *  intact. Empty when the shard or language is invalid, nothing is
     *  installed, or the file is missing or unreadable. */
    fun shard(context: Context, lang: String, shard: String): String {
        // The shard name is checked before it becomes part of a path.
        if (!shard.matches(Regex("^[0-9a-f]{1,8}$")) || !LANG.matches(lang)) return ""
        val inst = installed(context, lang) ?: return ""
        // The build name is re-checked because it comes from the state file.
        val dir = buildDir(context, lang, inst.optString("built")) ?: return ""
        val f = File(dir, "$shard.bin")
        if (!f.exists()) return ""
        return runCatching { Base64.encodeToString(f.readBytes(), Base64.NO_WRAP) }.getOrDefault("")
    }
}
