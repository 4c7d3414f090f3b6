package se.fennotra.app

import org.json.JSONArray

/**
 * The store as one SQLite table: each entry its own rows, with `part`
 * ordering the chunks of values longer than [CHUNK].
 */
class StoreRows(private val sql: Sql) {

    /** The few statements the store needs, over whatever driver runs them. */
    interface Sql {
        fun exec(statement: String, vararg args: Any)
        fun query(query: String, args: Array<String>, each: (row: List<String?>) -> Unit)
        fun transaction(block: () -> Unit)
    }

    init {
        // WITHOUT ROWID keys the rows by (k, part), so one key's chunks sit together in part
        // order.
        sql.exec("CREATE TABLE IF NOT EXISTS items (k TEXT NOT NULL, part INTEGER NOT NULL, v TEXT NOT NULL, PRIMARY KEY (k, part)) WITHOUT ROWID")
        sql.exec("CREATE TABLE IF NOT EXISTS info (name TEXT PRIMARY KEY, value TEXT NOT NULL)")
    }

    fun readAll(): MutableMap<String, String> {
        val parts = LinkedHashMap<String, StringBuilder>()
        // ORDER BY part makes the chunks append in order, so each value comes back whole.
        sql.query("SELECT k, v FROM items ORDER BY k, part", emptyArray()) { row ->
            val key = row[0] ?: return@query
            parts.getOrPut(key, ::StringBuilder).append(row[1].orEmpty())
        }
        return LinkedHashMap<String, String>().also { all ->
            for ((key, value) in parts) all[key] = value.toString()
        }
    }

    fun read(keys: Collection<String>): MutableMap<String, String> {
        val parts = LinkedHashMap<String, StringBuilder>()
        // Duplicates are dropped so no key's chunks are appended twice. An empty collection runs
        // no query and yields an empty map.
        for (batch in keys.distinct().chunked(QUERY_BATCH)) {
            val marks = batch.joinToString(",") { "?" }
            sql.query(
                "SELECT k, v FROM items WHERE k IN ($marks) ORDER BY k, part",
                batch.toTypedArray(),
            ) { row ->
                val key = row[0] ?: return@query
                parts.getOrPut(key, ::StringBuilder).append(row[1].orEmpty())
            }
        }
        return LinkedHashMap<String, String>().also { all ->
            for ((key, value) in parts) all[key] = value.toString()
        }
    }

    fun write(put: Map<String, String>, gone: Collection<String>) {
        // Nothing to change, so no transaction is opened.
        if (put.isEmpty() && gone.isEmpty()) return
        sql.transaction {
            // Deletes run first, so a key in both gone and put ends up holding its put value.
            for (key in gone) sql.exec("DELETE FROM items WHERE k = ?", key)
            for ((key, value) in put) {
                // Clearing every old part first keeps a shorter new value from picking up leftover
                // chunks.
                sql.exec("DELETE FROM items WHERE k = ?", key)
                insert(key, value)
            }
        }
    }

    fun writeChecked(put: Map<String, String>, gone: Collection<String>, check: () -> Boolean): Boolean {
        return try {
            sql.transaction {
                for (key in gone) sql.exec("DELETE FROM items WHERE k = ?", key)
                for ((key, value) in put) {
                    sql.exec("DELETE FROM items WHERE k = ?", key)
                    insert(key, value)
                }
                // The check sees the new rows. CheckFailed leaves the block and becomes false
                // here; any other exception propagates.
                if (!check()) throw CheckFailed()
            }
            true
        } catch (ignored: CheckFailed) {
            false
        }
    }

    fun replaceAll(rows: Map<String, String>) {
        sql.transaction {
            sql.exec("DELETE FROM items")
            for ((key, value) in rows) insert(key, value)
            // The marker is written in the same transaction as the rows, so moved() reports true
            // only alongside them.
            sql.exec(
                "INSERT OR REPLACE INTO info (name, value) VALUES (?, ?)",
                MOVED, System.currentTimeMillis().toString(),
            )
        }
    }

    /** One range lookup, not the whole table walked. */
    fun hasKeyStartingWith(prefix: String): Boolean {
        var found = false
        // The prefix must not be empty, since last() throws on an empty string. For "ab" the range
        // is "ab" up to, but not including, "ac".
        sql.query(
            "SELECT k FROM items WHERE k >= ? AND k < ? LIMIT 1",
            // The range ends just past everything carrying the prefix.
            arrayOf(prefix, prefix.dropLast(1) + (prefix.last() + 1).toChar()),
        ) { found = true }
        return found
    }

    /** Whether the one-time move out of JSON has already happened. */
    fun moved(): Boolean {
        var moved = false
        // Any marker row counts; its value is never read.
        sql.query("SELECT value FROM info WHERE name = ?", arrayOf(MOVED)) { moved = true }
        return moved
    }

    private fun insert(key: String, text: String) {
        var at = 0
        var part = 0
        // An empty text still gets one empty row at part 0, so the key stays present.
        while (true) {
            var end = minOf(text.length, at + CHUNK)
            // Never split a surrogate pair across two rows.
            if (end < text.length && end > at + 1 && text[end - 1].isHighSurrogate()) end--
            sql.exec("INSERT INTO items (k, part, v) VALUES (?, ?, ?)", key, part, text.substring(at, end))
            part++
            if (end >= text.length) break
            at = end
        }
    }

    private class CheckFailed : RuntimeException("check failed")

    companion object {
        /** Longest piece of a value stored in one row. */
        const val CHUNK = 256 * 1024

        /** Keys bound per IN query, kept under SQLite's parameter limit. */
        private const val QUERY_BATCH = 500

        private const val MOVED = "movedFromJson"
    }
}

/** [value] as JSON text, without the brackets of the array around it. */
fun textOf(value: Any?) = JSONArray().put(value).toString().substring(1, JSONArray().put(value).toString().length - 1)
