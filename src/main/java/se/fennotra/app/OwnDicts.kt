package se.fennotra.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

// The learner's own dictionaries, brought in by the pages as rows in parts:
// begin, append rows, finish with the counts the page read. The rows live in
// their own SQLite database on the device, as {t, s, r} like the bundled
// dictionary's (headword, second form, raw definition); each language's list
// of finished dictionaries is the store key ownDicts:<lang>, which the pages
// read and are told about when it changes.
object OwnDicts {
    private val LANGUAGE = Regex("^[a-z]{2,3}(-[A-Za-z0-9]{2,8})?$")
    private val ID = Regex("^[A-Za-z0-9_-]{1,64}$")
    // The most rows answered per word.
    private const val MAX_HITS = 20

    private val lock = Any()
    private var db: SQLiteDatabase? = null

    // Dictionaries being brought in right now: id → {id, name, lang}.
    private val adding = ConcurrentHashMap<String, JSONObject>()

    private fun key(lang: String) = "ownDicts:$lang"

    private fun openDb(ctx: Context): SQLiteDatabase = synchronized(lock) {
        db?.let { return it }
        val path = ctx.getDatabasePath("own-dicts.db")
        path.parentFile?.mkdirs()
        val database = SQLiteDatabase.openDatabase(
            path.path, null,
            SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.CREATE_IF_NECESSARY or SQLiteDatabase.NO_LOCALIZED_COLLATORS
        )
        database.execSQL("CREATE TABLE IF NOT EXISTS entries (dict TEXT NOT NULL, t TEXT NOT NULL, s TEXT, r TEXT NOT NULL)")
        database.execSQL("CREATE INDEX IF NOT EXISTS entries_t ON entries (dict, t)")
        database.execSQL("CREATE INDEX IF NOT EXISTS entries_s ON entries (dict, s)")
        db = database
        database
    }

    // Every listed dictionary of every language.
    private fun listed(ctx: Context): List<JSONObject> {
        val store = NativeStore.of(ctx)
        val keys = store.keys().filter { it.startsWith("ownDicts:") }
        val all = store.get(keys)
        return keys.flatMap { k -> all.optJSONArray(k)?.let { a -> List(a.length()) { a.optJSONObject(it) } }.orEmpty().filterNotNull() }
    }

    // Starts bringing in {id, name, lang}; false for a bad or already listed id.
    fun begin(ctx: Context, dictJson: String?): Boolean {
        val dict = runCatching { JSONObject(dictJson ?: "") }.getOrNull() ?: return false
        val id = dict.optString("id")
        val name = dict.optString("name").trim().take(200)
        val lang = dict.optString("lang")
        if (!id.matches(ID) || name.isEmpty() || !lang.matches(LANGUAGE)) return false
        val known = listed(ctx).map { it.optString("id") }
        if (id in known) return false
        adding[id] = JSONObject().put("id", id).put("name", name).put("lang", lang)
        // Rows left by this id's earlier try, or by any add that never finished, go first.
        val keep = known + adding.keys
        openDb(ctx).delete("entries", "dict NOT IN (${keep.joinToString(",") { "?" }})", keep.toTypedArray())
        return true
    }

    // One part of rows, [{t, s, r}, ...]; a part with any row lacking t or r is refused whole.
    fun append(ctx: Context, id: String?, rowsJson: String?): Boolean {
        if (id == null || !adding.containsKey(id)) return false
        val rows = runCatching { JSONArray(rowsJson ?: "") }.getOrNull() ?: return false
        val parsed = List(rows.length()) { i ->
            val row = rows.optJSONObject(i) ?: return false
            val t = row.optString("t"); val r = row.optString("r")
            if (t.isEmpty() || r.isEmpty()) return false
            Triple(t, row.optString("s"), r)
        }
        val database = openDb(ctx)
        database.beginTransaction()
        try {
            val ins = database.compileStatement("INSERT INTO entries (dict, t, s, r) VALUES (?, ?, ?, ?)")
            for ((t, s, r) in parsed) {
                ins.bindString(1, id); ins.bindString(2, t); ins.bindString(3, s); ins.bindString(4, r)
                ins.executeInsert()
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        return true
    }

    // Lists the dictionary when exactly `entries` rows arrived; otherwise its rows are thrown away.
    fun finish(ctx: Context, id: String?, entries: Int, bytes: Long): Boolean {
        // Taken out first, so a second finish or a later append is refused.
        val dict = id?.let { adding.remove(it) } ?: return false
        val database = openDb(ctx)
        val rows = database.rawQuery("SELECT COUNT(*) FROM entries WHERE dict = ?", arrayOf(id)).use {
            if (it.moveToFirst()) it.getInt(0) else 0
        }
        if (entries <= 0 || rows != entries) {
            database.delete("entries", "dict = ?", arrayOf(id))
            return false
        }
        dict.put("entries", entries).put("bytes", bytes).put("at", System.currentTimeMillis()).put("enabled", true)
        NativeStore.of(ctx).updateArray(key(dict.getString("lang"))) { it.put(dict) }
        return true
    }

    // Renames a dictionary or turns it on or off: {name} and/or {enabled}.
    fun update(ctx: Context, id: String?, patchJson: String?): Boolean {
        val patch = runCatching { JSONObject(patchJson ?: "") }.getOrNull() ?: return false
        val lang = listed(ctx).firstOrNull { it.optString("id") == id }?.optString("lang") ?: return false
        val name = patch.optString("name").trim().take(200)
        NativeStore.of(ctx).updateArray(key(lang)) { list ->
            for (i in 0 until list.length()) list.optJSONObject(i)?.takeIf { it.optString("id") == id }?.let {
                if (name.isNotEmpty()) it.put("name", name)
                if (patch.opt("enabled") is Boolean) it.put("enabled", patch.getBoolean("enabled"))
            }
            list
        }
        return true
    }

    // Unlists a dictionary and deletes its rows; false when there was none.
    fun remove(ctx: Context, id: String?): Boolean {
        if (id == null) return false
        val wasAdding = adding.remove(id) != null
        val lang = listed(ctx).firstOrNull { it.optString("id") == id }?.optString("lang")
        if (lang != null) NativeStore.of(ctx).updateArray(key(lang)) { list ->
            JSONArray().apply { for (i in 0 until list.length()) list.opt(i).takeIf { (it as? JSONObject)?.optString("id") != id }?.let { put(it) } }
        }
        openDb(ctx).delete("entries", "dict = ?", arrayOf(id))
        return wasAdding || lang != null
    }

    // The language's dictionaries, in the order they were added.
    fun list(ctx: Context, lang: String?): String {
        if (lang == null || !lang.matches(LANGUAGE)) return "[]"
        return (NativeStore.of(ctx).get(listOf(key(lang))).optJSONArray(key(lang)) ?: JSONArray()).toString()
    }

    // {words: [...]} looked up in the language's enabled dictionaries, on t and then on s.
    // Returns { word: [{id, t, s, raw}, ...] } for each word found, dictionaries in list order.
    fun query(ctx: Context, lang: String?, queryJson: String?): String {
        val out = JSONObject()
        val words = runCatching { JSONObject(queryJson ?: "").getJSONArray("words") }.getOrNull() ?: return out.toString()
        val ids = runCatching { JSONArray(list(ctx, lang)) }.getOrDefault(JSONArray()).let { a ->
            List(a.length()) { a.optJSONObject(it) }.filterNotNull().filter { it.optBoolean("enabled", true) }.map { it.optString("id") }
        }
        if (ids.isEmpty()) return out.toString()
        val database = openDb(ctx)
        for (i in 0 until words.length()) {
            val w = words.optString(i)
            if (w.isEmpty() || out.has(w)) continue
            val hits = JSONArray()
            for (id in ids) {
                if (hits.length() >= MAX_HITS) break
                database.rawQuery(
                    "SELECT t, s, r FROM entries WHERE dict = ? AND t = ?" +
                    " UNION ALL SELECT t, s, r FROM entries WHERE dict = ? AND s = ? AND t != ? LIMIT ?",
                    arrayOf(id, w, id, w, w, (MAX_HITS - hits.length()).toString())
                ).use { c ->
                    while (c.moveToNext()) hits.put(JSONObject().put("id", id).put("t", c.getString(0)).put("s", c.getString(1)).put("raw", c.getString(2)))
                }
            }
            if (hits.length() > 0) out.put(w, hits)
        }
        return out.toString()
    }
}
