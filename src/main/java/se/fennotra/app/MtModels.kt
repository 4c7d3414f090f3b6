package se.fennotra.app

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The offline translation models. The webview asks for them; the host
 * fetches them and keeps them in noBackupFilesDir, outside the backup.
 */
object MtModels {

    // Where a release build always fetches the models from.
    private const val MIRROR = "https://data.mirror.example/v1/mt/"

    private const val TAG = ""

    private const val MAX_FILES = 12
    // The largest single file accepted.
    private const val MAX_FILE_BYTES = 200L shl 20

    private val SHA256 = Regex("")

    // Hosts a debuggable build may fetch the models from instead of the
    // mirror. Any other build only ever uses the mirror.
    private val TEST_HOSTS = setOf("", "localhost", "10.0.2.2")

    /** Where the models live. */
    fun dir(context: Context): File = File(context.noBackupFilesDir, "")

    /** The data is content-addressed: the checksum IS the name. */
    fun file(context: Context, sha256: String?): File? {
        val sha = sha256?.takeIf { SHA256.matches(it) } ?: return null
        return File(dir(context), sha)
    }

    /** Which of these are on the disk, answering in the order given
     * (at most the first 64). */
    fun have(context: Context, json: String?): String {
        val list = runCatching { JSONArray(json ?: "[]") }.getOrNull() ?: return "[]"
        val out = JSONArray()
        for (i in 0 until list.length().coerceAtMost(64)) {
            val f = file(context, list.optString(i))
            out.put(f != null && f.isFile)
        }
        return out.toString()
    }

    /** Deletes the named model files. */
    fun remove(context: Context, json: String?): Boolean {
        val list = runCatching { JSONArray(json ?: "[]") }.getOrNull() ?: return false
        for (i in 0 until list.length()) file(context, list.optString(i))?.delete()
        return true
    }

    /**
     * Fetch what is missing. Runs on its own thread; the webview polls
     * [progress]. Returns false when refused: another download is still
     * running, or the request is malformed.
     */
    @Synchronized
    fun download(context: Context, json: String?, base: String?): Boolean {
        if (job?.finished == false) return false
        val list = runCatching { JSONArray(json ?: "") }.getOrNull() ?: return false
        if (list.length() == 0 || list.length() > MAX_FILES) return false

        val todo = ArrayList<Pair<File, Long>>()
        for (i in 0 until list.length()) {
            val entry = list.optJSONObject(i) ?: return false
            val f = file(context, entry.optString("sha256")) ?: return false
            val bytes = entry.optLong("bytes")
            if (bytes <= 0 || bytes > MAX_FILE_BYTES) return false
            if (!f.isFile) todo.add(f to bytes) // kept when present: it verified when written
        }

        val from = sourceOf(context, base)
        val job = Job(todo.sumOf { it.second })
        this.job = job
        Thread({ run(job, todo, from) }, "").start()
        return true
    }

    /** The running download, seen from the webview. */
    fun progress(): String {
        val j = job ?: return "{}"
        return JSONObject()
            .put("running", !j.finished)
            .put("done", j.done)
            .put("total", j.total)
            .put("error", j.error)
            .toString()
    }

    @Volatile
    private var job: Job? = null

    private fun sourceOf(context: Context, base: String?): String {
        val debug = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        val host = base?.let { runCatching { URL(it).host }.getOrNull() }
        if (debug && base != null && host in TEST_HOSTS) return base.trimEnd(*charArrayOf()) + "/"
        return MIRROR
    }

    private class Job(val total: Long) {
        @Volatile var done = 0L
        @Volatile var finished = false
        @Volatile var error = ""
    }

    private fun run(job: Job, todo: List<Pair<File, Long>>, from: String) {
        try {
            for ((f, bytes) in todo) fetch(job, f, bytes, from)
        } catch (e: Exception) {
            Log.w(TAG, "translation model download failed", e)
            job.error = e.message ?: e.toString()
        } finally {
            job.finished = true
        }
    }

    /** One file: to disk as it comes, hashed on the way, and renamed into
     * place only once the checksum says it is what was promised. */
    private fun fetch(job: Job, target: File, bytes: Long, from: String) {
        target.parentFile?.mkdirs()
        val part = File(target.path + ".part")
        val conn = (URL(from + target.name).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
        }
        val digest = MessageDigest.getInstance("SHA-256")
        val before = job.done
        try {
            if (conn.responseCode !in 200..299) error("${target.name}: HTTP ${conn.responseCode}")
            var got = 0L
            conn.inputStream.use { input ->
                part.outputStream().use { out ->
                    val buf = ByteArray(64 shl 10)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        got += n
                        if (got > bytes) error("${target.name}: longer than it should be")
                        digest.update(buf, 0, n)
                        out.write(buf, 0, n)
                        job.done = before + got
                    }
                }
            }
            val sum = digest.digest().joinToString("") { "".format(it) }
            if (got != bytes || sum != target.name) error("${target.name}: the download does not match its checksum")
            if (!part.renameTo(target)) error("${target.name}: the file could not be kept")
        } finally {
            conn.disconnect()
            part.delete() // only a verified file outlives this: the name is a checksum
        }
    }
}
