/*
 * Keeps a table of content URIs the user picked, each under a random 32-hex id, and serves their
 * bytes to the WebView with single-range support. `register` takes a lasting read grant, asks the
 * provider for name, size and type, appends the entry, trims the oldest beyond MAX_FILES, saves,
 * and then releases grants no entry still uses. `info`, `uriOf`, `forget` and `serve` all look
 * entries up by id through `find`. The table is read from disk once into `entries`, and every
 * shown access to it runs inside `synchronized(this)`. `serve` wraps the opened file in `Body`,
 * which limits reading to the asked byte range.
 */
package se.fennotra.app

import android.os.Build
import android.content.Context
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.content.pm.PackageManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.Process
import android.provider.OpenableColumns
import android.util.AtomicFile
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse

import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.SecureRandom

import org.json.JSONArray
import org.json.JSONObject

/** The platform's grant budget: 512 from API 30 on, 128 below. */
private val PLATFORM_GRANTS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) 512 else 128

/** Grants kept back for other uses. */
private const val OTHER_GRANTS = 16

private const val TABLE_FILE = "video-files.json"

/** Every id this app writes: 32 lowercase hex digits, and nothing else. */
internal val ID_PATTERN = Regex("^[0-9a-f]{32}$")

/** How many files the table may hold: the platform's grants less those kept back. */
internal val MAX_FILES = PLATFORM_GRANTS - OTHER_GRANTS

private const val TAG = "fennotra"

/** Keeps track of the videos the user picked and serves them to the WebView. */
object VideoFiles {

    /**
     * `size` is -1 when unknown and `at` is the registration time in milliseconds; `json()` leaves
     * out `uri` and `at`, so `save` adds both back, while `info` sends the page only id, name,
     * size and type.
     */
    data class Entry(
        val id: String,
        val uri: Uri,
        val name: String,
        val size: Long,
        val type: String,
        val at: Long
    ) {
        fun json(): JSONObject = JSONObject()
            .put("id", id)
            .put("name", name)
            .put("size", size)
            .put("type", type)
    }

    private val random = SecureRandom()
    /**
     * Null until the first `table` call; from then on this list is the live copy, and the file is
     * only ever rewritten from it.
     */
    private var entries: MutableList<Entry>? = null

    /**
     * Any failure while reading, such as malformed JSON, yields an empty table that is cached, so
     * the next `save` replaces the unreadable file.
     */
    private fun table(context: Context): MutableList<Entry> {
        entries?.let { return it }
        val loaded = try {
            val file = AtomicFile(File(context.filesDir, TABLE_FILE))
            if (!file.baseFile.exists()) {
                mutableListOf()
            } else {
                val text = String(file.readFully(), Charsets.UTF_8)
                val array = JSONArray(text)
                val list = mutableListOf<Entry>()
                for (i in 0 until array.length()) {
                    val o = array.optJSONObject(i) ?: continue
                    val id = o.optString("id")
                    val uri = o.optString("uri")
                    // Rows whose id is not 32 lowercase hex digits, or that have no uri, are
                    // dropped rather than failing the load.
                    if (!ID_PATTERN.matches(id) || uri.isEmpty()) continue
                    list.add(Entry(
                        id = id,
                        uri = Uri.parse(uri),
                        name = o.optString("name"),
                        size = o.optLong("size", -1),
                        type = o.optString("type"),
                        at = o.optLong("at")
                    ))
                }
                list
            }
        } catch (t: Throwable) {
            Log.e(TAG, "video table unreadable, starting a new one", t)
            mutableListOf()
        }
        entries = loaded
        return loaded
    }

    /**
     * Writes the whole list each time, through `AtomicFile`, so a failed write is rolled back by
     * `failWrite` and the previous file stays; failures are only logged, and the in-memory change
     * remains.
     */
    private fun save(context: Context, list: List<Entry>) {
        val array = JSONArray()
        for (e in list) array.put(e.json().put("uri", e.uri.toString()).put("at", e.at))
        val file = AtomicFile(File(context.filesDir, TABLE_FILE))
        val stream = try {
            file.startWrite()
        } catch (t: Throwable) {
            Log.e(TAG, "could not write the video table", t)
            return
        }
        try {
            stream.write(array.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
        } catch (t: Throwable) {
            file.failWrite(stream)
            Log.e(TAG, "could not write the video table", t)
        }
    }

    /** Remember what the picker gave us, for as long as it lets us have it back. */
    fun register(context: Context, uri: Uri): Entry {
        // Providers that offer no persistable grant throw `SecurityException`; the entry is still
        // registered and stays readable only as long as the temporary grant lasts.
        try {
            context.contentResolver.takePersistableUriPermission(uri, FLAG_GRANT_READ_URI_PERMISSION)
        } catch (s: SecurityException) {
            Log.i(TAG, "no lasting permission for $uri; readable until the app closes", s)
        }
        // The provider query runs before taking the lock, so a slow provider does not block other
        // table users.
        val described = describe(context, uri)
        val entry = Entry(
            id = newId(),
            uri = uri,
            name = described.first ?: uri.lastPathSegment ?: "",
            size = described.second ?: -1,
            type = typeOf(context, uri, described.first),
            at = System.currentTimeMillis()
        )
        // Dropped entries come from index 0, the oldest, since new ones are appended; with a 496
        // limit (512 less 16), adding a 497th removes the first. Their grants are released after
        // the lock is left.
        val dropped = mutableListOf<Entry>()
        synchronized(this) {
            val list = table(context)
            list.add(entry)
            while (list.size > MAX_FILES) dropped.add(list.removeAt(0))
            save(context, list)
        }
        dropped.forEach { release(context, it.uri) }
        return entry
    }

    /**
     * `ok` is true only when the id is known, this process still holds read access, and the
     * provider still answers with a name or a size; the live size replaces the stored one when
     * present.
     */
    fun info(context: Context, id: String?): JSONObject {
        val answer = JSONObject().put("id", id ?: "").put("ok", false)
        val entry = find(context, id) ?: return answer
        if (!readable(context, entry.uri)) return answer
        val described = describe(context, entry.uri)
        if (described.first == null && described.second == null) return answer
        return entry.json().put("size", described.second ?: entry.size).put("ok", true)
    }

    fun forget(context: Context, id: String?) {
        val removed: Entry
        synchronized(this) {
            val list = table(context)
            // An unknown id returns here without saving or releasing anything.
            val found = list.firstOrNull { it.id == id } ?: return
            removed = found
            list.remove(found)
            save(context, list)
        }
        release(context, removed.uri)
    }

    fun uriOf(context: Context, id: String?): Uri? = find(context, id)?.uri

    private fun find(context: Context, id: String?): Entry? {
        // Ids not matching the pattern are refused before the table is touched, so a null or
        // malformed id always gives null.
        if (id == null || !ID_PATTERN.matches(id)) return null
        return synchronized(this) { table(context).firstOrNull { it.id == id } }
    }

    private fun release(context: Context, uri: Uri) {
        // The grant is kept while any other entry has the same uri, so registering one file twice
        // and forgetting one copy leaves the other readable.
        if (synchronized(this) { table(context).any { it.uri == uri } }) return
        try {
            context.contentResolver.releasePersistableUriPermission(uri, FLAG_GRANT_READ_URI_PERMISSION)
        } catch (t: Throwable) {
            // A failed release is ignored.
        }
    }

    /**
     * True only while this process still holds read permission for the uri, whether lasting or
     * temporary.
     */
    private fun readable(context: Context, uri: Uri): Boolean =
        context.checkUriPermission(uri, Process.myPid(), Process.myUid(), FLAG_GRANT_READ_URI_PERMISSION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Returns (display name, size); a missing column or null value gives null for that half, and a
     * failed query, null cursor or empty cursor gives null for both.
     */
    private fun describe(context: Context, uri: Uri): Pair<String?, Long?> = try {
        context.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null
        )?.use { c ->
            if (!c.moveToFirst()) {
                null to null
            } else {
                val n = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val name = if (n >= 0 && !c.isNull(n)) c.getString(n) else null
                val s = c.getColumnIndex(OpenableColumns.SIZE)
                val size = if (s >= 0 && !c.isNull(s)) c.getLong(s) else null
                name to size
            }
        } ?: (null to null)
    } catch (t: Throwable) {
        null to null
    }

    private fun typeOf(context: Context, uri: Uri, name: String?): String {
        // The provider's type wins unless it is missing or only the generic binary type.
        val asked = try {
            context.contentResolver.getType(uri)
        } catch (t: Throwable) {
            null
        }
        if (!asked.isNullOrBlank() && asked != "application/octet-stream") return asked
        // Example: the provider reports `application/octet-stream` for "film.MKV"; the name gives
        // "video/x-matroska". With no match, the provider's answer or the generic type is kept.
        return typeByName(name ?: uri.lastPathSegment ?: "") ?: asked ?: "application/octet-stream"
    }

    /** Types for a few extensions; the rest come from Android's MimeTypeMap. */
    private fun typeByName(name: String): String? {
        // A name with no dot gives an empty extension and so no type.
        val ext = name.substringAfterLast('.', "").lowercase()
        if (ext.isEmpty()) return null
        return when (ext) {
            "ass" -> "text/x-ssa"
            "m4v" -> "video/mp4"
            "mkv" -> "video/x-matroska"
            "srt" -> "application/x-subrip"
            "ssa" -> "text/x-ssa"
            "vtt" -> "text/vtt"
            else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        }
    }

    private fun newId(): String {
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        // 16 random bytes become 32 two-digit hex strings, matching ID_PATTERN.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Answers 404 when the id is unknown or the file cannot be opened. The type falls back from
     * stored to name-based to generic, and the size from the descriptor's `statSize` to the stored
     * size.
     */
    fun serve(context: Context, id: String, headers: Map<String, String>?): WebResourceResponse {
        val entry = find(context, id) ?: return notFound()
        val descriptor = try {
            context.contentResolver.openFileDescriptor(entry.uri, "r")
        } catch (t: Throwable) {
            null
        } ?: return notFound()
        val type = entry.type.takeIf { it.isNotBlank() } ?: typeByName(entry.name) ?: "application/octet-stream"
        val size = descriptor.statSize.takeIf { it >= 0 } ?: entry.size
        val base = mapOf(
            "Access-Control-Allow-Origin" to "*",
            "Cache-Control" to "no-store"
        )
        val stream = ParcelFileDescriptor.AutoCloseInputStream(descriptor)

        // Using `Long.MAX_VALUE - 1` as the end keeps `end - at + 1` in `Body` from overflowing,
        // so the stream is read until it ends.
        if (size < 0) {
            // Unknown length: the whole stream, without range support.
            return WebResourceResponse(type, null, 200, "OK", base,
                Body(stream, 0, Long.MAX_VALUE - 1))
        }

        // The Range header name is matched ignoring case.
        val range = headers?.entries?.firstOrNull { it.key.equals("Range", true) }?.value
        val asked = parseRange(range, size)
        // No header, or one that parses to no range, gives the whole file with 200.
        if (asked == null) {
            val whole = base + mapOf("Accept-Ranges" to "bytes", "Content-Length" to size.toString())
            return WebResourceResponse(type, null, 200, "OK", whole, Body(stream, 0, size - 1))
        }
        if (asked is Unsatisfiable) {
            // A 416 carries no body, so the opened stream is closed here.
            stream.close()
            val refused = base + mapOf(
                "Accept-Ranges" to "bytes", "Content-Range" to "bytes */$size")
            return WebResourceResponse(type, null, 416, "Range Not Satisfiable", refused, null)
        }
        asked as Slice
        val part = base + mapOf(
            "Accept-Ranges" to "bytes",
            "Content-Range" to "bytes ${asked.start}-${asked.end}/$size",
            "Content-Length" to (asked.end - asked.start + 1).toString()
        )
        // Example: size 1000 and `bytes=100-199` give 206, `Content-Range: bytes 100-199/1000` and
        // `Content-Length: 100`.
        return WebResourceResponse(type, null, 206, "Partial Content", part,
            Body(stream, asked.start, asked.end))
    }

    private sealed class Asked
    private class Slice(val start: Long, val end: Long) : Asked()
    private object Unsatisfiable : Asked()

    /** Parses a single byte range; a list of several ranges is treated as no range. */
    private fun parseRange(header: String?, size: Long): Asked? {
        if (header == null) return null
        val h = header.trim()
        if (!h.startsWith("bytes=", ignoreCase = true)) return null
        val spec = h.substring(6).trim()
        /**
         * Several ranges fall back to the whole file rather than a multipart answer.
         */
        if (spec.contains(',')) return null
        val dash = spec.indexOf('-')
        if (dash < 0) return null
        val from = spec.substring(0, dash).trim()
        val to = spec.substring(dash + 1).trim()
        if (from.isEmpty()) {
            // "-N": the last N bytes.
            val suffix = to.toLongOrNull() ?: return null
            if (suffix <= 0 || size == 0L) return Unsatisfiable
            // Example: size 1000, "-300" gives 700-999; "-5000" is clamped to 0-999; "-0" is
            // unsatisfiable.
            return Slice(maxOf(0, size - suffix), size - 1)
        }
        val start = from.toLongOrNull() ?: return null
        /**
         * An open end means to the last byte: "500-" on size 1000 gives 500-999.
         */
        val end = if (to.isEmpty()) size - 1 else (to.toLongOrNull() ?: return null)
        if (start >= size) return Unsatisfiable
        /**
         * A reversed range such as "200-100" is ignored, so the whole file is sent.
         */
        if (end < start) return null
        /**
         * The end is clamped to the file: "900-5000" on size 1000 gives 900-999.
         */
        return Slice(start, minOf(end, size - 1))
    }

    /**
     * Declares JSON but sends no body; only the status matters to the caller.
     */
    private fun notFound(): WebResourceResponse = WebResourceResponse(
        "application/json", "utf-8", 404, "Not Found",
        mapOf("Access-Control-Allow-Origin" to "*"), null
    )

    /**
     * Exposes only bytes `start..end` of the file; nothing is positioned until the first read or
     * skip.
     */
    private class Body(
        private val input: ParcelFileDescriptor.AutoCloseInputStream,
        private val start: Long,
        private val end: Long
    ) : InputStream() {

        // `at` is the absolute byte offset in the file; `placed` records whether the first
        // positioning has happened.
        private var at = 0L
        private var placed = false

        // Tries the file channel first; when that throws, it can only skip forward, so moving
        // backward then fails with `IOException`, and a file shorter than `pos` gives
        // `EOFException`.
        private fun seek(pos: Long) {
            if (pos == at) return
            var done = false
            try {
                input.channel.position(pos)
                done = true
            } catch (t: Throwable) {
                // Not seekable; skip forward instead.
            }
            if (!done) {
                if (pos < at) throw IOException("cannot go back in this file")
                var left = pos - at
                while (left > 0) {
                    val skipped = input.skip(left)
                    if (skipped <= 0) throw EOFException("the file ends before byte $pos")
                    left -= skipped
                }
            }
            at = pos
        }

        override fun skip(n: Long): Long {
            if (n <= 0) return 0
            placed = true
            val before = at
            // The target is capped at `end + 1`, so skipping never moves past the range.
            seek(minOf(at + n, end + 1))
            return at - before
        }

        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) == 1) one[0].toInt() and 0xff else -1
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (!placed) {
                placed = true
                seek(start)
            }
            if (len == 0) return 0
            if (at > end) return -1
            // Example: `at` 190, `end` 199, `len` 4096 asks the file for only 10 bytes.
            val want = minOf(len.toLong(), end - at + 1).toInt()
            val n = input.read(b, off, want)
            if (n > 0) at += n.toLong()
            return n
        }

        override fun available(): Int = 0

        override fun close() {
            // Closing the wrapper closes the descriptor too, since the input is an
            // `AutoCloseInputStream`.
            input.close()
        }
    }
}
