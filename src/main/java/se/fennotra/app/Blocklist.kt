package se.fennotra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import se.fennotra.app.sync.SettingsSync

/**
 * Sites where the keyboard stays out — password managers, mail, internal tools.
 *
 * Entries without a dot are bare fragments: `intranet` blocks `intranet.corp.example`.
 * An entry with a dot must match a whole host or one of its subdomains.
 */
object Blocklist {
    // The list lives in the native store's settings.
    private const val KEY = "settings"

    private val DEFAULT = listOf("mail.google.com", "docs.google.com", "localhost")

    /** The saved list, or the defaults before anything has been written. */
    fun of(context: Context): List<String> {
        val stored = NativeStore.of(context).get(listOf(KEY)).optJSONObject(KEY)
        // Defaults apply only when no list was saved; a saved empty list stays empty.
        val list = stored?.optJSONArray("blocklist") ?: return DEFAULT
        return (0 until list.length()).map { list.optString(it) }
    }

    /**
     * Does this entry cover this host?
     */
    fun blocks(entry: String, host: String): Boolean {
        val pattern = entry.trim().lowercase()
        val target = host.lowercase()
        // A blank entry blocks nothing, instead of matching every host through the substring test.
        if (pattern.isEmpty()) return false
        return if ('.' in pattern) {
            // The leading dot keeps example.com from blocking badexample.com.
            target == pattern || target.endsWith(".$pattern")
        } else {
            // No dot means it cannot be a domain, so it names something on it:
            // anything carrying that word.
            pattern in target
        }
    }

    fun blocks(context: Context, host: String): Boolean =
        of(context).any { blocks(it, host) }

    fun set(context: Context, list: List<String>) {
        NativeStore.of(context).update(KEY) { current ->
            JSONObject(current.toString()).put("blocklist", JSONArray(list)).apply {
                SettingsSync.stamp(this, "blocklist")
            }
        }
    }
}
