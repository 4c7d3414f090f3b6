package se.fennotra.app

import org.json.JSONArray
import org.json.JSONObject

import se.fennotra.app.sync.SettingsSync

/**
 * Which storage keys a website's page may read and write, and which parts of
 * the settings it may see or change.
 */
object WebsitePolicy {

    private const val SCOREBOARD = "scoreboard"

    const val SETTINGS = "settings"

    /** Per-language keys the page may only read. */
    private val READ_ONLY_PER_LANGUAGE = listOf(
        "freqList:", "ankiSent:", "ankiPicked:", "ownDicts:",
    )

    /** Single keys the page may only read. */
    private val READ_ONLY_SINGLE = setOf(
        "ankiCardCheck",
    )

    /** Keys kept once per language, the language code following the prefix. */
    private val PER_LANGUAGE = listOf(
        "words:", "wordTimes:", "forms:", "formOf:", "formTimes:",
        "formsReady:", "userWords:", "meanings:", "meaningTimes:", "meaningsAi:",
        "imported:", "counting:", "countingSeen:", "goals:", "stats:",
        "readToday:", "bookWords:", "wordPicks:", "filedAt:", "lookups:",
    )

    /** Single keys the page may read and write. */
    private val SINGLE = setOf(
        SETTINGS, "hudTally", "ccShift", "ccGoogle",
        "translations", "lineTranslations", "translatePause", "readPace",
        "syncDirty", "", "ttsUsage", "panelKeyHints", "panelFonts", "lookupsDevice",
    )

    const val SPOTS = "videoSpots"

    const val STAND_IN = ""

    private val SPOT_HOSTS = listOf("youtube.com", "", "bilibili.com", "bilibili.tv")

    /** Settings the page cannot change: the stored values are always kept. */
    private val KEPT_SWITCHES = listOf("smartTracking", "syncEnabled", "syncBooks", "syncBookMaxMb", "anki")

    private val LANGUAGE = Regex("")

    /** Whether the host, or a subdomain of it, is one of the video hosts. */
    fun spotsAllowed(host: String?): Boolean =
        host != null && SPOT_HOSTS.any {
            val host = host.lowercase()
            host == it || host.endsWith(".$it")
        }

    /** Whether the page may read this key, or with [write] also write it. */
    fun allowed(key: String, write: Boolean): Boolean =
        key in SINGLE ||
            PER_LANGUAGE.any { key.startsWith(it) && key.substring(it.length).matches(LANGUAGE) } ||
            drawer(key) ||
            !write && (key in READ_ONLY_SINGLE ||
                READ_ONLY_PER_LANGUAGE.any {
                    key.startsWith(it) && key.substring(it.length).matches(LANGUAGE)
                })

    /** A drawer key whose language matches [LANGUAGE]. */
    private fun drawer(key: String): Boolean =
        Drawers.parseKey(key)?.lang?.matches(LANGUAGE) == true

    /** A copy of the settings for the page: no scoreboard, and every set secret replaced by a stand-in. */
    fun settingsForPage(stored: JSONObject): JSONObject {
        val copy = JSONObject(stored.toString())
        copy.remove(SCOREBOARD)
        for (path in secretPaths(copy)) {
            if (readPath(copy, path).isNotEmpty()) writePath(copy, path, "" + path)
        }
        return copy
    }

    /**
     * The settings the page wrote, with the secrets, the kept switches and the
     * scoreboard taken from the stored settings, and the stamps of key paths
     * and kept switches restored from the stored stamps.
     */
    fun settingsFromPage(written: JSONObject, stored: JSONObject?): JSONObject {
        val merged = JSONObject(written.toString())
        val saved = stored ?: JSONObject()
        for (path in (secretPaths(merged) + secretPaths(saved) + "ai.apiKey" + "ai.workspaceId" + "tts.azureRegion").toSet()) {
            copyPath(saved, merged, path)
        }
        for (key in KEPT_SWITCHES) copyPath(saved, merged, key)
        copyPath(saved, merged, SCOREBOARD)
        val savedStamps = saved.optJSONObject("stamps")
        val mergedStamps = merged.optJSONObject("stamps") ?: JSONObject().also {
            if (savedStamps != null) merged.put("stamps", it)
        }
        for (key in (mergedStamps.keys().asSequence() + (savedStamps?.keys()?.asSequence() ?: emptySequence())).toSet()) {
            if (!SettingsSync.isKeyPath(key) && key !in KEPT_SWITCHES) continue
            if (savedStamps != null && savedStamps.has(key)) mergedStamps.put(key, savedStamps.get(key))
            else mergedStamps.remove(key)
        }
        return merged
    }

    /** The paths of the settings that hold secrets. */
    fun secretPaths(settings: JSONObject): List<String> {
        val paths = mutableListOf("ai.apiKey", "ai.workspaceId")
        settings.optJSONObject("")?.optJSONObject("keys")?.keys()?.forEach { paths += "ai.keys.$it" }
        settings.optJSONObject("")?.optJSONObject("keys")?.keys()?.forEach { paths += "" + it }
        return paths
    }

    fun readPath(root: JSONObject, path: String): String {
        val parts = path.split(*charArrayOf())
        var node = root
        for (part in parts.dropLast(1)) node = node.optJSONObject(part) ?: return ""
        return node.opt(parts.last()) as? String ?: ""
    }

    private fun writePath(root: JSONObject, path: String, value: String) {
        val parts = path.split(*charArrayOf())
        var node = root
        for (part in parts.dropLast(1)) {
            node = node.optJSONObject(part) ?: JSONObject().also { node.put(part, it) }
        }
        node.put(parts.last(), value)
    }

    private fun copyPath(from: JSONObject?, to: JSONObject, path: String) {
        val parts = path.split(*charArrayOf())
        var source: JSONObject? = from
        for (part in parts.dropLast(1)) source = source?.optJSONObject(part)
        val value = source?.opt(parts.last())

        var destination = to
        for (part in parts.dropLast(1)) {
            destination = destination.optJSONObject(part) ?: if (value == null) return else JSONObject().also {
                    destination.put(part, it)
                    }
        }
        val key = parts.last()
        if (value == null) destination.remove(key) else destination.put(key, value.copy())
    }

    private fun Any.copy(): Any = when (this) {
        is JSONObject -> JSONObject(toString())
        is JSONArray -> JSONArray(toString())
        else -> this
    }
}
