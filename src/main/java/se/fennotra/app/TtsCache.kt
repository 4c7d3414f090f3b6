package se.fennotra.app

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

/**
 * Cached speech answers. One entry is one file, Content-Type line first
 * and bytes after, so a hit is one file read and eviction is dropping files.
 */
object TtsCache {
    /**
     * 64 MiB. Trimming then cuts down to 48 MiB.
     */
    private const val MAX_BYTES = 64L * 1024 * 1024

    private fun dir(context: Context) = File(context.cacheDir, "tts").apply { mkdirs() }

    private fun keptDir(context: Context) = File(context.filesDir, "tts-kept").apply { mkdirs() }

    private fun fileFor(
        context: Context,
        key: String,
    ): File {
        // Any key maps to a 64-char hex name that is safe as a file name. keep() must hash the
        // same way.
        val name = MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
        // A kept copy wins over the plain cache.
        val kept = File(keptDir(context), name)
        return if (kept.isFile) kept else File(dir(context), name)
    }

    fun has(
        context: Context,
        key: String,
    ) = fileFor(context, key).isFile

    /**
     * Moves an already-cached answer into the kept area, where trimming
     * does not reach it. True if the answer is kept afterwards.
     */
    fun keep(
        context: Context,
        key: String,
    ): Boolean {
        val name = MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
        val kept = File(keptDir(context), name)
        if (kept.isFile) return true
        val cached = File(dir(context), name)
        if (!cached.isFile) return false
        // renameTo can fail between cacheDir and filesDir, so copy-then-delete is the fallback.
        return cached.renameTo(kept) || runCatching {
            cached.copyTo(kept, overwrite = true)
            cached.delete()
        }.isSuccess
    }

    /** Content type and bytes, or null on any miss. */
    fun read(
        context: Context,
        key: String,
    ): Pair<String, ByteArray>? {
        val file = fileFor(context, key)
        if (!file.isFile) return null
        val data = runCatching { file.readBytes() }.getOrNull() ?: return null
        // write() strips newlines from the type, so the first newline is the separator.
        val split = data.indexOf('\n'.code.toByte())
        if (split < 0) return null
        file.setLastModified(System.currentTimeMillis()) // touch so eviction keeps recent speech
        return String(data, 0, split, Charsets.UTF_8) to data.copyOfRange(split + 1, data.size)
    }

    fun write(
        context: Context,
        key: String,
        contentType: String,
        bytes: ByteArray,
    ) {
        // Failures are swallowed, so a failed write just means a later miss.
        runCatching {
            val file = fileFor(context, key)
            // Writing to .tmp and renaming keeps readers from ever seeing a half-written entry.
            val tmp = File(file.parentFile, file.name + ".tmp")
            FileOutputStream(tmp).use { out ->
                out.write(contentType.replace("\n", " ").toByteArray()) // keeps the header on one line
                out.write('\n'.code)
                out.write(bytes)
            }
            tmp.renameTo(file)
            // Only the plain cache directory is trimmed, so kept files never count toward the
            // limit.
            trim(context)
        }
    }

    fun clear(context: Context) {
        dir(context).listFiles()?.forEach { it.delete() }
        keptDir(context).listFiles()?.forEach { it.delete() }
    }

    /** Drops the least recently used files until three quarters of the limit remain. */
    private fun trim(context: Context) {
        val files = dir(context).listFiles()?.filter { it.isFile } ?: return
        var total = files.sumOf { it.length() }
        if (total <= MAX_BYTES) return
        for (file in files.sortedBy { it.lastModified() }) {
            total -= file.length()
            file.delete()
            if (total <= MAX_BYTES * 3 / 4) break
        }
    }
}
