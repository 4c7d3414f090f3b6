package se.fennotra.app

import android.content.Context
import android.util.Log
import kotlin.concurrent.thread

private const val TAG = "fennotra"

/**
 * Byte cache for the files typing sits on.
 *
 * Read each file once, keep it, and serve every later asker from memory.
 * Bounded, evicting the least recently used files first.
 */
object AssetCache {
    private const val LIMIT = 32 * 1024 * 1024

    private const val PREFIX = "web/data/"
    private val CACHEABLE = setOf(
        "lemma.txt", "words.txt", "respell.txt", "stress-picks.txt", "also.txt",
        "nouns.txt", "genders.txt", "index.txt", "freq.txt", "meta.json", "roman.txt"
    )

    private val lock = Any()
    /** Access-ordered, oldest first — the eviction order. */
    private val cache = LinkedHashMap<String, ByteArray>(8, 0.75f, true)
    private var held = 0

    /** The whole file, or null when it is not cacheable, does not exist or will not fit. */
    fun get(context: Context, path: String): ByteArray? {
        if (!path.startsWith(PREFIX) || path.substringAfterLast('/') !in CACHEABLE) return null

        // The lock is not held while reading, so two callers can load the same file; put handles
        // the repeat.
        synchronized(lock) { cache[path] }?.let { return it }

        val bytes = runCatching {
            context.assets.open(path).use {
                // available() is only an estimate; put checks the real size again.
                if (it.available() > LIMIT) null else it.readBytes()
            }
        }.getOrNull() ?: return null

        put(path, bytes)
        return bytes
    }

    private fun put(path: String, bytes: ByteArray) {
        if (bytes.size > LIMIT) return
        synchronized(lock) {
            // Drop any earlier copy first so held keeps matching what the map holds.
            cache.remove(path)?.let { held -= it.size }
            while (held + bytes.size > LIMIT && cache.isNotEmpty()) {
                val oldest = cache.entries.first()
                held -= oldest.value.size
                cache.remove(oldest.key)
            }
            cache[path] = bytes
            held += bytes.size
        }
    }

    /**
     * Read the active language's cacheable files once, off the main thread.
     */
    fun prewarm(context: Context) {
        // Resolved on the caller's thread before the worker starts.
        val id = Languages.active(context).id
        thread(name = "fennotra-asset-warm", isDaemon = true) {
            val dir = "$PREFIX$id"
            val names = runCatching { context.assets.list(dir)?.toList() }.getOrNull()
                ?: return@thread
            // Going through get applies the same filter and skips files already held.
            names.forEach { if (it in CACHEABLE) get(context, "$dir/$it") }
            Log.i(TAG, "asset cache warmed for $id")
        }
    }
}
