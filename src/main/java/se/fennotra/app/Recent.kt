package se.fennotra.app

import android.content.Context
import java.util.concurrent.Executors

/**
 * Where the user has been, per document language.
 *
 * Each language keeps, per surface, the last few pages, newest first — not
 * just the last one.
 *
 * Kept apart per language, and apart per surface. A surface is one place
 * pages are read, and each surface's pages are counted on their own.
 */
object Recent {

    data class Page(val surface: String, val url: String, val title: String, val at: Long)

    // One store key for the whole history.
    private const val KEY     = "recentPages"
    /**
     * At most this many rows per surface in each language, the new one included.
     */
    private const val KEEP    = 5
    private const val RECORD_EVERY_MS = 60_000L
    private val writer = Executors.newSingleThreadExecutor()

    /**
     * Records a page the reader has come to. A visit that repeats the
     * surface's latest entry (same address and title) within a minute is
     * not recorded again. Reading and writing both happen on [writer].
     */
    fun record(
        context: Context, lang: String, surface: String, url: String, title: String,
    ) {
        // The application context, since the queued task can outlive the caller.
        val app = context.applicationContext
        // Taken at call time, so a queued visit keeps the moment it happened.
        val at = System.currentTimeMillis()

        // One thread, so each duplicate check and its write finish before the next record starts.
        writer.execute {
            // Newest first, so the first row of this surface is its latest.
            of(app, lang).firstOrNull { it.surface == surface }?.let { last ->
                if (last.url == url && last.title == title
                    && at - last.at < RECORD_EVERY_MS
                ) return@execute
            }

            NativeStore.of(app).update(KEY) { current ->
                val all = org.json.JSONObject(current.toString())
                val old = all.optJSONArray(lang) ?: org.json.JSONArray()
                // Newest first: the page that was just visited leads.
                val next = org.json.JSONArray().put(
                    org.json.JSONObject()
                        .put("surface", surface).put("url", url)
                        .put("title", title).put("at", at)
                )
                // The new page counts as the first of this surface's KEEP.
                var kept = 1
                for (i in 0 until old.length()) {
                    // Rows that are not objects are left out of what gets written back.
                    val page = old.optJSONObject(i) ?: continue
                    // For this surface, older rows of the same address are
                    // dropped and at most KEEP rows stay; other surfaces'
                    // rows are kept as they are.
                    if (page.optString("surface") == surface) {
                        // An older row of the same address is dropped, so the page moves to the
                        // front. With 5 rows stored and a new address, the new row and the 4
                        // newest old ones stay, and the oldest goes.
                        if (page.optString("url") == url || kept >= KEEP) continue
                        kept++
                    }
                    next.put(page)
                }
                all.put(lang, next)
            }
        }
    }

    /**
     * Newest first. Rows with no address or no title are skipped; a missing surface reads as ""
     * and a missing time as 0.
     */
    fun of(context: Context, lang: String): List<Page> {
        val all = NativeStore.of(context).get(listOf(KEY))
            .optJSONObject(KEY) ?: return emptyList()
        val array = all.optJSONArray(lang) ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val page = array.optJSONObject(index) ?: return@mapNotNull null
            if (page.optString("url").isEmpty() || page.optString("title").isEmpty()) {
                return@mapNotNull null
            }
            Page(
                surface = page.optString("surface"),
                url = page.optString("url"),
                title = page.optString("title"),
                at = page.optLong("at"),
            )
        }
    }

    /**
     * The most recent page of each surface, newest first. The full list
     * behind them is [of].
     */
    fun latest(context: Context, lang: String): List<Page> {
        val seen = HashSet<String>()
        // add is false for a surface already seen, so only each surface's first, newest row
        // passes, in the same order.
        return of(context, lang).filter { seen.add(it.surface) }
    }

    /** The pages as a JSON array of surface, address, title and time. */
    fun json(pages: List<Page>): String = org.json.JSONArray().apply {
        for (page in pages) {
            put(
                org.json.JSONObject()
                    .put("surface", page.surface)
                    .put("url", page.url).put("title", page.title)
                    .put("at", page.at),
            )
        }
    }.toString()

}
