package se.fennotra.app

import org.json.JSONObject
import org.json.JSONTokener

/** Moves each language still stored under legacy keys into one drawer per list and index. */
object LegacyFold {
    private const val VERSION = 1

    /**
     * Folds every language found under legacy keys and returns the languages folded and, for the
     * rest, why they failed. A language that fails gets its legacy values put back into [stored].
     */
    fun run(
        stored: MutableMap<String, String>,
        rows: StoreRows,
        now: Long = System.currentTimeMillis(),
    ): Outcome {
        // A linked set lists each language once, in the order its first legacy key is met.
        val legacy = stored.keys.mapNotNullTo(linkedSetOf()) { Drawers.parseLegacyKey(it)?.first }
        val folded = mutableListOf<String>()
        val failed = mutableMapOf<String, String>()
        for (lang in legacy) {
            // The legacy values are copied before fold removes them from stored, so a failed
            // language can have them put back.
            val keys = Drawers.legacyKeys(lang).mapNotNull { key -> stored[key]?.let { key to it } }
            // An exception inside fold becomes its failure text, just like a returned reason; null
            // means folded.
            val failure = runCatching { fold(stored, rows, lang, now) }
                .getOrElse { "${it.javaClass.simpleName}: ${it.message}" }
            if (failure == null) {
                folded += lang
                continue
            }
            failed[lang] = failure
            stored.putAll(keys)
        }
        return Outcome(folded, failed)
    }

    class Outcome(val folded: List<String>, val failed: Map<String, String>)

    private fun parseObject(text: String?): JSONObject? =
        text?.let { runCatching { JSONTokener(it).nextValue() as? JSONObject }.getOrNull() }

    // Returns null once the drawers and the meta row are written and read back, else the reason it failed.
    private fun fold(stored: MutableMap<String, String>, rows: StoreRows, lang: String, now: Long): String? {
        val metaKey = Drawers.metaKey(lang)
        val current = parseObject(stored[metaKey])
        val count = Drawers.countOf(current)
        // Captured before take removes the legacy keys from stored.
        val source = Drawers.LISTS.map { Drawers.legacyKey(lang, it) }.filter(stored::containsKey)
        val fed = mutableMapOf<String, String>()
        var unreadable: String? = null

        // Removes a legacy list from stored and splits it per index; remembers the key if it can't be parsed.
        fun take(list: String): Map<Int, JSONObject> {
            val raw = stored.remove(Drawers.legacyKey(lang, list)) ?: return emptyMap()
            // An unreadable list does not stop the fold. The other lists are still taken, and the
            // failure is returned only after all merges, before anything is written.
            val whole = parseObject(raw) ?: run {
                unreadable = Drawers.legacyKey(lang, list)
                return emptyMap()
            }
            return Drawers.split(whole, count)
        }

        // formTimes is taken first because the formOf merge reads its buckets as formTimesBucket.
        val formTimes = take("formTimes")
        val formOf = take("formOf")
        val words = take("words")
        val times = take("times")
        val forms = take("forms")
        for ((idx, formOfBucket) in formOf) {
            val currentFormOf = foldDrawer(fed, stored, lang, "formOf", idx)
            val currentFormTimes = foldDrawer(fed, stored, lang, "formTimes", idx)
            val formTimesBucket = formTimes[idx] ?: JSONObject()
            foldKeep(fed, stored, lang, "formOf", idx, Drawers.mergeFormOf(currentFormOf, currentFormTimes, formOfBucket, formTimesBucket))
        }
        foldPair(fed, stored, lang, "words", "times", words, times)
        foldPair(fed, stored, lang, "forms", "formTimes", forms, formTimes)
        val failure = unreadable
        if (failure != null) return "unreadable $failure"

        // Existing meta fields are kept; only v, n and migratedAt are set.
        val migrated = textOf(
            (current ?: JSONObject())
                .put("v", VERSION)
                .put("n", count)
                .put("migratedAt", now)
        )
        val wanted = fed + (metaKey to migrated)
        // Every drawer must read back as written, and of the legacy keys plus meta only the meta row may remain.
        val proved = rows.writeChecked(wanted, source) {
            Drawers.LISTS.all { list ->
                val keys = (0 until count).map { idx -> Drawers.drawerKey(lang, list, idx) }
                val got = rows.read(keys)
                // A drawer the fold left unchanged must still match stored; one absent from both
                // must read back as absent.
                keys.all { key -> got[key] == (fed[key] ?: stored[key]) }
            } && rows.read(source + metaKey).let { it.keys == setOf(metaKey) && it[metaKey] == migrated }
        }
        if (!proved) return "check failed"
        // stored changes only after the write is proved.
        stored.putAll(fed)
        stored[metaKey] = migrated
        return null
    }

    private fun foldDrawer(
        fed: Map<String, String>,
        stored: Map<String, String>,
        lang: String,
        list: String,
        idx: Int,
    ): JSONObject {
        val key = Drawers.drawerKey(lang, list, idx)
        // Pending values in fed come first, so a later merge builds on an earlier merge of the
        // same drawer.
        return parseObject(fed[key] ?: stored[key]) ?: JSONObject()
    }

    private fun foldKeep(
        fed: MutableMap<String, String>,
        stored: Map<String, String>,
        lang: String,
        list: String,
        idx: Int,
        drawer: JSONObject,
    ) {
        // Only changed drawers go into fed, so unchanged ones are not rewritten.
        if (!Drawers.same(foldDrawer(fed, stored, lang, list, idx), drawer))
            fed[Drawers.drawerKey(lang, list, idx)] = textOf(drawer)
    }

    private fun foldPair(
        fed: MutableMap<String, String>,
        stored: Map<String, String>,
        lang: String,
        left: String,
        right: String,
        bucketsLeft: Map<Int, JSONObject>,
        bucketsRight: Map<Int, JSONObject>,
    ) {
        // The union of indexes means an index found in only one list is still merged, with an
        // empty bucket for the other.
        for (idx in bucketsLeft.keys + bucketsRight.keys) {
            val currentLeft = foldDrawer(fed, stored, lang, left, idx)
            val currentRight = foldDrawer(fed, stored, lang, right, idx)
            val bucketLeft = bucketsLeft[idx] ?: JSONObject()
            val bucketRight = bucketsRight[idx] ?: JSONObject()
            val merged = Drawers.mergeWords(currentLeft, currentRight, bucketLeft, bucketRight)
            foldKeep(fed, stored, lang, left, idx, merged.first)
            foldKeep(fed, stored, lang, right, idx, merged.second)
        }
    }
}
