package se.fennotra.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.FileInputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

// The definitions dictionary: one SQLite table per SOURCE LANGUAGE, holding
// definitions glossed into the user's GLOSSARY language.
//
// Seeding:
//   * When the glossary is the bundled one (en), seed from the bundled
//     asset shard.
//   * Otherwise fetch the glossary's pack through
//     Packs.ensure(ctx, sourceLang, glossary, meta) and stream-gunzip it
//     into the table. An overlay pack is applied on top of the bundled
//     en rows.
//
// Build stamps in NativeStore record which build the rows came from, so a
// seed is skipped when the rows are intact and current.
object Dictionary {
    private const val TAG = "fennotra"
    private const val BUNDLED = "en"   // glossary of the shipped asset build

    // Source languages; each has its own table.
    private val LANGS =
        setOf("zh", "yue", "ja", "ko", "it", "fr", "es", "pt", "de", "nl", "sv", "da", "nb", "pl", "tr", "id", "fi", "el", "ru", "uk", "en", "vi", "th", "ar")

    // Languages whose rows point at other entries: when the word is not a
    // headword, every row whose s matches is returned, listed under `alts`.
    private val POINTER_LANGS = setOf("zh", "yue")

    // Accepted glossary tags (en, nb, pt-br, ...); anything else falls back to en.
    private val GLOSSARY = Regex("^[a-z]{2,3}(-[a-z0-9]{2,8})?$")

    private val lock = Any()
    private var db: SQLiteDatabase? = null
    // @Volatile: written on the seeder thread, read from other threads (status()).
    @Volatile private var seedingLang: String? = null   // language currently seeding, if any
    @Volatile private var lastSeedFor: String? = null   // the language lastSeed describes
    @Volatile private var lastSeed: JSONObject? = null
    // "downloading" while a glossary pack is fetched, "seeding" while rows
    // are inserted, "idle" otherwise.
    @Volatile private var phase = "idle"
    /**
     * A single daemon thread runs queued seeds one after another and does not keep the process
     * alive.
     */
    private val seeder = Executors.newSingleThreadExecutor { r -> Thread(r, "fennotra-dict-seed").apply { isDaemon = true } }
    private val queued = AtomicInteger(0)
    // Live seeding progress — @Volatile because it is read from other threads
    // (NOT synchronized(lock): that would block for a whole seed).
    @Volatile private var seeded = 0
    @Volatile private var total = 0

    // The table for `lang` when it is a known source language, else the active
    // language's, else zh.
    private fun source(ctx: Context, lang: String?): String =
        lang?.takeIf { it in LANGS } ?: Languages.active(ctx).id.takeIf { it in LANGS } ?: "zh"

    // The glossary language to render definitions in: an explicit, non-blank
    // `into`, else Languages.glossary(ctx, lang); en unless it is a valid tag.
    private fun glossaryFor(ctx: Context, lang: String, into: String?): String {
        // A blank into counts as absent. Input is trimmed and lowercased before matching, so "
        // PT-BR" becomes "pt-br".
        val g = (into?.takeIf { it.isNotBlank() } ?: Languages.glossary(ctx, lang))
            .trim().lowercase()
        return if (g.matches(GLOSSARY)) g else "en"
    }

    /**
     * The database is opened once and cached. Table names are interpolated, and source() only ever
     * returns a member of LANGS.
     */
    private fun openDb(ctx: Context): SQLiteDatabase = synchronized(lock) {
        db?.let { return it }
        val path = ctx.getDatabasePath("dictionary.db")
        path.parentFile?.mkdirs()
        val database = SQLiteDatabase.openDatabase(
            path.path, null,
            SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.CREATE_IF_NECESSARY or SQLiteDatabase.NO_LOCALIZED_COLLATORS or
                // Write-ahead logging lets status() count on another connection while a seed's
                // transaction is open.
                SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING
        )
        for (l in LANGS) {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS $l " +
                "(t TEXT PRIMARY KEY, s TEXT, r TEXT)"
            )
            database.execSQL("CREATE INDEX IF NOT EXISTS ${l}_s ON $l (s)")
        }
        db = database
        database
    }

    // Number of rows in a source language's table.
    fun count(ctx: Context, lang: String?): Int {
        val t = source(ctx, lang)
        val c = openDb(ctx).rawQuery("SELECT COUNT(*) FROM $t", null)
        c.use { return if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    // Row count and seeding state for a language, plus the last seed result
    // when it was for that language.
    fun status(ctx: Context, lang: String?): JSONObject {
        val t = source(ctx, lang)
        return JSONObject()
            .put("ok", true)
            .put("lang", t)
            .put("entries", count(ctx, lang))
            .put("seeding", seedingLang != null || queued.get() > 0)
            .put("phase", phase)
            .put("progress", JSONObject().put("done", seeded).put("total", total))
            .apply { if (lastSeedFor == source(ctx, lang)) put("last", lastSeed) }
    }

    // One stamp per source language and glossary (dictBuilt:<lang>:<glossary>).
    // The bare dictBuilt:<lang> key is the older form, still honoured for the
    // bundled glossary. dictRows:<lang> holds the row count the stamp was
    // written with.
    private fun stampKey(lang: String, into: String) = "dictBuilt:$lang:$into"
    private fun legacyStampKey(lang: String) = "dictBuilt:$lang"

    // The build the current rows came from (with the older-key fallback for
    // the bundled glossary), "" if none.
    private fun stamped(known: JSONObject, lang: String, into: String): String {
        val v = known.optString(stampKey(lang, into))
        if (v.isNotEmpty()) return v
        // The older-form stamp counts only for the bundled glossary.
        return if (into == BUNDLED) known.optString(legacyStampKey(lang)) else ""
    }

    // True when `lang`'s rows are missing, carry no stamp for the glossary,
    // or their count no longer matches dictRows:<lang>.
    fun needsSeed(ctx: Context, lang: String?, into: String?): Boolean {
        val t = source(ctx, lang)
        val into = glossaryFor(ctx, t, into)
        val known = NativeStore.of(ctx).get(
            listOf(stampKey(t, into), legacyStampKey(t), "dictRows:$t")
        )
        val rows = count(ctx, t)
        // A missing dictRows reads as -1 and so always forces a seed.
        return rows == 0 || stamped(known, t, into).isEmpty() || known.optInt("dictRows:$t", -1) != rows
    }

    // Load `lang` for the active glossary: bundled asset shard, else the
    // glossary's pack. Skips work when already seeded with the current
    // build. Blocking; call off the main thread.
    //   force — re-seed `lang` even when its build stamp matches.
    //   {ok,seeded,entries} | {ok:false,error}; while another seed runs, its status.
    fun seed(ctx: Context, lang: String?, into: String? = null, force: Boolean = false): JSONObject {
        val result = runSeed(ctx, lang, into, force)
        // Results carrying "seeding" are another run's status, not this call's outcome.
        if (!result.has("seeding")) {
            lastSeedFor = source(ctx, lang)
            lastSeed = result
        }
        return result
    }

    private fun runSeed(ctx: Context, lang: String?, into: String?, force: Boolean): JSONObject {
        val t = source(ctx, lang)
        val into = glossaryFor(ctx, t, into)
        synchronized(lock) {
            // Only one seed runs at a time. A caller arriving mid-seed gets the running seed's
            // status, which seed() does not keep as lastSeed.
            if (seedingLang != null) return status(ctx, t)
            seedingLang = t
            // The bundled glossary is all local work (asset shard); anything
            // else downloads its pack first.
            phase = if (into == BUNDLED) "seeding" else "downloading"
            seeded = 0; total = 0
        }
        return try {
            val bundled = into == BUNDLED
            val pack =
                if (bundled) runCatching { JSONObject(readAsset(ctx, "web/data/$t/meta.json")) }.getOrNull()
                else Packs.meta(t, into)
            // An overlay pack is applied on top of the bundled en rows.
            val wantsOverlay = !bundled && pack != null && pack.optBoolean("overlay")
            val residualMeta =
                if (!wantsOverlay) null
                else runCatching { JSONObject(readAsset(ctx, "web/data/$t/meta.json")) }.getOrNull()
            val store = NativeStore.of(ctx)
            val bundledKey = stampKey(t, BUNDLED)
            val key = stampKey(t, into)
            val rowsKey = "dictRows:$t"
            val known = store.get(listOf(key, legacyStampKey(t), bundledKey, rowsKey))
            val rows = count(ctx, t)
            // The -1 default never equals a positive count, so rows without a recorded count are
            // not intact.
            val rowsIntact = rows > 0 && known.optInt(rowsKey, -1) == rows
            if (!bundled && pack == null) {
                // No pack for this glossary: report intact rows as current;
                // `missing` when the pack source is reachable but has nothing;
                // an error when it is unreachable.
                return if (rowsIntact && stamped(known, t, into).isNotEmpty()) {
                    JSONObject().put("ok", true).put("seeded", false).put("entries", rows)
                } else if (Packs.reachable()) {
                    JSONObject().put("ok", true).put("seeded", false).put("entries", rows)
                        .put("missing", true)
                } else {
                    JSONObject().put("ok", false).put("error", UiLanguage.strings(ctx).getString(R.string.definitions_unreachable))
                }
            }
            // An overlay's build is `packBuilt+bundledBuilt`.
            var built = pack?.optString("built") ?: ""
            // For example, pack built "b2" over bundled build "a1" stamps "b2+a1". A missing
            // bundled meta gives "b2+".
            if (wantsOverlay) built = built + "+" + (residualMeta?.optString("built") ?: "")
            if (!force && rowsIntact && stamped(known, t, into) == built) {
                return JSONObject().put("ok", true).put("seeded", false).put("entries", rows)
            }

            // pack is non-null here because the missing-pack case returned above. The callback
            // feeds download progress into seeded and total.
            val packFile = if (bundled) null else Packs.ensure(ctx, t, into, pack!!) { d, tt ->
                seeded = d.toInt()
                total = tt.toInt()
            }
            // The bundled en rows are intact and current, so an overlay can be
            // applied onto them without rebuilding the baseline.
            val residualCurrent = wantsOverlay && rowsIntact && residualMeta != null
                && stamped(known, t, BUNDLED) == residualMeta.optString("built")
            // The asset is read when there is no pack file (bundled glossary), or when an
            // overlay's baseline is missing or stale.
            val baselineFromAsset = packFile == null || (wantsOverlay && !residualCurrent)
            phase = "seeding"
            // This is an estimate for progress: pack entries, plus the bundled entries when the
            // baseline is rebuilt under an overlay. It is replaced by rowCount once the inserts
            // finish.
            seeded = 0; total = (pack?.optInt("entries") ?: 0) +
                if (wantsOverlay && baselineFromAsset && residualMeta != null) residualMeta.optInt("entries") else 0
            val database = openDb(ctx)
            val t0 = System.currentTimeMillis()
            var rowCount = 0
            // One transaction covers the DELETE and every insert, so a failed seed rolls back to
            // the previous rows instead of leaving a half-filled table.
            database.beginTransaction()
            try {
                // Rebuild from scratch unless the overlay only replaces rows on
                // top of the current baseline.
                if (!residualCurrent) database.execSQL("DELETE FROM $t")

                // On a duplicate t the later line wins, so pack rows replace asset rows. rowCount
                // counts each insert, replacements included.
                val ins = database.compileStatement("INSERT OR REPLACE INTO $t (t, s, r) VALUES (?, ?, ?)")
                // Bundled asset first when it is the baseline, then the pack,
                // whose rows replace matching ones.
                val sources = mutableListOf<() -> BufferedReader>()
                if (baselineFromAsset)
                    sources += { openAsset(ctx, "web/data/$t/dict.en.tsv") }
                if (packFile != null) sources += {
                    GZIPInputStream(BufferedInputStream(FileInputStream(packFile), 8192)).bufferedReader(Charsets.UTF_8)
                }
                // forEachLine closes each reader when it finishes. Sources open lazily, one at a
                // time, in list order.
                // The statement is closed after the last source, or when one fails.
                ins.use {
                    for (open in sources) open().forEachLine { line ->
                        if (line.isEmpty()) return@forEachLine
                        // With limit 3, any further tabs stay inside r. An empty s is allowed, but
                        // lines without a t or an r are skipped.
                        val parts = line.split('\t', limit = 3)
                        if (parts.size != 3 || parts[0].isEmpty() || parts[2].isEmpty()) return@forEachLine
                        ins.bindString(1, parts[0]); ins.bindString(2, parts[1]); ins.bindString(3, parts[2])
                        ins.executeInsert()
                        rowCount++
                        seeded = rowCount
                    }
                }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
            total = rowCount
            // An overlay keeps the baseline rows too, so count the whole table.
            val entries = if (wantsOverlay) count(ctx, t) else rowCount
            // Stamps are written only after the commit, so an interrupted seed leaves a stale
            // stamp and is redone next time.
            store.set(JSONObject().put(key, built).put(rowsKey, entries).put("dictReady", true))
            // The table now holds this glossary's rows, so other glossaries' stamps for this
            // language no longer describe it.
            forgetOtherStamps(store, t, key)
            Log.i(TAG, "$t seeded in $into: $rowCount rows written, $entries entries, in ${System.currentTimeMillis() - t0}ms")
            JSONObject().put("ok", true).put("seeded", true).put("entries", entries)
        } catch (e: Throwable) {
            Log.e(TAG, "$t seed failed", e)
            JSONObject().put("ok", false).put("error", e.message ?: "seed failed")
        } finally {
            // This runs on every exit, including the early returns, so the seeding slot is never
            // left held.
            seedingLang = null
            phase = "idle"
        }
    }

    // Drop this language's stamps for other glossaries and its older-form
    // stamp, keeping only `keep`.
    private fun forgetOtherStamps(store: NativeStore, lang: String, keep: String) {
        val legacy = legacyStampKey(lang)
        val drop = store.get(null).keys().asSequence()
            .filter { it != keep && (it == legacy || it.startsWith("$legacy:")) }
            .toList()
        if (drop.isNotEmpty()) store.remove(drop)
    }

    // Fire-and-forget seed, serialized behind any in-flight seed.
    fun seedInBackground(ctx: Context, lang: String?, into: String? = null, force: Boolean = false) {
        val t = source(ctx, lang)
        // The counter is raised before queueing, so status() reports seeding while the task waits
        // behind another seed.
        queued.incrementAndGet()
        seeder.execute {
            // t is resolved when the call is made, so a later change of active language does not
            // retarget this seed.
            try { seed(ctx, t, into, force) } finally { queued.decrementAndGet() }
        }
    }

    // Batch lookup. Returns { word: {t, s, raw} } for each word found;
    // POINTER_LANGS results may also carry { alts: [{t, s, raw}, ...] }.
    fun lookup(ctx: Context, lang: String?, words: List<String>): JSONObject {
        val out = JSONObject()
        if (words.isEmpty()) return out
        val t = source(ctx, lang)
        val database = openDb(ctx)
        // Duplicate words are queried once. Empty words are never queried.
        for (w in words.distinct()) {
            if (w.isEmpty() || out.has(w)) continue
            val row = if (t in POINTER_LANGS) lookupPointing(database, t, w) else lookupFirst(database, t, w)
            if (row != null) out.put(w, row)
        }
        return out
    }

    // Headword match first, then a match on s; the first row only.
    private fun lookupFirst(db: SQLiteDatabase, t: String, w: String): JSONObject? {
        // LIMIT 1 applies to the whole UNION ALL, not only to the second SELECT.
        val c = db.rawQuery(
            "SELECT t, s, r FROM $t WHERE t = ?" +
            " UNION ALL SELECT t, s, r FROM $t WHERE s = ? LIMIT 1", arrayOf(w, w))
        c.use {
            if (it.moveToFirst()) return rowJson(it.getString(0), it.getString(1), it.getString(2))
            return null
        }
    }

    // Headword match first; otherwise every row whose s matches, in insertion
    // order. The first becomes the result and, when there are several, all of
    // them are listed under `alts`.
    private fun lookupPointing(db: SQLiteDatabase, t: String, w: String): JSONObject? {
        db.rawQuery("SELECT t, s, r FROM $t WHERE t = ?", arrayOf(w)).use { c ->
            if (c.moveToFirst()) return rowJson(c.getString(0), c.getString(1), c.getString(2))
        }
        // A replaced row gets a new rowid, so rows rewritten by an overlay sort after untouched
        // ones.
        val pointers = db.rawQuery("SELECT t, s, r FROM $t WHERE s = ? ORDER BY rowid", arrayOf(w)).use { c ->
            buildList {
                while (c.moveToNext()) add(Triple(c.getString(0), c.getString(1), c.getString(2)))
            }
        }
        val primary = pointers.firstOrNull() ?: return null
        return rowJson(primary.first, primary.second, primary.third).apply {
            // alts includes the primary row as its first element.
            if (pointers.size > 1) put("alts", JSONArray(pointers.map { rowJson(it.first, it.second, it.third) }))
        }
    }

    private fun rowJson(t: String, s: String, raw: String) =
        JSONObject().put("t", t).put("s", s).put("raw", raw)

    fun lookupJson(ctx: Context, lang: String?, wordsJson: String?): String =
        lookup(ctx, lang, runCatching {
            // Malformed JSON or an unreadable element yields an empty word list, and so an empty
            // result object.
            JSONArray(wordsJson ?: "[]").let { a -> (0 until a.length()).map { a.getString(it) } }
        }.getOrDefault(emptyList()))
            .toString()

    // Opens an asset, or its .gz variant, gunzipping when the stream starts
    // with the gzip magic bytes.
    private fun openAsset(ctx: Context, path: String): BufferedReader {
        // The .gz name is tried only when the plain asset fails to open. If both fail, the second
        // error propagates.
        val raw = runCatching { ctx.assets.open(path) }.getOrElse { ctx.assets.open("$path.gz") }
        val stream = if (raw is BufferedInputStream) raw else BufferedInputStream(raw, 8192)
        // mark and reset leave the two magic bytes in the stream for GZIPInputStream or the plain
        // reader.
        stream.mark(2)
        val magic = ByteArray(2); val n = stream.read(magic); stream.reset()
        // A read shorter than two bytes is treated as plain text.
        val isGz = n == 2 && magic[0] == 0x1F.toByte() && magic[1] == 0x8B.toByte()
        return (if (isGz) GZIPInputStream(stream) else stream).bufferedReader(Charsets.UTF_8)
    }

    private fun readAsset(ctx: Context, path: String): String =
        ctx.assets.open(path).bufferedReader(Charsets.UTF_8).use { it.readText() }
}
