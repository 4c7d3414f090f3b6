/*
 * Keeps a bookmark list per language in NativeStore under one key, as a JSON object mapping each
 * language to an array of {title,url,source} records. Reads go through of, which rebuilds Mark
 * values, and has is built on it. Writes rewrite that key through NativeStore.update: add appends
 * only new URLs, and remove rebuilds the array without one URL.
 */
package se.fennotra.app

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/** The simple flat bookmark list, one per language — records {title,url,source} under
 *  the NativeStore `bookmarks[lang]` key. */
object Bookmarks {
    data class Mark(val title: String, val url: String, val source: Source)
    enum class Source(val id: String) { WEB("web"), YOUTUBE("youtube"), SPOTIFY("spotify") }

    private const val KEY = "bookmarks"

    fun of(context: Context, lang: String): List<Mark> {
        val stored = NativeStore.of(context).get(listOf(KEY)).optJSONObject(KEY) ?: return emptyList()
        val list = stored.optJSONArray(lang) ?: return emptyList()
        val out = mutableListOf<Mark>()
        for (i in 0 until list.length()) {
            val o = list.optJSONObject(i) ?: continue
            val url = o.optString("url")
            if (url.isEmpty()) continue
            out.add(Mark(o.optString("title").ifEmpty { url }, url, sourceOf(o.optString("source"), url)))
        }
        return out
    }

    /** A bookmark's saved source, or else one judged from its URL's host. */
    fun sourceOf(saved: String?, url: String): Source =
        Source.entries.firstOrNull { it.id == saved } ?: fromHost(Uri.parse(url).host)

    private fun fromHost(host: String?): Source {
        return when {
            host == null -> Source.WEB
            // The suffix check needs the leading dot, so "m.youtube.com" matches but
            // "notyoutube.com" stays WEB.
            host == "youtu.be" || host == "youtube.com" || host.endsWith(".youtube.com") -> Source.YOUTUBE
            host == "spotify.com" || host.endsWith(".spotify.com") -> Source.SPOTIFY
            else -> Source.WEB
        }
    }
    /**
     * Re-reads and parses the whole language list on each call.
     */
    fun has(context: Context, lang: String, url: String) = of(context, lang).any { it.url == url }

    fun add(context: Context, lang: String, title: String, url: String, source: Source) {
        NativeStore.of(context).update(KEY) { all ->
            val list = all.optJSONArray(lang) ?: JSONArray()
            // Duplicates are judged by URL alone, so re-adding a URL keeps its first title and
            // source.
            val exists = (0 until list.length()).any { list.optJSONObject(it)?.optString("url") == url }
            if (!exists) list.put(JSONObject().put("title", title).put("url", url).put("source", source.id))
            all.put(lang, list)
        }
    }

    fun remove(context: Context, lang: String, url: String) {
        NativeStore.of(context).update(KEY) { all ->
            val list = all.optJSONArray(lang) ?: return@update all
            val kept = JSONArray()
            for (i in 0 until list.length()) {
                val o = list.optJSONObject(i) ?: continue
                if (o.optString("url") != url) kept.put(o)
            }
            all.put(lang, kept)
        }
    }
}
