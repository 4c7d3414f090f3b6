/*
 * Tracks listening time per track and keeps it on two JSON shelves: a recent list, newest first,
 * and a dated history. The player's reports go through accrue, which opens, splits and closes
 * timed chunks and returns milliseconds owed to the chunk's key. A caller then calls touchTrack to
 * put the row at the front and creditTrack to add the time by the row's verdict. retire and
 * archive later move stale recent rows into history. classify and textLanguage grade a track's
 * language from its metadata alone, and that grade becomes the row's verdict.
 */
package se.fennotra.app.listening

import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Listening-time tracking: track keys, language classification, seek- and pause-safe accrual, and
 * the recent/history shelf rows kept as JSON.
 *
 * Pure Kotlin, no Android APIs.
 */
object Listening {

    /** A track the player reported, enough to key and classify it. */
    data class Track(val app: String = "", val title: String = "", val artist: String = "", val album: String = "")

    /** Weight of one CJK character against one letter of another alphabet. */
    private const val SYLLABLE_WEIGHT = 3

    /** A playing chunk is credited once it has run this long. */
    const val FLUSH_EVERY_MS = 60_000L

    /** Most credited for one chunk when playback positions aren't known. */
    const val UNVERIFIED_CHUNK_MS = 600_000L

    /** Most credited for one chunk even when position progress says more. */
    const val MAX_CHUNK_MS = 43_200_000L

    /** Keep the hot shelf small. */
    const val HOT_LIMIT = 200

    /** History scrolls back only this far, in days. */
    const val HISTORY_DAYS = 365
    /**
     * Most rows archive keeps in history after sorting, so the oldest surviving rows are dropped
     * first.
     */
    const val HISTORY_LIMIT = 5000

    /** One day in ms. */
    private const val DAY_MS = 86_400_000L

    /* ----- accrual: seek- and pause-safe ----- */

    data class Step(val state: Accrual, val addedMs: Long)

    /** The open chunk. [lastNow]/[lastPos]/[startPos] let a track switch credit the outgoing track up to its last seen position. */
    data class Accrual(
        val since: Long? = null,
        val key: String? = null,
        val startPos: Long? = null,
        val lastNow: Long? = null,
        val lastPos: Long? = null,
    )

    /**
     * Quantized, seek-immune accrual keyed to [now]. A chunk is credited when the track changes,
     * when counting stops, or once it has run [FLUSH_EVERY_MS] while playing. Every credit is capped
     * to position progress when positions are known, else to [UNVERIFIED_CHUNK_MS].
     */
    fun accrue(
        state: Accrual,
        enabled: Boolean,
        playing: Boolean,
        counts: Boolean,
        key: String?,
        now: Long,
        position: Long? = null,
    ): Step {
        /**
         * A chunk counts only while all three flags hold; losing any one closes the open chunk.
         */
        val active = enabled && playing && counts
        var addedMs = 0L
        val next: Accrual
        /**
         * A non-null since means a chunk is open; the credited time belongs to that chunk's key,
         * the key in the input state, never to the incoming key.
         */
        if (state.since != null) {
            if (state.key != key) {
                // TRACK SWITCH. Credit the outgoing track for its own listening only, up to the
                // last moment it was seen, capped by its position progress.
                val lastNow = state.lastNow
                val lastPos = state.lastPos
                val startPos = state.startPos
                addedMs =
                    if ((lastNow ?: 0L) > state.since && lastPos != null && startPos != null) {
                        credit(state.since, startPos, lastNow!!, lastPos)
                    } else {
                        // Never ticked: credit the elapsed wall time, capped.
                        credit(state.since, null, now, null)
                    }
                // Start the leg for the new track only while it counts.
                next = if (active) Accrual(now, key, position, now, position) else Accrual()
            } else if (!active) {
                // Same key but counting stopped: close the chunk up to now with the current
                // position, and leave no chunk open.
                addedMs = credit(state.since, state.startPos, now, position)
                next = Accrual()
            } else if (now - state.since >= FLUSH_EVERY_MS) {
                // Flush credits the full chunk and opens a new one at now for the same key. With
                // startPos=0, now-since=60_000 and position 45_000, only 45_000 is credited.
                addedMs = credit(state.since, state.startPos, now, position)
                next = Accrual(now, key, position, now, position)
            } else {
                // No credit yet — remember where we are so a track switch can be split.
                next = state.copy(lastNow = now, lastPos = position)
            }
        } else {
            // No open chunk, so nothing is credited; a chunk opens only when counting is active.
            next = if (active) Accrual(now, key, position, now, position) else Accrual()
        }
        return Step(next, addedMs)
    }

    /**
     * Time credited for one chunk: the wall time, capped by position progress and [MAX_CHUNK_MS]
     * when both positions are known, else by [UNVERIFIED_CHUNK_MS].
     */
    private fun credit(since: Long, start: Long?, now: Long, pos: Long?): Long {
        // Wall time is the upper bound in every branch, so a forward seek can never credit more
        // than the time that really passed.
        val wall = now - since
        // A clock that stands still or goes back credits nothing.
        if (wall <= 0) return 0L
        // A backward seek makes pos-start negative, which max turns into 0. MAX_CHUNK_MS only
        // binds when the wall time is longer too.
        if (start != null && pos != null) return max(0L, min(wall, (pos - start).coerceAtMost(MAX_CHUNK_MS)))
        return min(wall, UNVERIFIED_CHUNK_MS)
    }

    /** Local midnight as epoch ms. */
    fun startOfDay(now: Long): Long {
        // Uses the default time zone, and the fields are set on that zone's calendar date for now.
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = now }
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0)
        cal.set(java.util.Calendar.MINUTE, 0)
        cal.set(java.util.Calendar.SECOND, 0)
        cal.set(java.util.Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    /**
     * Put [t]'s row at the FRONT of the recency shelf, carrying over its counters, followed by the
     * other rows up to [HOT_LIMIT]. [verdict] defaults from [chinese]. No-op on a blank key.
     */
    fun touchTrack(recent: JSONArray, t: Track, chinese: Boolean, verdict: String?, now: Long, lang: String): JSONArray {
        // A Track with every field empty still yields three separator spaces, so the blank check
        // catches it.
        val key = trackKey(t)
        if (key.isBlank()) return recent
        // Counters carry over ONLY from a prior row of the SAME key AND language.
        var ms = 0L; var pendingMs = 0L; var first = now
        for (i in 0 until recent.length()) {
            val row = recent.optJSONObject(i) ?: continue
            // If several rows match, the last one scanned supplies the counters.
            if (isSameTrack(key, lang, row)) { ms = row.optLong("ms", 0L); pendingMs = row.optLong("pendingMs", 0L); first = row.optLong("first", now) }
        }
        // The album is stored under "show". Passing a verdict overrides the chinese flag, and
        // verdictOf reads it back.
        val out = JSONArray().put(
            JSONObject().put("key", key).put("lang", lang).put("platform", "mobile")
                .put("app", t.app).put("title", t.title).put("artist", t.artist).put("show", t.album)
                .put("ms", ms).put("pendingMs", pendingMs)
                .put("chinese", chinese).put("verdict", verdict ?: if (chinese) "yes" else "no")
                .put("first", first).put("last", now)
        )
        // Append the rest, skipping the row just replaced.
        for (i in 0 until recent.length()) {
            // The cap counts the new front row, so at most HOT_LIMIT-1 older rows follow it. Rows
            // of the same key in another language stay.
            if (out.length() >= HOT_LIMIT) break
            val row = recent.optJSONObject(i) ?: continue
            if (!isSameTrack(key, lang, row)) out.put(row)
        }
        return out
    }

    /**
     * Key and language together identify a row; the same track in two languages has two rows.
     */
    private fun isSameTrack(key: String, lang: String, row: JSONObject) =
        row.optString("key") == key && row.optString("lang") == lang

    /** Rows kept on the recent shelf and rows moved out of it. */
    data class Split(val recent: JSONArray, val retired: JSONArray)

    /** Rows last touched at or after [before] stay, up to [HOT_LIMIT]; the rest are retired. */
    fun retire(recent: JSONArray, before: Long): Split {
        /**
         * Returns new arrays and keeps the input order. Entries that are not objects land in
         * neither array.
         */
        val keep = JSONArray()
        val go = JSONArray()
        for (i in 0 until recent.length()) {
            val row = recent.optJSONObject(i) ?: continue
            // Fresh rows beyond HOT_LIMIT are retired too. A row with no last reads as 0 and so is
            // retired whenever before is positive.
            if (row.optLong("last", 0L) >= before && keep.length() < HOT_LIMIT) keep.put(row) else go.put(row)
        }
        return Split(keep, go)
    }

    /**
     * Merge [retired] rows into [history], dropping rows older than [HISTORY_DAYS], newest first,
     * capped at [HISTORY_LIMIT].
     */
    fun archive(history: JSONArray, retired: JSONArray, now: Long): JSONArray {
        // 365 × 86_400_000 = 31_536_000_000 ms; the Int count is widened to Long by DAY_MS, so
        // this does not overflow.
        val cutoff = now - HISTORY_DAYS * DAY_MS
        val rows = ArrayList<JSONObject>()
        // Retired rows come first, and the sort is stable, so on equal last times they stay ahead
        // of older history. Rows are not deduplicated by key.
        for (src in listOf(retired, history)) for (i in 0 until src.length()) {
            val row = src.optJSONObject(i) ?: continue
            if (row.optLong("last", 0L) >= cutoff) rows.add(row)
        }
        // Newest first, so take keeps the newest HISTORY_LIMIT rows.
        if (rows.size > 1) rows.sortByDescending { it.optLong("last", 0L) }
        val out = JSONArray()
        rows.take(HISTORY_LIMIT).forEach { out.put(it) }
        return out
    }

    /**
     * Credit [addedMs] to the row for [key]: to `ms` for a "yes" verdict, to `pendingMs` for
     * "unsure", nothing for "no".
     */
    fun creditTrack(recent: JSONArray, key: String?, addedMs: Long, lang: String): JSONArray {
        // A zero or negative amount changes nothing.
        if (addedMs <= 0) return recent
        // The row is changed in place and the same array is returned, so any other holder of this
        // row sees the new totals.
        val row = creditedRow(recent, key, lang) ?: return recent
        // Any verdict other than "yes" or "unsure" credits nothing, so the time is dropped.
        when (verdictOf(row)) {
            "yes" -> row.put("ms", row.optLong("ms", 0L) + addedMs)
            "unsure" -> row.put("pendingMs", row.optLong("pendingMs", 0L) + addedMs)
        }
        return recent
    }

    /** The row for [key] in [lang], else the first row for [key] in any language. */
    fun creditedRow(recent: JSONArray, key: String?, lang: String): JSONObject? {
        // A null or empty key matches no row.
        if (key.isNullOrEmpty()) return null
        var fallback: JSONObject? = null
        for (i in 0 until recent.length()) {
            val row = recent.optJSONObject(i) ?: continue
            if (row.optString("key") != key) continue
            // An exact language match returns at once, even when a row of another language came
            // earlier.
            if (row.optString("lang") == lang) return row
            if (fallback == null) fallback = row
        }
        return fallback
    }

    /* ----- phone-local video ----- */

    /** Shelf app id for the phone's own local videos. */
    const val LOCAL_VIDEO_APP = "fennotra-videos"

    /**
     * Credit local video playback to the shelf as a track of [LOCAL_VIDEO_APP] titled [title], through
     * the same [touchTrack]+[creditTrack] primitives the now-playing shelf uses. Returns the updated
     * recent array.
     */
    fun creditLocalVideo(recent: JSONArray, title: String, lang: String, ms: Long, now: Long): JSONArray {
        // With an empty album and artist the key is "fennotra-videos", three spaces, then the
        // lower-cased title; a blank title still gives a non-blank key.
        val track = Track(app = LOCAL_VIDEO_APP, title = title.trim())
        // Forcing "yes" makes creditTrack add to ms. The row moves to the front even when ms is
        // zero or negative.
        val touched = touchTrack(recent, track, chinese = true, verdict = "yes", now, lang)
        return creditTrack(touched, trackKey(track), ms, lang)
    }

    /** A shelf row's verdict. Rows without one fall back to the cached `chinese` flag. */
    fun verdictOf(row: JSONObject): String {
        // optString gives an empty string for a missing verdict, and that triggers the fallback.
        val v = row.optString("verdict")
        return v.ifEmpty { if (row.optBoolean("chinese", false)) "yes" else "no" }
    }

    /** "1h 23m" / "5m" / "42s" for a millisecond total. */
    fun formatDuration(ms: Long): String {
        // Rounds to the nearest second and clamps negatives to zero. For example, 4_999_600 ms
        // gives 5000 s, so h=1 and m=23, which prints "1h 23m".
        val s = maxOf(0L, (ms + 500) / 1000)
        val h = s / 3600
        val m = (s % 3600) / 60
        return when {
            // Seconds are dropped once minutes show, and an exact hour prints "1h 0m".
            h > 0 -> "${h}h ${m}m"
            m > 0 -> "${m}m"
            else -> "${s}s"
        }
    }

    /* ----- classification ----- */

    data class Verdict(val key: String, val show: String, val verdict: String, val reason: String) {
        /**
         * "unsure" and "no" both read as false.
         */
        val chinese: Boolean get() = verdict == "yes"
    }

    /** App, album, artist and title, each trimmed and lower-cased, joined by spaces. */
    fun trackKey(t: Track): String =
        listOf(t.app, t.album, t.artist, t.title).joinToString(" ") { it.trim().lowercase(Locale.ROOT) }

    /** Is [app] one of the [ignored] apps? Compared trimmed and lower-cased; a blank app never is. */
    fun isIgnoredApp(app: String?, ignored: List<String>): Boolean {
        // Null or blank apps are never ignored; list entries are trimmed and lower-cased only
        // here, at compare time.
        val name = (app ?: "").trim().lowercase(Locale.ROOT)
        return name.isNotEmpty() && ignored.any { it.trim().lowercase(Locale.ROOT) == name }
    }

    /** The non-blank entries of the settings' `listenIgnoredApps` array. */
    fun ignoredApps(settings: JSONObject?): List<String> {
        // Entries are kept as written, untrimmed; only blank ones are dropped.
        val array = settings?.optJSONArray("listenIgnoredApps") ?: return emptyList()
        return (0 until array.length()).mapNotNull { i -> array.optString(i).takeIf { it.isNotBlank() } }
    }

    /** The key per-show overrides are stored under: the album, else the artist, else the title. */
    fun showKey(t: Track): String {
        // The result is lower-cased, so override maps must use lower-cased keys. Album "" with
        // artist " Foo " gives "foo".
        val album = t.album.trim().lowercase(Locale.ROOT)
        val artist = t.artist.trim().lowercase(Locale.ROOT)
        return album.ifEmpty { artist.ifEmpty { t.title.trim().lowercase(Locale.ROOT) } }
    }

    /**
     * Grade a track using only its own metadata. A per-show override wins; otherwise the language
     * read from title, artist and album ([textLanguage]) is compared with [lang] ([sameLanguage]).
     */
    fun classify(t: Track, overrides: Map<String, Boolean> = emptyMap(), lang: String = "zh"): Verdict {
        // The default lang of "zh" applies when the caller gives none.
        val key = trackKey(t)
        val show = showKey(t)
        // An override skips all script checks and is matched only by showKey, not by the full
        // trackKey.
        overrides[show]?.let { return Verdict(key, show, if (it) "yes" else "no", "override") }
        // Blank fields are dropped so they add no separator characters to the text.
        val text = listOf(t.title, t.artist, t.album).filter { it.isNotBlank() }.joinToString(" ")
        if (text.isBlank()) return Verdict(key, show, "unsure", "no-title")
        val found = textLanguage(text)
        // A found language other than lang means "no". Plain Latin text with no Italian marker
        // returns null and falls through to "unsure".
        if (found != null) return if (sameLanguage(found, lang)) Verdict(key, show, "yes", "script") else Verdict(key, show, "no", "other-language")
        // Unknown script (or unreadable). Let the user judge rather than guess.
        return Verdict(key, show, "unsure", "unreadable")
    }

    /** Does the language we found match the language being studied? "zh" and "yue" count as one; every other language is an exact match. */
    fun sameLanguage(found: String?, lang: String): Boolean {
        // A null language never matches, which is how classify's unreadable case stays out of
        // "yes".
        if (found == null) return false
        if (found == lang) return true
        // textLanguage returns "zh" for hanzi, so a "yue" learner still matches Han titles.
        val han = setOf("zh", "yue")
        return found in han && lang in han
    }

    /** Words that mark a Latin-script title as Italian. */
    private val IT_MARKERS = setOf(
        "gli", "degli", "della", "delle", "dei", "nel", "nella", "negli", "nelle", "agli", "dagli", "dal", "dalla",
        "sul", "sulla", "sui", "dell'", "all'", "nell'", "dall'", "sull'", "un'", "\u00e8", "che", "non",
        "perch\u00e9", "pi\u00f9", "anche", "questo", "sono", "essere", "hanno", "stato", "stata", "stati", "fatto",
        "sar\u00e0", "pu\u00f2", "dove", "per\u00f2", "ancora", "gi\u00e0", "senza", "molto", "cos\u00ec", "poi",
        "dopo", "oggi", "anni", "contro", "oltre", "fino", "secondo", "ogni", "tutti", "tutto", "altri", "nuovo",
        "nuova",
    )

    /** A word, keeping an elided apostrophe when two letters follow it ("dell'"). */
    private val WORD = Regex("[\\p{L}\\p{M}]+(?:'(?=\\p{L}{2}))?")

    /** Typographic apostrophes, normalized to "'" before matching words. */
    private val APOSTROPHES = Regex("[\u2019\u2018\u02bc]")

    /**
     * What language is this title? Null when another alphabet outweighs the known scripts. Then, in order:
     *  1. kana → ja
     *  2. hangul → ko
     *  3. thai → th
     *  4. hanzi → zh
     *  5. an Italian marker word → it, else null
     */
    fun textLanguage(text: String?): String? {
        // Null or empty text yields null, the same result as an unknown script.
        if (text.isNullOrEmpty()) return null
        // Runs first so that a title mostly in another alphabet is not graded by a few stray CJK
        // or Thai characters.
        if (anotherAlphabetOutweighs(text)) return null
        // Kana is checked before hanzi, so a Japanese title mixing kanji and kana gives "ja".
        if (text.any { isKana(it) }) return "ja"     // hiragana/katakana
        if (text.any { isHangul(it) }) return "ko"   // Hangul syllables/jamo
        if (text.any { it.code in 0x0E01..0x0E5B }) return "th"     // Thai
        if (isChineseText(text)) return "zh"
        // Any single hanzi gives "zh", even below the 30% share isChineseText needs.
        if (text.any { isHan(it) }) return "zh"
        // Lower-casing and straightening apostrophes first let "Dell’Amore" match the marker
        // "dell'".
        val normalized = APOSTROPHES.replace(text.lowercase(Locale.ROOT), "'")
        // A single marker word is enough; "Nel blu" gives "it".
        if (WORD.findAll(normalized).any { it.value in IT_MARKERS }) return "it"
        return null
    }

    /**
     * Do letters of other alphabets outweigh the known scripts? CJK characters weigh [SYLLABLE_WEIGHT],
     * Thai ones weigh one; Latin and common characters don't count.
     */
    private fun anotherAlphabetOutweighs(text: String): Boolean {
        // Counts by code point, so a character outside the basic plane counts once.
        var marks = 0; var letters = 0
        text.codePoints().forEach { cp ->
            when (Character.UnicodeScript.of(cp)) {
                Character.UnicodeScript.HAN, Character.UnicodeScript.HIRAGANA,
                Character.UnicodeScript.KATAKANA, Character.UnicodeScript.HANGUL -> marks += SYLLABLE_WEIGHT
                Character.UnicodeScript.THAI -> marks += 1
                Character.UnicodeScript.LATIN, Character.UnicodeScript.COMMON -> {}
                else -> if (Character.isLetter(cp)) letters += 1
            }
        }
        // Ties go to the known scripts. Pure Latin text scores 0 against 0 and passes, and a
        // five-letter Greek word scores 5 against 0 and fails.
        return letters > marks
    }

    /**
     * Chinese when the text has no kana or hangul and hanzi make at least 30% of its letters.
     * Zero hanzi is never Chinese.
     */
    fun isChineseText(text: String?): Boolean {
        // Null or empty text is never Chinese.
        if (text.isNullOrEmpty()) return false
        // Any kana or hangul rules out Chinese, whatever the hanzi share.
        if (text.any { isKana(it) || isHangul(it) }) return false
        var han = 0; var letters = 0
        for (c in text) {
            if (isHan(c)) han++
            if (c.isLetter()) letters++
        }
        if (han == 0) return false
        // Hanzi are letters too, so letters is at least han here. "周杰伦 Jay Chou" has 3 hanzi in 10
        // letters, exactly 0.3, so it counts as Chinese.
        return han.toDouble() / max(1, letters) >= 0.3
    }

    /**
     * Covers the CJK Unified Ideographs block and Extension A; these checks work on single Chars.
     */
    private fun isHan(c: Char) = c.code in 0x4E00..0x9FFF || c.code in 0x3400..0x4DBF
    private fun isKana(c: Char) = c.code in 0x3040..0x30FF
    private fun isHangul(c: Char) = c.code in 0xAC00..0xD7AF || c.code in 0x1100..0x11FF
}
