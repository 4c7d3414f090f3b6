package se.fennotra.app.sync

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import se.fennotra.app.Drawers
import se.fennotra.app.Goals
import se.fennotra.app.NativeStore
import se.fennotra.app.R
import se.fennotra.app.FennotraService
import se.fennotra.app.UiLanguage
import java.security.SecureRandom
import java.util.UUID

/**
 * The library snapshot a computer pulls and the snapshot a computer pushes back.
 *
 * The keys that travel are listed explicitly in [baseKeysFor]. Anything syncable must be
 * added there deliberately.
 */
object Snapshot {
    /** Wire-protocol version, stamped on every snapshot and required by [apply]. */
    const val PROTOCOL = 1
    /** Sent as `patches` in every snapshot. */
    const val PATCHES = 2

    const val SETTINGS_KEY = "settings"
    const val PC_SETTINGS_KEY = "pcSettings"

    /** The phone's own pairing code. */
    private const val SYNC_KEY = "syncOwnKey"

    /**
     * The error message for a code that is all one character, a run of consecutive
     * characters, or lacks either a letter or a digit; null for an acceptable code.
     */
    private fun weakness(code: String): Int? {
        // Callers pass at least 8 characters, so code[0] always exists.
        val repeated = code.all { it == code[0] }
        // Only ascending runs count: "ABCD1234" breaks at D to 1 and is not sequential.
        val sequential = code.zipWithNext().all { (a, b) -> b == a + 1 }
        val hasLetter = code.any { it in 'A'..'Z' }
        val hasDigit = code.any { it in '0'..'9' }
        if (!repeated && !sequential && hasLetter && hasDigit) return null
        return R.string.sync_code_weak
    }

    /** Raised each time the pairing code changes. */
    @Volatile var codeGeneration = 0L
        private set
    /** The paired computers; cleared when the pairing code changes. */
    const val COMPUTERS_KEY = "syncComputers"
    /** The refused computers; cleared when the pairing code changes. */
    const val REFUSED_KEY = "syncRefused"
    /** This phone's random id, generated on first use. */
    private const val DEVICE_KEY = "deviceId"

    /** Key names, and per-language prefixes ending in ':', that may leave the phone. */
    private val travelling: List<String> = baseKeysFor("")

    /** Keys that are this device's own: never taken from a push and left out of the revision. */
    private fun isOurs(key: String): Boolean = key.startsWith("stats:") || key == "listenRecent"

    /** Everything syncable for a language: [baseKeysFor] plus the keys of `lang`'s [n] drawers. */
    private fun keysFor(lang: String, n: Int = Drawers.DRAWERS): List<String> =
        baseKeysFor(lang) + Drawers.drawerKeys(lang, n)

    private fun baseKeysFor(lang: String): List<String> = listOf(
        "words:$lang", "wordTimes:$lang", "stats:$lang", "peerStats:$lang",
        "forms:$lang", "formTimes:$lang", "formOf:$lang",
        "readMarks:$lang",
        "userWords:$lang", "wordPicks:$lang", "meanings:$lang",
        "meaningTimes:$lang", "meaningsAi:$lang", "lookups:$lang", "imported:$lang", "filedAt:$lang",
        "books", "bookWords:$lang", "bookFolders",
        "listenRecent", "listenHistory", "listenOverrides",
        "licence",
        "counting:$lang",
        "goals:$lang",
        "listenOverrideTimes",
        "listenCleared",
        "videoSpots", "videos",
        "videoFolders", "freqList:$lang",
        "wipe:$lang", "wipeAsk:$lang", "ankiSent:$lang",
        "pcSettings",
    )

    /** The AI key and workspace id from a settings object, empty strings where absent. */
    fun aiOf(settings: Any?): Pair<String, String> {
        // A settings value that is not an object gives two empty strings.
        val ai = (settings as? JSONObject)?.optJSONObject("ai")
        return (ai?.optString("apiKey") ?: "") to (ai?.optString("workspaceId") ?: "")
    }

    private fun ankiOn(settings: JSONObject?, lang: String): Boolean {
        val a = settings?.optJSONObject("anki") ?: return false
        val per = a.optJSONObject("langs")
        // A per-language row, when it is an object, overrides the top-level anki settings.
        val row = (if (per != null && per.has(lang)) per.optJSONObject(lang) else null) ?: a
        // Only a JSON boolean true counts; a string "true" does not.
        return row.opt("send") == true || row.opt("pick") == true
    }

    /**
     * Whether [key] is one of the syncable keys, a per-language key with a travelling
     * prefix, or a drawer key.
     */
    fun travels(key: String): Boolean =
        travelling.any { if (it.endsWith(":")) key.startsWith(it) else key == it } ||
            Drawers.isDrawerKey(key)

    /** The snapshot of [lang]'s library sent to a computer, with [device] named as sender. */
    fun of(context: Context, lang: String, device: String): JSONObject =
        of(NativeStore.of(context), lang, device)

    internal fun of(store: NativeStore, lang: String, device: String): JSONObject {
        val (root, rev) = read(store, lang)
        val (apiKey, workspaceId) = aiOf(root.optJSONObject(SETTINGS_KEY))
        val drawers = Drawers.whole(root, lang)
        // The peers' stats plus our own under our own id.
        val stats = JSONObject((root.optJSONObject("peerStats:$lang") ?: JSONObject()).toString())
        // Our own stats replace any peer entry filed under our id.
        stats.put(device, root.optJSONObject("stats:$lang") ?: JSONObject())
        val snapshot = JSONObject().apply {
            put("protocol", PROTOCOL)
            put("lang", lang)
            put("deviceId", device)
            put("sentAt", System.currentTimeMillis())
            put("revision", rev)
            put("patches", PATCHES)
            put("licence", root.optString("licence"))
            put("aiKey", JSONObject().apply { put("apiKey", apiKey); put("workspaceId", workspaceId) })
            put("keys", SettingsSync.parcel(root.optJSONObject(SETTINGS_KEY), root.optJSONObject("backupPassphrase")))
            // JSONObject.NULL keeps the key present; putting a Kotlin null would drop it instead.
            put("pcSettings", root.optJSONObject("pcSettings") ?: JSONObject.NULL)
            put("words", drawers.getValue("words"))
            put("times", drawers.getValue("times"))
            put("forms", drawers.getValue("forms"))
            put("formTimes", drawers.getValue("formTimes"))
            put("formOf", drawers.getValue("formOf"))
            put("stats", stats)
            put("readMarks", root.optJSONObject("readMarks:$lang") ?: JSONObject())
            put("lookups", root.optJSONObject("lookups:$lang") ?: JSONObject())
            put("userWords", root.optJSONArray("userWords:$lang") ?: JSONArray())
            put("wordPicks", root.optJSONObject("wordPicks:$lang") ?: JSONObject())
            put("meanings", root.optJSONObject("meanings:$lang") ?: JSONObject())
            put("meaningTimes", root.optJSONObject("meaningTimes:$lang") ?: JSONObject())
            put("meaningsAi", root.optJSONObject("meaningsAi:$lang") ?: JSONObject())
            put("imported", root.optJSONArray("imported:$lang") ?: JSONArray())
            put("filedAt", root.optJSONArray("filedAt:$lang") ?: JSONArray())
            put("counting", root.optJSONObject("counting:$lang") ?: JSONObject.NULL)
            put("goals", Goals.of(root, lang) ?: JSONObject.NULL)
            put("freqList", root.optJSONObject("freqList:$lang") ?: JSONObject.NULL)
            put("wipe", root.optJSONObject("wipe:$lang") ?: JSONObject.NULL)
            put("wipeAsk", root.optJSONObject("wipeAsk:$lang") ?: JSONObject.NULL)
            // The Anki ledger only travels while sending or picking is on for this language.
            if (ankiOn(root.optJSONObject(SETTINGS_KEY), lang))
                // When off, the key is left out altogether rather than sent empty.
                put("ankiSent", root.optJSONObject("ankiSent:$lang") ?: JSONObject())
            put("books", root.optJSONObject("books") ?: JSONObject())
            put("bookFolders", root.optJSONObject("bookFolders") ?: JSONObject())
            put("bookWords", root.optJSONObject("bookWords:$lang") ?: JSONObject())
            put("listenRecent", root.optJSONArray("listenRecent") ?: JSONArray())
            put("listenHistory", root.optJSONArray("listenHistory") ?: JSONArray())
            put("listenOverrides", root.optJSONObject("listenOverrides") ?: JSONObject())
            put("listenOverrideTimes", root.optJSONObject("listenOverrideTimes") ?: JSONObject())
            put("listenCleared", root.optJSONObject("listenCleared") ?: JSONObject())
            put("videoSpots", root.optJSONObject("videoSpots") ?: JSONObject())
            put("videos", root.optJSONObject("videos") ?: JSONObject())
            put("videoFolders", root.optJSONObject("videoFolders") ?: JSONObject())
        }
        return snapshot
    }

    /** Read the language's keys and its revision together under the store's lock. */
    private fun read(store: NativeStore, lang: String): Pair<JSONObject, String> {
        // The drawer count and the revision are read under one lock, so the keys read match the
        // revision returned.
        return store.locked {
            val n = drawerCount(store, lang)
            val wanted = keysFor(lang, n)
            store.getWithRevision(
                wanted + SETTINGS_KEY + "backupPassphrase",
                guarded(lang, n),
            )
        }
    }

    /** The drawer count recorded in the language's drawer meta key. */
    private fun drawerCount(store: NativeStore, lang: String): Int =
        Drawers.countOf(store.get(listOf(Drawers.metaKey(lang))).opt(Drawers.metaKey(lang)))

    /** What [apply] did: how many keys and patches it wrote, and the revision after. */
    data class Applied(val wrote: Int, val revision: String)

    /**
     * Validate and apply a snapshot received from a computer. Returns null when the
     * sender's revision no longer matches this store and nothing was written.
     */
    fun apply(context: Context, body: JSONObject): Applied? {
        // A missing protocol reads as 0 and is rejected before anything is written.
        if (body.optInt("protocol") != PROTOCOL) {
            throw IllegalArgumentException("Unsupported sync protocol: ${body.opt("protocol")}")
        }
        val claims = body.optJSONObject("write") ?: JSONObject()
        val allowed = JSONObject().also { wrote ->
            val keys = claims.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // The AI key and the settings keys are applied separately below, never as plain writes.
                if (!isOurs(key) &&
                    key != "aiKey" &&
                    key != "keys" &&
                    travels(key)
                )
                    wrote.put(key, claims.get(key))
            }
        }
        // Decoded before anything is written, so a malformed patch throws and leaves the store
        // untouched; keys that are ours or don't travel are dropped silently.
        val patch = patchesOf(body.opt("patch"))
            .filterKeys { !isOurs(it) && travels(it) }
        // These run before the revision check in applyTo, so the AI key and settings take effect
        // even when the rest is refused as stale.
        claims.optJSONObject("aiKey")?.let { fillAiKey(context, it) }
        claims.optJSONObject("keys")?.let { SettingsSync.apply(context, it) }
        val store = NativeStore.of(context)
        // Null means the sender's revision is stale and nothing from allowed or patch was written.
        val applied = applyTo(store, body, allowed, patch) ?: return null
        // A failure to prune book files does not fail the apply.
        if (allowed.has("books") || patch.containsKey("books"))
            // runCatching keeps a pruning error from undoing a finished apply.
            runCatching { BookFiles.prune(context) }
        return applied
    }

    /** The core of [apply], run against any [store] with an already unpacked [body]. */
    internal fun applyTo(
        store: NativeStore,
        body: JSONObject,
        allowed: JSONObject,
        patch: Map<String, MapPatch>,
    ): Applied? {
        // null when the sender kept no revision; the write then goes ahead without a staleness check.
        val base = body.optString("revision").takeIf { !body.isNull("revision") }
        val lang = body.optString("lang")
        // Quiet only when asked for, and then only with a revision or for a write that patches nothing but peer stats.
        val quiet = body.optBoolean("quiet") && (
            base != null || (allowed.length() == 0 && patch.isNotEmpty() && patch.keys.all { it.startsWith("peerStats:") }))
        val rev = when {
            // Nothing to write: report where the library stands, without disturbing it.
            allowed.length() <= 0 && patch.isEmpty() ->
                store.revision(guarded(lang, drawerCount(store, lang)))
            else -> write(store, lang, base, allowed, patch, quiet) ?: return null
        }
        // Counts top-level keys and patched keys, not the entries inside a patch.
        return Applied(allowed.length() + patch.size, rev)
    }

    /** Decode the `patch` object: one [MapPatch] per key, nested at most one level through `within`. */
    internal fun patchesOf(given: Any?): Map<String, MapPatch> {
        if (given == null || given == JSONObject.NULL) return emptyMap()
        val obj = given as? JSONObject ?: throw IllegalArgumentException("a patch that is not a map")
        return obj.keys().asSequence().associateWith { patchOf(it, obj.get(it), allowWithin = true) }
    }

    private fun patchOf(key: String, op: Any?, allowWithin: Boolean): MapPatch {
        if (op !is JSONObject) throw IllegalArgumentException("a patch for $key that is not a map")
        // A JSONObject.NULL value fails the shape check below.
        val set = op.opt("set") ?: JSONObject()
        val del = op.opt("del") ?: JSONArray()
        val within = op.opt("within") ?: JSONObject()
        if (set !is JSONObject || del !is JSONArray || within !is JSONObject)
            throw IllegalArgumentException("a patch for $key in the wrong shape")
        // A nested patch may not nest again; an empty within is still accepted.
        if (!allowWithin && within.length() > 0)
            throw IllegalArgumentException("a patch for $key nested too deep")
        // Every deleted name must be a string; a number or null is rejected.
        return MapPatch(set, List(del.length()) {
            when (val element = del.get(it)) {
                is String -> element
                else -> throw IllegalArgumentException("a patch for $key that deletes something not named")
            }
        }, within.keys().asSequence().associateWith {
            patchOf("$key/$it", within.get(it), allowWithin = false)
        })
    }

    /** The keys the revision is computed over: [keysFor] without the [isOurs] keys. */
    private fun guarded(lang: String, drawerCount: Int): List<String> =
        keysFor(lang, drawerCount).filterNot { isOurs(it) }

    /**
     * Merge [allowed] and [patch] into the store under its lock. When [revision] is given
     * and no longer matches this store, nothing is written and null is returned;
     * otherwise returns the new revision.
     */
    internal fun write(
        store: NativeStore,
        lang: String,
        revision: String?,
        allowed: JSONObject,
        patch: Map<String, MapPatch> = emptyMap(),
        quiet: Boolean = false,
    ): String? = store.locked {
        // Compared under the lock, so no other writer can slip in between.
        if (revision != null && store.revision(guarded(lang, drawerCount(store, lang))) != revision) return@locked null

        // Plain keys go straight to the store; legacy drawer keys are grouped by the language
        // parseLegacyKey returns.
        val direct = JSONObject()
        val wholeDrawers = mutableMapOf<String, MutableMap<String, JSONObject>>()
        allowed.keys().forEach { key ->
            val legacy = Drawers.parseLegacyKey(key)
            if (legacy == null) direct.put(key, allowed.get(key))
            else wholeDrawers.getOrPut(legacy.first) { mutableMapOf() }[legacy.second] =
                allowed.optJSONObject(key) ?: JSONObject()
        }
        val patchedDrawers = mutableMapOf<String, MutableMap<String, MapPatch>>()
        val wholePatches = mutableMapOf<String, MapPatch>()
        for ((key, change) in patch) {
            val legacy = Drawers.parseLegacyKey(key)
            if (legacy == null) wholePatches[key] = change
            else patchedDrawers.getOrPut(legacy.first) { mutableMapOf() }[legacy.second] = change
        }
        val clearances = mutableListOf<String>()
        // Each language is handled once even when it has both whole drawers and patches.
        for (drawerLang in wholeDrawers.keys + patchedDrawers.keys) {
            val drawerCount = drawerCount(store, drawerLang)
            // Both the sharded and the legacy keys are read so replaceWrites sees every form the
            // drawer is held in.
            val before = store.get(Drawers.drawerKeys(drawerLang, drawerCount) + Drawers.legacyKeys(drawerLang))
            val (writes, clears) = Drawers.replaceWrites(
                before,
                drawerLang,
                wholeDrawers[drawerLang].orEmpty(),
            )
            clearances.addAll(clears)
            val patchedWrites = patchedDrawers[drawerLang]
            if (patchedWrites != null)
                // Edits the pending writes in place, on top of any whole-drawer replacement for
                // this language.
                patchDrawers(before, writes, drawerLang, drawerCount, patchedWrites)
            writes.keys().forEach { direct.put(it, writes.get(it)) }
        }
        // Clearances are removed before the writes, both inside the same lock.
        if (clearances.isNotEmpty()) store.remove(clearances)
        if (direct.length() > 0 || wholePatches.isNotEmpty()) {
            // The staleness check was already made under this lock above.
            store.patchIfUnchanged(emptyList(), null, direct, wholePatches, quiet)
        }
        // Computed after the writes, with the drawer count as it now stands.
        store.revision(guarded(lang, drawerCount(store, lang)))
    }

    /**
     * Apply per-word patches to the drawer shards each word falls in, copying a shard
     * from [drawers] or else [held] before changing it, and record the drawer meta
     * when neither has it yet.
     */
    private fun patchDrawers(
        held: JSONObject,
        drawers: JSONObject,
        lang: String,
        n: Int,
        lists: Map<String, MapPatch>,
    ) {
        for ((list, mapPatch) in lists) {
            val (set, del) = mapPatch
            // One copy per shard, shared by every word that lands in it, so each shard is written
            // once.
            val touched = LinkedHashMap<String, JSONObject>()
            // The shard [word] falls in, copied on first touch.
            fun into(word: String): JSONObject {
                val key = Drawers.drawerKey(lang, list, Drawers.drawerOf(word, n))
                return touched.getOrPut(key) {
                    // Pending writes win over the stored shard, so a patch builds on a
                    // whole-drawer replacement made in the same apply.
                    val before = drawers.optJSONObject(key) ?: held.optJSONObject(key)
                    val copy = JSONObject()
                    if (before != null) before.keys().forEach { copy.put(it, before.get(it)) }
                    copy
                }
            }
            // Order matters: deletes, then sets, then nested patches, so a word both deleted and
            // set ends up set, and a nested patch applies to the value just set.
            del.forEach { word -> into(word).remove(word) }
            set.keys().forEach { word -> into(word).put(word, set.get(word)) }
            for ((word, leaf) in mapPatch.within) {
                val shard = into(word)
                shard.put(word, leaf.applyTo(shard.optJSONObject(word)))
            }
            for ((key, shard) in touched) {
                drawers.put(key, shard)
            }
        }
        // Record the shard count only when something was written and no meta exists yet, so later
        // reads place each word in the same shard.
        if (drawers.length() > 0 && !held.has(Drawers.metaKey(lang)) && !drawers.has(Drawers.metaKey(lang)))
            drawers.put(Drawers.metaKey(lang), JSONObject().put("v", 1).put("n", n))
    }

    /** Copy a pulled AI key into the phone's settings only when the phone's own key is empty. */
    private fun fillAiKey(context: Context, given: JSONObject) {
        val apiKey = given.optString("apiKey").trim()
        if (apiKey.isEmpty()) return
        val workspaceId = given.optString("workspaceId").trim()
        NativeStore.of(context).update(SETTINGS_KEY) { settings ->
            val ai = settings.optJSONObject("ai") ?: JSONObject().also { settings.put("ai", it) }
            // Never replaces a key the phone already has.
            if (ai.optString("apiKey").isEmpty()) {
                ai.put("apiKey", apiKey)
                ai.put("workspaceId", workspaceId)
                // Switch to Anthropic only when the chosen provider has no key of its own.
                if (!chosenAiHasKey(settings, ai)) {
                    ai.put("provider", "anthropic")
                    ai.put("enabled", true)
                }
            }
            settings
        }
    }

    private fun chosenAiHasKey(settings: JSONObject, ai: JSONObject): Boolean {
        val provider = ai.optString("provider")
        // An empty or anthropic provider counts as keyless, so the switch below just reaffirms
        // anthropic.
        if (provider.isEmpty() || provider == "anthropic") return false
        // A gemini provider also counts the text-to-speech gemini key.
        return ai.optJSONObject("keys")?.optString(provider).orEmpty().isNotBlank() ||
            provider == "gemini" && settings.optJSONObject("tts")?.optJSONObject("keys")?.optString("gemini").orEmpty().isNotBlank()
    }

    /** The phone's own pairing code, minted on first use and reused after that. */
    fun pairingKey(context: Context): String {
        val store = NativeStore.of(context)
        // optString gives an empty string when no code is stored yet.
        val existing = store.get(listOf(SYNC_KEY)).optString(SYNC_KEY)
        if (existing.isNotEmpty()) return existing
        val code = randomKey()
        store.set(JSONObject().put(SYNC_KEY, code))
        return code
    }

    /**
     * A random 8-character code from an alphabet without 0/O or 1/I, drawn again while
     * [weakness] rejects it.
     */
    private fun randomKey(): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val rng = SecureRandom()
        while (true) {
            val code = (1..8).map { alphabet[rng.nextInt(alphabet.length)] }.joinToString("")
            // About one draw in ten is redrawn, mostly for having no digit: (24/32)^8 is about
            // 0.10.
            if (weakness(code) == null) return code
        }
    }

    /**
     * Replace the pairing code with a typed one, upper-cased and without spaces or
     * dashes. A changed code forgets the paired and refused computers.
     */
    fun setPairingKey(context: Context, key: String?): String {
        // For example "ab-cd 12 34" becomes "ABCD1234".
        val code = (key ?: "").trim().filterNot { it.isWhitespace() || it == '-' }.uppercase()
        val strings = UiLanguage.strings(context)
        when {
            code.length < 8 -> throw IllegalArgumentException(strings.getString(R.string.sync_code_short))
            code.length > 32 -> throw IllegalArgumentException(strings.getString(R.string.sync_code_long))
            !code.all { it in 'A'..'Z' || it in '0'..'9' } ->
                throw IllegalArgumentException(strings.getString(R.string.sync_code_characters))
        }
        // Checked after the format rules, so weakness never sees a code shorter than 8.
        weakness(code)?.let { throw IllegalArgumentException(strings.getString(it)) }
        val store = NativeStore.of(context)
        val write = JSONObject().put(SYNC_KEY, code)
        // Re-entering the current code rewrites it without forgetting any computer.
        val changed = store.get(listOf(SYNC_KEY)).optString(SYNC_KEY) != code
        // A new code withdraws every pairing made under the old one, in the same write.
        if (changed) write.put(COMPUTERS_KEY, JSONObject())
            .put(REFUSED_KEY, JSONObject())
        store.set(write)
        if (changed) {
            // Raised only after the new code is stored.
            codeGeneration += 1
            store.wakeWaits()
            FennotraService.repaint()
        }
        return code
    }

    /** A random id for this phone, created on first use and kept after that. */
    fun deviceId(context: Context): String {
        val store = NativeStore.of(context)
        val existing = store.get(listOf(DEVICE_KEY)).optString(DEVICE_KEY)
        if (existing.isNotEmpty()) return existing
        // The dash-free UUID has 32 hex digits and its 13th is the fixed version digit, so taking
        // 12 keeps 48 random bits; the id is "p" plus those 12, 13 characters in all.
        val id = "p" + UUID.randomUUID().toString().replace("-", "").take(12)
        store.set(JSONObject().put(DEVICE_KEY, id))
        return id
    }
}
