package se.fennotra.app.sync

import android.content.Context
import org.json.JSONObject
import se.fennotra.app.NativeStore

/**
 * Settings keys and the backup passphrase over sync.
 *
 * Only the device-shareable key paths (see [isKeyPath]) and the passphrase
 * travel. Each carries a "when it was set" stamp, and both sides merge per key
 * by last-writer-wins.
 */
object SettingsSync {
    /** The passphrase's sync key in [NativeStore]. */
    const val PASSPHRASE_KEY = "backupPassphrase"

    /** The store's "value moved" contract, per logical key. */
    fun moved(key: String, old: Any?, nu: Any?): Boolean = when (key) {
        "settings" -> parcel(old as? JSONObject, null, false).toString() !=
            parcel(nu as? JSONObject, null, false).toString()
        // Null and "" are treated as the same passphrase.
        PASSPHRASE_KEY -> (old?.toString() ?: "") != (nu?.toString() ?: "")
        else -> false
    }

    /**
     * What one device publishes and takes from another: the device-shareable
     * keys' values, plus the backup passphrase when [withPassphrase] is set,
     * each with its stamp where one is known.
     */
    fun parcel(settings: JSONObject?, passphrase: JSONObject?, withPassphrase: Boolean = true): JSONObject {
        val values = JSONObject()
        val stamps = JSONObject()
        val st = settings?.optJSONObject("stamps")
        for ((path, value) in held(settings)) {
            put(values, path, value)
            if (st?.has(path) == true) stamps.put(path, st.opt(path))
        }
        if (withPassphrase) {
            // A missing passphrase is published as "".
            val pass = passphrase?.optString("value") ?: ""
            values.put(PASSPHRASE, pass)
            if (passphrase?.has("at") == true) stamps.put(PASSPHRASE, passphrase.opt("at"))
        }
        return JSONObject().put("values", values).put("stamps", stamps)
    }

    /**
     * @param given another device's parcel ("values" and "stamps").
     * A key takes the given value iff its stamp is strictly newer than the
     * local stamp for it; a tie keeps the local value.
     */
    fun apply(context: Context, given: JSONObject) {
        val pv = given.optJSONObject("values") ?: JSONObject()
        val ps = given.optJSONObject("stamps") ?: JSONObject()
        val pp = held(pv)
        val keys = LinkedHashSet<String>().apply {
            addAll(pp.keys)
            val it = ps.keys()
            // Only shareable paths from the stamps are merged, so a stray stamp cannot write other
            // settings.
            while (it.hasNext()) { val k = it.next(); if (isKeyPath(k)) add(k) }
        }
        val store = NativeStore.of(context)
        store.update("settings") { cur ->
            val s = JSONObject(cur.toString())
            val ls = held(s)
            val st = s.optJSONObject("stamps") ?: JSONObject().also { s.put("stamps", it) }
            // Pre-merge copy; without it a newly taken apiKey stamp would also raise the local
            // workspaceId stamp, the comparison would tie, and the given workspaceId would be
            // dropped.
            val lst = JSONObject(st.toString())   // snapshot: what local stamps WERE
            // Taken before merging: a provider is adopted only if the device had no usable key for
            // its current provider.
            val hadKey = aiKeyFor(s).isNotEmpty()
            val aiPeer = ArrayList<String>()      // ai provider keys that arrived
            val aiWith = ArrayList<String>()      // ... and arrived NON-empty
            val ttsPeer = ArrayList<String>()     // tts key providers that arrived non-empty
            for (key in keys) {
                // A key that arrives only as a stamp is written as "", so a stamped clear is
                // applied.
                val nv = pp[key] ?: ""
                val nt = stampOf(ps, pp, key)
                if (nt > stampOf(lst, ls, key)) {
                    put(s, key, nv); st.put(key, nt)
                    if (key == "ai.apiKey" || key.startsWith("ai.keys.")) {
                        val pid = if (key == "ai.apiKey") "anthropic" else key.removePrefix("ai.keys.")
                        aiPeer.add(pid); if (nv.isNotBlank()) aiWith.add(pid)
                    }
                    if (key.startsWith("tts.keys.") && nv.isNotBlank()) {
                        ttsPeer.add(key.removePrefix("tts.keys."))
                    }
                }
            }
            if (aiPeer.isNotEmpty()) {
                val ai = s.optJSONObject("ai") ?: JSONObject().also { s.put("ai", it) }
                if (!hadKey && aiWith.isNotEmpty()) {
                    // Adopting: select the provider whose key just arrived.
                    ai.put("provider", aiWith.sorted().first())
                    ai.put("enabled", aiKeyFor(s).isNotEmpty())
                } else if (aiPeer.contains(aiProvider(s))) {
                    ai.put("enabled", aiKeyFor(s).isNotEmpty())
                }
            }
            val tts = s.optJSONObject("tts")
            if (ttsPeer.isNotEmpty() && tts != null) {
                // A key landing on a tts without a provider selects it, but
                // never overrides one already chosen.
                if (tts.optString("provider").isEmpty()) tts.put("provider", ttsPeer.sorted().first())
            }
            s
        }
        // Parcels built without the passphrase leave the local one untouched.
        if (pv.has(PASSPHRASE) || ps.has(PASSPHRASE)) {
            val np = pv.optString(PASSPHRASE)
            val nt = rawStamp(ps, PASSPHRASE, np)
            store.update(PASSPHRASE_KEY) { cur ->
                val lst = if (cur.has("at")) JSONObject().put(PASSPHRASE, cur.opt("at")) else null
                // A missing value counts as "", so a blank local value loses to an unstamped
                // non-blank one (0 against 1).
                if (nt > rawStamp(lst, PASSPHRASE, cur.optString("value"))) {
                    // Takes the given stamp too, so every device settles the same way.
                    JSONObject().put("value", np).put("at", nt)
                } else cur
            }
        }
    }

    /** Stamp the named keys "now". */
    fun stamp(settings: JSONObject, vararg paths: String) {
        val st = settings.optJSONObject("stamps")
            ?: JSONObject().also { settings.put("stamps", it) }
        val now = System.currentTimeMillis()
        // All named paths get the same stamp.
        for (p in paths) st.put(p, now)
    }

    private const val PASSPHRASE = "passphrase"

    private val AI_PROVIDERS = listOf("gemini", "anthropic", "openai", "deepseek")

    /** Whether a settings path is one of the synced key paths. */
    fun isKeyPath(path: String): Boolean =
        path == "ai.apiKey" || path == "ai.workspaceId" ||
            path.startsWith("ai.keys.") || path.startsWith("tts.keys.") ||
            path == "tts.azureRegion" || path.startsWith("scoreboard.")

    private fun aiProvider(s: JSONObject): String {
        val ai = s.optJSONObject("ai")
        val p = ai?.optString("provider") ?: ""
        if (p in AI_PROVIDERS) return p
        // A provider that is set but unknown falls back to gemini, not anthropic.
        return if (ai != null && !ai.has("provider") && ai.optString("apiKey").isNotBlank()) {
            "anthropic" // a flat key without a provider is an anthropic key
        } else {
            "gemini"
        }
    }

    // anthropic alone keeps its key in the flat `apiKey` field.
    private fun aiKeyFor(s: JSONObject, id: String = aiProvider(s)): String {
        val ai = s.optJSONObject("ai")
        val k = if (id == "anthropic") ai?.optString("apiKey") else ai?.optJSONObject("keys")?.optString(id)
        val key = (k ?: "").trim()
        // Only gemini falls back; other providers return their own key even when empty.
        if (key.isNotEmpty() || id != "gemini") return key
        // gemini falls back to the tts gemini key
        return (s.optJSONObject("tts")?.optJSONObject("keys")?.optString("gemini") ?: "").trim()
    }

    /** The device-shareable keys one local settings tree holds. */
    private fun held(s: JSONObject?): MutableMap<String, String> {
        val m = mutableMapOf<String, String>()
        s?.optJSONObject("ai")?.let { ai ->
            for (k in listOf("apiKey", "workspaceId")) if (ai.has(k)) m["ai.$k"] = ai.optString(k)
            ai.optJSONObject("keys")?.let { ks ->
                for (k in ks.keys()) m["ai.keys.$k"] = ks.optString(k)
            }
        }
        s?.optJSONObject("tts")?.let { tts ->
            tts.optJSONObject("keys")?.let { ks ->
                for (k in ks.keys()) m["tts.keys.$k"] = ks.optString(k)
            }
            if (tts.has("azureRegion")) m["tts.azureRegion"] = tts.optString("azureRegion")
        }
        // Every key of the `scoreboard` block is a credential.
        s?.optJSONObject("scoreboard")?.let { sb ->
            for (k in sb.keys()) m["scoreboard.$k"] = sb.optString(k)
        }
        return m
    }

    private fun put(root: JSONObject, path: String, v: String) {
        var o = root
        val parts = path.split('.')
        for (p in parts.dropLast(1)) {
            // A missing intermediate, or one that is not an object, is replaced by a new object.
            o = o.optJSONObject(p) ?: JSONObject().also { o.put(p, it) }
        }
        o.put(parts.last(), v)
    }

    /**
     * A missing or non-numeric stamp counts as 1 for a non-blank value and 0 otherwise, so any
     * real millisecond stamp wins, and an unstamped value beats an unstamped blank.
     */
    private fun rawStamp(stamps: JSONObject?, path: String, value: String?): Long =
        if (stamps?.has(path) == true && !stamps.optDouble(path).isNaN()) stamps.optDouble(path).toLong()
        else if (!value.isNullOrBlank()) 1L else 0L

    // The workspaceId and the apiKey belong together: a workspaceId's stamp
    // also counts the apiKey's stamp, so the pair moves as one.
    private fun stampOf(stamps: JSONObject?, value: Map<String, String>, path: String): Long {
        val s = rawStamp(stamps, path, value[path])
        // For example, workspaceId stamped 100 and apiKey stamped 500 give 500.
        return if (path == "ai.workspaceId") maxOf(s, rawStamp(stamps, "ai.apiKey", value["ai.apiKey"])) else s
    }
}
