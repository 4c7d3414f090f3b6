package se.fennotra.app

import java.math.BigDecimal
import kotlin.math.abs
import kotlin.math.floor
import org.json.JSONObject

/**
 * Splits the five whole-list rows (words:<lang>, wordTimes:<lang>,
 * forms:<lang>, formTimes:<lang>, formOf:<lang>) into small drawers per
 * list plus one meta row per language:
 *
 *   wb:<lang>:meta                     — {"v":1,"n":<count>}
 *   wb:<lang>:<list>:<index>           — sub-map; word is in
 *     drawer = FNV-1a32(word) % n
 *
 * `list` is one of words, times, forms, formTimes, formOf; `index` is two
 * hex digits. Pure: no storage, no network.
 */
object Drawers {
    private const val VERSION = 1

    /** Drawer count used when no valid meta row exists. */
    const val DRAWERS = 64

    /** Upper bound of a drawer count that [countOf] accepts. */
    private const val MAX_DRAWERS = 256

    private const val NEW = 0

    /** The five list names, in canonical order. */
    val LISTS = listOf("words", "times", "forms", "formTimes", "formOf")

    /** Legacy whole-list storage key prefix per list. */
    private val LEGACY: Map<String, String> = mapOf(
        "words" to "words",
        "times" to "wordTimes",
        "forms" to "forms",
        "formTimes" to "formTimes",
        "formOf" to "formOf",
    )
    /**
     * The inverse of LEGACY, for example "wordTimes" to "times".
     */
    private val LEGACY_LIST: Map<String, String> = LEGACY.entries.associate { (k, v) -> v to k }

    /** Prefix of safety-net rows. */
    const val SAFETY_PREFIX = "old1:"

    /** 32-bit FNV-1a over UTF-16 code units, returned unsigned. Int
     *  arithmetic wraps mod 2^32; Int.toLong() sign-extends, hence the mask. */
    fun hash(word: String): Long {
        var h = 0x811c9dc5.toInt()
        for (i in word.indices) {
            h = (h xor word[i].code) * 0x01000193
        }
        return h.toLong() and 0xffffffffL
    }

    /**
     * `n` must be positive. The hash is non-negative, so the result is in 0 until n; for example,
     * hash 300 with n 64 gives 44.
     */
    fun drawerOf(word: String, n: Int = DRAWERS): Int =
        (hash(word) % n).toInt()

    // --- key layout -------------------------------------------------------

    fun metaKey(lang: String): String = "wb:$lang:meta"

    /**
     * Index 10 gives "0a". Indexes up to 255 (MAX_DRAWERS - 1) fit the two digits that DRAWER_RE
     * requires.
     */
    fun drawerKey(lang: String, list: String, index: Int): String =
        "wb:$lang:$list:${index.toString(16).padStart(2, '0')}"

    /** Every key belonging to one language's store. */
    fun drawerKeys(lang: String, n: Int = DRAWERS, meta: Boolean = true): List<String> {
        // Capacity is 5·n list keys plus one meta key.
        val keys = ArrayList<String>(LISTS.size * n + 1)
        if (meta) keys += metaKey(lang)
        for (list in LISTS) for (i in 0 until n) keys += drawerKey(lang, list, i)
        return keys
    }

    /**
     * The language may not contain ':', and hex digits must be lowercase, as toString(16)
     * produces.
     */
    private val DRAWER_RE = Regex("""^wb:([^:]+):(?:(meta)|(words|times|forms|formTimes|formOf):([0-9a-f]{2}))$""")

    data class Key(val lang: String, val list: String?, val index: Int)

    /** Parse a drawer key. Null for any other key (including legacy rows). */
    fun parseKey(key: String): Key? {
        val m = DRAWER_RE.matchEntire(key) ?: return null
        // A meta key parses with list null and index -1.
        if (m.groupValues[2].isNotEmpty()) return Key(m.groupValues[1], null, -1)
        return Key(m.groupValues[1], m.groupValues[3], m.groupValues[4].toInt(16))
    }

    fun isDrawerKey(key: String): Boolean = DRAWER_RE.matches(key)

    // --- legacy ↔ drawer --------------------------------------------------

    fun legacyKey(lang: String, list: String): String = "${LEGACY.getValue(list)}:$lang"

    fun legacyKeys(lang: String): List<String> = LISTS.map { legacyKey(lang, it) }

    /**
     * Unlike DRAWER_RE, the language here may contain ':'.
     */
    private val LEGACY_RE = Regex("""^(words|wordTimes|forms|formTimes|formOf):(.+)$""")

    /** Parse a legacy whole-list row to (lang, list). Any other key → null. */
    fun parseLegacyKey(key: String): Pair<String, String>? {
        val m = LEGACY_RE.matchEntire(key) ?: return null
        // getValue cannot fail, because group 1 only matches values of LEGACY.
        return m.groupValues[2] to LEGACY_LIST.getValue(m.groupValues[1])
    }

    /** True for a safety-net row (key starts with [SAFETY_PREFIX]). */
    fun isSafetyKey(key: String): Boolean = key.startsWith(SAFETY_PREFIX)

    // --- routing ----------------------------------------------------------

    /** `n` from a meta value, validated; anything invalid is treated as
     *  missing (= DRAWERS). */
    fun countOf(meta: Any?): Int {
        // `as?` binds tighter than `?:`, so a missing meta row, a non-object meta value and a
        // non-numeric `n` all return DRAWERS.
        val n = (meta as? JSONObject)?.opt("n") as? Number ?: return DRAWERS
        val d = n.toDouble()
        // 64.0 is accepted as 64. Fractions, 0, negatives, values above 256 and NaN all fall back
        // to DRAWERS.
        return if (d == floor(d) && d > 0 && d <= MAX_DRAWERS) d.toInt() else DRAWERS
    }

    /** Split one whole-list map into per-drawer sub-maps. */
    fun split(whole: JSONObject?, n: Int): Map<Int, JSONObject> {
        val buckets = HashMap<Int, JSONObject>()
        if (whole == null) return buckets
        for (word in whole.keys()) {
            buckets.getOrPut(drawerOf(word, n)) { JSONObject() }.put(word, whole.get(word))
        }
        return buckets
    }

    /** All drawers of one list, as `n` JSON objects in drawer order. */
    private fun drawersOf(all: JSONObject, lang: String, list: String, n: Int): Array<JSONObject> =
        Array(n) { copy(all.optJSONObject(drawerKey(lang, list, it))) }

    private fun copy(o: JSONObject?): JSONObject {
        val out = JSONObject()
        o?.let { for (k in it.keys()) out.put(k, it.get(k)) }
        return out
    }

    /**
     * Reconstruct the whole-list maps for one language from `all` (an export-
     * shaped map): the drawer rows, with any legacy whole-list rows of that
     * language still present merged in per drawer.
     */
    fun whole(all: JSONObject, lang: String): Map<String, JSONObject> {
        // Legacy rows are split with this same `n`, so each word lands in the drawer it is read
        // back from.
        val n = countOf(all.opt(metaKey(lang)))
        val drawers = LISTS.associateWith { list -> drawersOf(all, lang, list, n) }
        if (legacyKeys(lang).any { all.has(it) }) {
            val incoming = LISTS.associateWith { all.optJSONObject(legacyKey(lang, it)) }
            overlay(drawers, n, incoming)
        }
        return LISTS.associateWith { list ->
            val merged = JSONObject()
            for (drawer in drawers.getValue(list)) {
                // A word present in several drawers keeps the value from the highest index.
                for (k in drawer.keys()) merged.put(k, drawer.get(k))
            }
            merged
        }
    }

    /** Merge `incoming` legacy rows into the drawer arrays, per drawer, in
     *  place — see [whole]. */
    private fun overlay(
        drawers: Map<String, Array<JSONObject>>,
        n: Int,
        incoming: Map<String, JSONObject?>,
    ) {
        // formOf is merged first because it reads the stored formTimes drawers, and the loop below
        // then replaces those drawers with merged times. The drawer rows are side a and the legacy
        // rows side b, so a legacy value wins only when its time is strictly later.
        val formOfBuckets = split(incoming["formOf"], n)
        val formTimesBuckets = split(incoming["formTimes"], n)
        for ((index, legacyFormof) in formOfBuckets) {
            drawers.getValue("formOf")[index] = mergeFormOf(
                drawers.getValue("formOf")[index], drawers.getValue("formTimes")[index],
                legacyFormof, formTimesBuckets[index] ?: JSONObject())
        }
        for ((word, wordTime) in listOf("words" to "times", "forms" to "formTimes")) {
            val wordBuckets = split(incoming[word], n)
            val timeBuckets = split(incoming[wordTime], n)
            // The union of indices means a drawer with only times still gets merged.
            for (index in wordBuckets.keys + timeBuckets.keys) {
                val (w, t) = mergeWords(
                    drawers.getValue(word)[index], drawers.getValue(wordTime)[index],
                    wordBuckets[index] ?: JSONObject(),
                    timeBuckets[index] ?: JSONObject())
                drawers.getValue(word)[index] = w
                drawers.getValue(wordTime)[index] = t
            }
        }
    }

    /**
     * For a `replace()` that writes the whole state of `lang`: the drawer
     * rows to write plus the legacy keys to remove. A list missing from
     * `lists` is taken from [whole] while legacy rows still exist; a meta row
     * is added when something is written and none exists yet.
     */
    fun replaceWrites(
        all: JSONObject,
        lang: String,
        lists: Map<String, JSONObject?>,
    ): Pair<JSONObject, List<String>> {
        val n = countOf(all.opt(metaKey(lang)))
        // These are the keys returned for removal.
        val migrate = legacyKeys(lang).filter { all.has(it) }
        // Without legacy rows, a list absent from `lists` is skipped entirely, and its drawers are
        // left as stored.
        val known: Map<String, JSONObject>? = if (migrate.isEmpty()) null else whole(all, lang)
        val out = JSONObject()
        for (list in LISTS) {
            // A null entry in `lists` counts as missing.
            val map = lists[list] ?: known?.get(list) ?: continue
            val buckets = split(map, n)
            // Every index is visited, so a drawer whose words are all gone is written as an empty
            // object rather than left stale.
            for (index in 0 until n) {
                val bucket = buckets[index] ?: JSONObject()
                val key = drawerKey(lang, list, index)
                // Unchanged drawers are not written.
                if (!same(all.optJSONObject(key) ?: JSONObject(), bucket)) out.put(key, bucket)
            }
        }
        // An existing meta row is never rewritten, so its `n` stays the one the drawers were split
        // with.
        if (out.length() > 0 && !all.has(metaKey(lang))) {
            out.put(metaKey(lang), JSONObject().put("v", VERSION).put("n", n))
        }
        return out to migrate
    }

    internal fun same(a: JSONObject, b: JSONObject): Boolean {
        if (a.length() != b.length()) return false
        for (k in a.keys()) if (!b.has(k) || !sameValue(a.get(k), b.get(k))) return false
        return true
    }

    private fun sameValue(a: Any?, b: Any?): Boolean =
        if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

    // --- order-independent digests ----------------------------------------

    /** Digest of a raw drawer row: "<key count>:<FNV-1a hex>" over the
     *  sorted keys and their JSON values. */
    fun digest(list: JSONObject): String {
        // Sorting makes the digest independent of insertion order.
        val keys = list.keys().asSequence().toMutableList().apply { sort() }
        var h = 0x811c9dc5.toInt()
        fun mix(s: String) {
            for (i in s.indices) h = (h xor s[i].code) * 0x01000193
        }
        for (k in keys) {
            // The separators keep key "ab" with value "c" from hashing like key "a" with value
            // "bc".
            mix(k); mix("\u0000")
            mix(jsJson(list.opt(k))); mix("\u0001")
        }
        // An object with no keys gives "0:811c9dc5".
        return "${keys.size}:${(h.toLong() and 0xffffffffL).toString(16)}"
    }

    /** JSON text of a value, in the form JS JSON.stringify gives it:
     *   - null / JSONObject.NULL      -> "null"
     *   - String                      -> quoted, see [jsString]
     *   - Boolean                     -> "true"/"false"
     *   - Number                      -> "1" for 1.0 below 1e21; plain decimals from 1e-6 up
     *                                    to 1e21, else "1.5e-7", "1e+21"; NaN/Inf -> "null"
     *   - anything else (nested)      -> toString()
     */
    fun jsJson(v: Any?): String = when (v) {
        null, JSONObject.NULL -> "null"
        is String -> jsString(v)
        is Boolean -> v.toString()
        is Number -> {
            val d = v.toDouble()
            when {
                d.isNaN() || d.isInfinite() -> "null"
                // 3.0 gives "3" and -0.0 gives "0", both as in JS.
                d == floor(d) && abs(d) < 1e21 -> d.toLong().toString()
                else -> BigDecimal(d.toString()).stripTrailingZeros().let { b ->
                    val digits = b.unscaledValue().abs().toString()
                    val exponent = digits.length - 1 - b.scale()
                    if (exponent in -6..20) b.toPlainString()
                    else (if (d < 0) "-" else "") + digits.take(1) + (if (digits.length > 1) "." + digits.drop(1) else "") +
                        "e" + (if (exponent > 0) "+" else "") + exponent
                }
            }
        }
        else -> v.toString()
    }

    /** String quoting like JS JSON.stringify: " \ \b \f \n \r \t escaped,
     *  remaining C0 as \u00xx, surrogate pairs kept raw, lone surrogates
     *  as \u-escapes, everything else raw. */
    private fun jsString(s: String): String {
        val out = StringBuilder(s.length + 2).append('"')
        var i = 0
        while (i < s.length) {
            when (val c = s[i]) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                else -> when {
                    c.code < 0x20 ->
                        out.append("\\u").append(c.code.toString(16).padStart(4, '0'))
                    // Surrogates lie in d800–dfff, so the lone-surrogate escape below is always
                    // four hex digits without padding.
                    Character.isHighSurrogate(c) && i + 1 < s.length && Character.isLowSurrogate(s[i + 1]) -> {
                        out.append(c).append(s[i + 1])
                        i++ // consume the pair as ONE raw code point
                    }
                    Character.isSurrogate(c) -> // lone surrogate: escaped
                        out.append("\\u").append(c.code.toString(16))
                    else -> out.append(c)
                }
            }
            // After a pair, this second increment moves past the low surrogate.
            i++
        }
        return out.append('"').toString()
    }

    // --- conflict merge --------------------------------------------------

    private fun num(v: Any?): Double = when (v) {
        // Null counts as 0, so a missing time is older than any positive time.
        null, JSONObject.NULL -> 0.0
        is Number -> v.toDouble()
        // Numeric strings compare numerically; anything else is NaN.
        is String -> v.trim().toDoubleOrNull() ?: Double.NaN
        else -> Double.NaN
    }

    /**
     * Conflict merge for a words/times pair of lists. Per word, the value
     * comes from the side with the later time; on equal times the larger
     * value wins. The time is the larger of both. Missing or null entries
     * count as 0; zero values are dropped. NaN compares false both ways.
     */
    fun mergeWords(
        aw: JSONObject, at: JSONObject,
        bw: JSONObject, bt: JSONObject,
    ): Pair<JSONObject, JSONObject> {
        val words = JSONObject()
        val times = JSONObject()
        val all = LinkedHashSet<String>().apply {
            for (src in arrayOf(aw, at, bw, bt)) for (k in src.keys()) add(k)
        }
        for (word in all) {
            // A missing word and an explicit JSON null both become Int 0, so both count as "no
            // entry".
            val aValue = aw.opt(word).takeUnless { it == JSONObject.NULL } ?: 0; val bValue = bw.opt(word).takeUnless { it == JSONObject.NULL } ?: 0
            val aTime = at.opt(word).takeUnless { it == JSONObject.NULL } ?: 0; val bTime = bt.opt(word).takeUnless { it == JSONObject.NULL } ?: 0
            // Equal times and values a=2, b=3 give 3. If either time is NaN, both time checks are
            // false, so b's value is taken only when it is numerically larger.
            val value = if (num(aTime) > num(bTime)) aValue else {
                if (num(bTime) > num(aTime) || num(bValue) > num(aValue)) bValue else aValue
            }
            val time = if (num(bTime) > num(aTime)) bTime else aTime
            // Only a numeric zero is dropped; a string "0" is kept.
            if (!(value is Number && value.toDouble() == 0.0)) words.put(word, value)
            if (!(num(time) == 0.0) && !num(time).isNaN()) times.put(word, time)
        }
        return words to times
    }

    /**
     * Conflict merge for the formOf reverse index. `b` is the base and `a`
     * is merged over it; for a key present on both sides with differing
     * values, `b`'s value is kept only when its time in `tb` is later than
     * `a`'s in `ta`.
     */
    fun mergeFormOf(
        a: JSONObject, ta: JSONObject,
        b: JSONObject, tb: JSONObject,
    ): JSONObject {
        val fo = JSONObject()
        for (k in b.keys()) fo.put(k, b.get(k)) // b: base
        for (k in a.keys()) fo.put(k, a.get(k)) // a: values win, nothing removed
        for (k in b.keys())
            // Kotlin `!=` uses equals; only keys on both sides with differing values are
            // reconsidered.
            if (a.has(k) && a.get(k) != b.get(k) && num(tb.opt(k)) > num(ta.opt(k)))
                fo.put(k, b.get(k))
        return fo
    }
}
