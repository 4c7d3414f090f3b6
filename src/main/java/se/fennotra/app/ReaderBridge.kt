package se.fennotra.app

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * JavaScript bridge for the website reader: store access limited to what
 * WebsitePolicy permits, the licence state, and shelving of articles.
 */
class ReaderBridge(
    context: Context,
    hooks: PageHooks,
    private val onShelve: (String) -> Unit,
) : PageBridge(context, hooks) {

    // Host of the current page; decides whether video spots may be accessed.
    @Volatile var pageHost: String? = null

    override val mayRebuild: Boolean get() = false
    override val mayUpload: Boolean get() = false

    // Returns the requested (or all permitted) items as a JSON object; the
    // settings member is handed over in its page form.
    @JavascriptInterface
    @Throws(JSONException::class)
    fun getItems(keysJson: String?): String {
        // A null list means every stored key the policy lets the page read; text that is not a
        // JSON array of strings answers "{}".
        val requested = runCatching {
            keysJson?.let { JSONArray(it).let { a -> (0 until a.length()).map { i -> a.getString(i) } } }
        }.getOrElse { return "{}" }
        val keys = requested?.filter { allowed(it, "read") } ?: store.keys().filter { WebsitePolicy.allowed(it, false) }
        val members = store.getText(keys.filter { it != "settings" })
        if (!keys.contains("settings")) return members
        val page = store.get(listOf("settings")).optJSONObject("settings") ?: return members
        // The settings member is spliced in as text. For example, members {"a":1} becomes
        // {"settings":{…},"a":1}, because substring(1) drops the opening brace of members.
        val folded = "${JSONObject.quote("settings")}:${WebsitePolicy.settingsForPage(page)}"
        return if (members == "{}") "{$folded}" else "{$folded,${members.substring(1)}"
    }

    // Writes the sent items; any key that may not be written refuses the
    // whole call. Settings sent by the page are merged into the stored ones.
    @JavascriptInterface
    fun setItems(itemsJson: String?): Long = runCatching {
        val json = itemsJson ?: "{}"
        val sent = JSONObject(json)
        if (sent.keys().asSequence().any { !allowed(it, "write") }) return@runCatching -1L
        var changed = memberTexts(json, sent)
        if (sent.has("settings")) {
            // Settings that are not a JSON object refuse the whole call.
            val page = sent.optJSONObject("settings") ?: return@runCatching -1L
            val stored = store.get(listOf("settings")).optJSONObject("settings")
            sent.put("settings", WebsitePolicy.settingsFromPage(page, stored))
            // Settings is taken out of changed because the value now in sent is the merged one,
            // not the text the page sent.
            changed = changed?.minus("settings")
        }
        write(sent, changed)
    }.getOrDefault(-1L)

    // Removes the permitted keys; settings is never removed.
    @JavascriptInterface
    fun removeItems(keysJson: String?): Long = runCatching {
        val ids = JSONArray(keysJson ?: "[]").let { a -> (0 until a.length()).map { i -> a.getString(i) } }
        store.remove(ids.filter { it != "settings" && allowed(it, "remove") })
    }.getOrDefault(-1L)

    @JavascriptInterface
    fun licenceState(): String = WebsiteLicence.said

    // Hands a cleaned copy of the article to onShelve. Returns whether it was
    // accepted.
    @JavascriptInterface
    @Throws(JSONException::class)
    fun shelveArticle(articleJson: String?): Boolean {
        val now = System.currentTimeMillis()
        // lastShelved lives in the companion, so the gap is shared by every bridge. It is stamped
        // before any check, so a refused call also starts a new five-second wait.
        if (now - lastShelved < SHELVE_GAP_MS) return false
        lastShelved = now
        if (articleJson == null) return false
        val sent = runCatching { JSONObject(articleJson) }.getOrElse { return false }
        val html = sent.optString("html")
        // The limit is 8 * 1024 * 1024 characters. The html field is not cut to MAX_FIELD_CHARS.
        if (html.isBlank() || html.length > MAX_ARTICLE_CHARS) return false
        // Known fields only, each capped in length.
        val clean = JSONObject()
        // Missing fields are stored as empty strings, since optString returns "" for them.
        for (k in ARTICLE_FIELDS) clean.put(k, sent.optString(k).take(MAX_FIELD_CHARS))
        clean.put("html", html)
        onShelve(clean.toString())
        return true
    }

    // Video spots depend on the page's host; other keys on WebsitePolicy.
    private fun allowed(key: String, what: String): Boolean {
        // Both write and remove are checked as writes by WebsitePolicy.
        val ok = if (key == "videoSpots") WebsitePolicy.spotsAllowed(pageHost)
        else WebsitePolicy.allowed(key, what != "read")
        if (!ok) Log.i(TAG, "website $what of '$key' refused")
        return ok
    }

    private companion object {
        private const val TAG = "fennotra"
        private const val MAX_FIELD_CHARS = 2000
        private const val MAX_ARTICLE_CHARS = 8_388_608
        private const val SHELVE_GAP_MS = 5_000L
        @Volatile private var lastShelved = 0L
        private val ARTICLE_FIELDS = listOf("title", "site", "byline", "date", "url", "dir", "lang")
    }
}
