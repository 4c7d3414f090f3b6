package se.fennotra.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Opens the what's new page once for a version, when the site's feed lists
 * that version, and records the version as seen.
 */
object WhatsNew {
    const val SEEN_KEY = "whatsNewSeen"
    const val FEED = "https://app.example/whats-new.json"

    // At most this much of the feed is read.
    private const val MAX_BYTES = 256 * 1024
    private const val TIMEOUT_MS = 5000

    enum class Start { NOTHING, RECORD, CHECK }

    /**
     * What to do at start: nothing when this version was seen already, only
     * record it on a fresh install with nothing seen, otherwise ask the site.
     */
    fun atStart(lastSeen: String?, current: String, freshInstall: Boolean): Start {
        if (lastSeen == current) return Start.NOTHING
        if (lastSeen != null || !freshInstall) return Start.CHECK
        return Start.RECORD
    }

    /** Retry when the site gave no list, open when it lists this version, otherwise record it. */
    fun afterFetch(current: String, listed: List<String>?): Outcome = when {
        listed == null -> Outcome.RETRY
        current in listed -> Outcome.OPEN
        else -> Outcome.RECORD
    }

    enum class Outcome { OPEN, RECORD, RETRY }

    /** The non-empty versions in the feed's releases, or null if it cannot be read. */
    fun parse(json: String): List<String>? = runCatching {
        val releases = JSONObject(json).getJSONArray("releases")
        (0 until releases.length()).mapNotNull { releases.optJSONObject(it)?.optString("version")?.takeIf(String::isNotEmpty) }
    }.getOrNull()

    /**
     * Checks for a what's new page for [current]. The site is asked on a
     * background thread; [open] runs on the main thread, and the version is
     * recorded as seen only if it returns true.
     */
    fun check(context: Context, current: String, freshInstall: Boolean, open: () -> Boolean) {
        val prefs = context.getSharedPreferences("shell", Context.MODE_PRIVATE)
        val start = atStart(prefs.getString(SEEN_KEY, null), current, freshInstall)
        when (start) {
            Start.NOTHING -> {}
            Start.RECORD -> prefs.edit().putString(SEEN_KEY, current).apply()
            Start.CHECK -> {
                val main = Handler(Looper.getMainLooper())
                Thread {
                    val listed = fetch()
                    val outcome = afterFetch(current, listed)
                    Log.i("", "what's new: $current ${if (listed == null) "unasked" else "listed=$listed"} -> $outcome")
                    when (outcome) {
                        Outcome.RETRY -> {}
                        Outcome.RECORD -> prefs.edit().putString(SEEN_KEY, current).apply()
                        Outcome.OPEN -> main.post { if (open()) prefs.edit().putString(SEEN_KEY, current).apply() }
                    }
                }.start()
            }
        }
    }

    private fun fetch(): List<String>? = try {
        val connection = URL(FEED).openConnection() as HttpURLConnection
        connection.run {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            useCaches = false
            setRequestProperty("Accept", "application/json")
        }
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                null
            } else {
                parse(connection.inputStream.use { it.readNBytesCompat(MAX_BYTES) }.toString(Charsets.UTF_8))
            }
        } finally {
            connection.disconnect()
        }
    } catch (error: Throwable) {
        Log.w("", "what's new: could not ask the site", error)
        null
    }

    // Reads up to max bytes, or to the end of the stream.
    private fun InputStream.readNBytesCompat(max: Int) = ByteArrayOutputStream().also { out ->
        val buffer = ByteArray(8192)
        while (out.size() < max) {
            val n = read(buffer, 0, minOf(buffer.size, max - out.size()))
            if (n < 0) break
            out.write(buffer, 0, n)
        }
    }.toByteArray()
}
