package se.fennotra.app

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The dictionary packs, fetched on demand and kept on the device.
 *
 * An index lists which packs exist; each pack is a gzipped TSV file.
 */
object Packs {

    /** The default route to the pack server. */
    const val DEFAULT_BASE = "https://data.dictpacks.example/v1"

    /** Where the index and the packs are fetched from, without a trailing slash. */
    @Volatile
    var base: String = DEFAULT_BASE

    private const val BUFFER = 64 * 1024
    private const val TAG = "fennotra"

    /** The parsed index, once fetched. An unreachable index is not cached, so a later call tries again. */
    @Volatile
    private var index: JSONObject? = null

    /**
     * The index of available packs.
     *
     * Answered from the cached copy unless [force] is set. Null when the index
     * cannot be fetched or parsed.
     */
    fun index(force: Boolean = false): JSONObject? {
        // Only a successful fetch replaces the cache. A forced refresh that fails returns null but
        // keeps the earlier index.
        if (!force) index?.let { return it }
        val text = runCatching { fetchText("$base/packs.json") }
            .onFailure { Log.w(TAG, "pack index unreachable", it) }
            .getOrNull() ?: return null
        val parsed = runCatching { JSONObject(text) }
            .onFailure { Log.w(TAG, "pack index unreadable", it) }
            .getOrNull() ?: return null
        index = parsed
        return parsed
    }

    /**
     * The index entry for [lang] into [into], with an entry under "overlay"
     * taking precedence over the plain one.
     *
     * Null when the index cannot be had or does not list the pairing.
     */
    fun meta(lang: String, into: String): JSONObject? {
        val idx = index() ?: return null
        // The overlay path is overlay, then lang, then into. If any level is missing, the lookup
        // falls through to the plain entry.
        idx.optJSONObject("overlay")?.optJSONObject(lang)?.optJSONObject(into)?.let { return it }
        return idx.optJSONObject(lang)?.optJSONObject(into)
    }

    /** Whether the index can be had right now. */
    fun reachable(): Boolean = index() != null

    /** Where the pack lands on this device, whether or not it has been fetched. */
    fun file(context: Context, lang: String, into: String): File {
        val languageDir = File(File(context.filesDir, "packs"), lang)
        return File(languageDir, "dict.$into.tsv.gz")
    }

    /**
     * Fetch the pack unless a complete one is already here, with [onProgress]
     * reporting bytes as they come. Returns the file to read.
     *
     * The download goes to a ".part" file first; a short download or one
     * that is not gzip is discarded and reported as a failure.
     */
    @Throws(IOException::class)
    fun ensure(
        context: Context,
        lang: String,
        into: String,
        meta: JSONObject,
        onProgress: (done: Long, total: Long) -> Unit
    ): File {
        val file = file(context, lang, into)
        val expected = meta.optLong("bytes", 0L)
        // A file whose length matches the index is reused. When the index gives no positive
        // "bytes", any existing file counts as complete.
        if (file.isFile && (expected <= 0L || file.length() == expected)) return file

        file.parentFile?.mkdirs()
        val part = File(file.parentFile, "${file.name}.part")
        runCatching { if (part.exists()) part.delete() }

        val built = meta.optString("built")
        val source = url(lang, into, built)
        val connection = (URL(source).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            // The pack is already compressed and the byte count must match
            // the bytes received.
            setRequestProperty("Accept-Encoding", "identity")
        }
        var written = 0L
        var total = expected
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                error("HTTP ${connection.responseCode} for $source")
            }
            // The announced length, when there is one, wins over the index.
            val announced = connection.contentLengthLong
            if (announced > 0) total = announced

            // Total is zero when neither the index nor the response gives a length.
            onProgress(0L, total)

            connection.inputStream.use { input ->
                FileOutputStream(part).use { output ->
                    val buffer = ByteArray(BUFFER)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        written += read
                        onProgress(written, total)
                    }
                    // Flush the bytes to storage before the part file is renamed into place.
                    output.fd.sync()
                }
            }

            // Checked only when a length is known. With a total of 1000, stopping at 900 fails
            // here.
            if (total > 0 && written != total) {
                error("$source ended at $written of $total bytes")
            }
            if (!looksGzipped(part)) error("$source is not gzip")
        } catch (failure: Throwable) {
            runCatching { part.delete() }
            throw failure
        } finally {
            connection.disconnect()
        }

        // The old copy is removed first, since File.renameTo need not replace an existing target.
        runCatching { if (file.exists()) file.delete() }
        if (!part.renameTo(file)) {
            runCatching { part.delete() }
            error("could not store $source")
        }
        Log.i(TAG, "pack $lang/$into: $written bytes")
        return file
    }

    /** Whether the file starts with the gzip magic bytes; false when it cannot be read. */
    private fun looksGzipped(file: File): Boolean = runCatching {
        FileInputStream(file).use { input ->
            val head = ByteArray(2)
            // A file shorter than two bytes, or a short read, counts as not gzip.
            input.read(head) == 2 &&
                head[0] == 0x1f.toByte() &&
                head[1] == 0x8b.toByte()
        }
    }.getOrDefault(false)

    /** A small text document, read whole as UTF-8. */
    private fun fetchText(url: String): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 20_000
        }
        return try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                error("HTTP ${connection.responseCode} for $url")
            }
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * For lang "en" and into "sv", an empty built gives "$base/en/dict.sv.tsv.gz" and built "a b"
     * gives "$base/en/a%20b/dict.sv.tsv.gz". Uri.encode also escapes "/", so a tag stays one path
     * segment.
     */
    fun url(lang: String, into: String, built: String): String {
        // A non-empty build tag selects its own directory on the server.
        val dated = if (built.isEmpty()) "" else "${Uri.encode(built)}/"
        return "$base/$lang/${dated}dict.$into.tsv.gz"
    }
}
