package se.fennotra.app.sync

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import se.fennotra.app.NativeStore

/**
 * Book files on disk, named by content hash: `<filesDir>/books/<32 hex>`, the hex of the first
 * 16 bytes of the file's SHA-256. Byte-identical files get the same name; a received file is
 * only promoted to its name once its hash matches.
 */
object BookFiles {
    /**
     * Lowercase only, exactly 32 chars. Every path built from an id passes this first, so names
     * like "../x" never reach the filesystem.
     */
    private val ID = Regex("^[0-9a-f]{32}$")

    /** Free space kept in reserve beyond any requested amount. */
    private const val SLACK = 64L * 1024 * 1024

    /** Partial (still-arriving) transfers that haven't been touched for this long are garbage. */
    private const val STALE_PART_MS = 24L * 60 * 60 * 1000

    /** Hash-named files with no library entry are kept this long before they count as orphans. */
    private const val PRUNE_GRACE_MS = 24L * 60 * 60 * 1000

    fun isId(id: String?) = id != null && ID.matches(id)

    fun dir(context: Context): File = File(context.filesDir, "books").apply { if (!exists()) mkdirs() }

    private fun file(context: Context, id: String?): File? =
        if (id != null && ID.matches(id)) File(dir(context), id) else null

    // ── Inventory ────────────────────────────────────────────────────────────

    fun has(context: Context, id: String?): Boolean = file(context, id)?.isFile == true

    /**
     * Returns -1 for an invalid or absent id, which keeps it apart from a real 0-byte file.
     */
    fun sizeOf(context: Context, id: String?): Long = file(context, id)?.takeIf { it.isFile }?.length() ?: -1L

    /** Bytes held so far of a partial receive, 0 if there is none. */
    fun partLength(context: Context, id: String?): Long =
        file(context, id)?.let { File(it.parentFile, "$id.part") }?.takeIf { it.isFile }?.length() ?: 0L

    /** Every hash present on disk. */
    fun ids(context: Context): JSONArray {
        val out = JSONArray()
        dir(context).listFiles()?.forEach { if (it.isFile && ID.matches(it.name)) out.put(it.name) }
        return out
    }

    /**
     * One-pass view of the folder: [have] = finished books by size,
     * [partial] = transfers in progress by bytes held so far.
     */
    fun inventory(context: Context): JSONObject {
        val have = JSONObject()
        val partial = JSONObject()
        dir(context).listFiles()?.forEach { f ->
            if (f.isFile) {
                // Names that are neither a hash nor a hash ".part" are skipped.
                if (ID.matches(f.name)) have.put(f.name, f.length())
                else if (f.name.endsWith(".part") && ID.matches(f.name.removeSuffix(".part")))
                    partial.put(f.name.removeSuffix(".part"), f.length())
            }
        }
        return JSONObject().put("have", have).put("partial", partial)
    }

    // ── Sending ──────────────────────────────────────────────────────────────

    /**
     * Open a streaming reader at [from] bytes in. Null if the book isn't here or [from] is out of
     * range. The stream skips the prefix without reading it into memory.
     */
    fun open(context: Context, id: String?, from: Long): InputStream? {
        val f = file(context, id)?.takeIf { it.isFile } ?: return null
        // from == length is allowed and gives a stream at end of file that reads nothing.
        if (from < 0 || from > f.length()) return null
        val stream = f.inputStream()
        // If seeking fails, the stream is closed here so it does not leak.
        return if (runCatching { stream.channel.position(from) }.isSuccess) stream
        else { stream.close(); null }
    }

    // ── Receiving ────────────────────────────────────────────────────────────

    /** Start (or restart) a receive, wiping any partial. */
    fun beginPart(context: Context, id: String?): Boolean = synchronized(lock) {
        // An invalid id returns false. A failed delete is ignored and still returns true.
        val part = file(context, id)?.let { File(it.parentFile, "$id.part") } ?: return false
        runCatching { if (part.exists()) part.delete() }
        true
    }

    /** Next chunk, strictly contiguous (offset must equal the bytes held, else -1).
     *  Returns the new length. */
    fun appendPart(context: Context, id: String?, from: Long, input: InputStream, length: Long): Long = synchronized(lock) {
        val part = file(context, id)?.let { File(it.parentFile, "$id.part") } ?: return -1L
        val have = if (part.isFile) part.length() else 0L
        // Only contiguous writes are accepted. Example: with 1000 bytes held, from=1200 returns -1
        // and nothing is written, so the sender must resume at 1000.
        if (from != have) return -1L
        FileOutputStream(part, true).use { out ->
            var left = length
            val buf = ByteArray(65536)
            while (left > 0) {
                // Each read is capped at 64 KiB and at the bytes still owed.
                val n = input.read(buf, 0, minOf(left, buf.size.toLong()).toInt())
                // A short input leaves the part shorter than requested. The returned length tells
                // the caller where to resume.
                if (n < 0) break // input ended early
                out.write(buf, 0, n)
                left -= n
            }
        }
        part.length()
    }

    /**
     * Verify the part against its hash and promote it to the real name. Returns the part's hash
     * (on mismatch the part is deleted: our copy never carries a name it didn't earn), null if
     * nothing could be finished.
     */
    fun finishPart(context: Context, id: String?): String? = synchronized(lock) {
        val part = file(context, id)?.let { File(it.parentFile, "$id.part") }?.takeIf { it.isFile } ?: return null
        val real = file(context, id) ?: return null
        // If hashing fails, the part is left in place and null is returned.
        val hex = runCatching { hashOf(part) }.getOrNull() ?: return null
        // On mismatch the returned hash differs from id, which lets callers tell a bad transfer
        // from a good one.
        if (hex != id) { runCatching { part.delete() }; return hex } // poisoned part: discard
        // Promote by rename; if rename fails fall back to copy+delete.
        runCatching {
            // The existing target is removed first, because File.renameTo does not reliably
            // replace one.
            if (real.exists()) real.delete()
            if (!part.renameTo(real)) { part.copyTo(real, overwrite = true); part.delete() }
        }
        return hex
    }

    private fun hashOf(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use {
            val buf = ByteArray(65536)
            while (true) { val n = it.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        // The first 16 digest bytes become 32 lowercase hex chars, matching ID. Example: bytes
        // 0x0a,0xff,… give "0aff…".
        return md.digest().take(16).joinToString("") { "%02x".format(it) }
    }

    /** Drop one local file + its part. */
    fun delete(context: Context, id: String?): Boolean = synchronized(lock) {
        val f = file(context, id) ?: return false
        runCatching { File(f.parentFile, "$id.part").delete() }
        // The part goes first. The result reflects only the finished file.
        runCatching { f.delete() }.getOrDefault(false)
    }

    /** Is there space for [bytes] more, keeping [SLACK] free? */
    fun room(context: Context, bytes: Long): Boolean = context.filesDir.usableSpace > bytes + SLACK

    /**
     * Serializes beginPart, appendPart, finishPart and delete so part-file steps do not
     * interleave.
     */
    private val lock = Any()

    /**
     * GC the folder against the books library (the "books" map in the native store):
     *   - files whose name is not a hash (or a hash `.part`).
     *   - `.part`s untouched for a day: an interrupted transfer nobody finished.
     *   - hash-named files whose book is tombstoned (`removedAt`), or orphaned
     *     outright (no library entry and older than [PRUNE_GRACE_MS]).
     * Returns how many files went.
     */
    fun prune(context: Context): Int {
        val books = NativeStore.of(context).get(listOf("books"))
            .optJSONObject("books") ?: return 0 // readback failed: don't delete blindly
        val now = System.currentTimeMillis()
        var freed = 0
        dir(context).listFiles()?.forEach { f ->
            if (!f.isFile) return@forEach
            val base = f.name.removeSuffix(".part")
            val isPart = f.name.endsWith(".part")
            // Non-hash names always go. Parts go 24h after their last write, whatever the library
            // says. Finished files go at any age if tombstoned, or once past the grace period if
            // unlisted.
            val stale = !ID.matches(base) || (
                if (isPart) now - f.lastModified() > STALE_PART_MS
                else books.optJSONObject(base)?.has("removedAt") == true
                    || (!books.has(base) && now - f.lastModified() > PRUNE_GRACE_MS)
            )
            // Only deletes that succeed are counted.
            if (stale && runCatching { f.delete() }.getOrDefault(false)) freed++
        }
        if (freed > 0) Log.i("fennotra", "book files pruned: $freed")
        return freed
    }

}
