package se.fennotra.app

import android.content.Context
import android.util.Log

import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

import se.fennotra.app.sync.MapPatch
import se.fennotra.app.sync.SettingsSync
import se.fennotra.app.sync.Snapshot

// The in-memory store over the database rows. Every read and write of store keys
// goes through here; writes reach the database from a background save thread.
class NativeStore(
    private val dir: File,
    // How to open the database. A closure, so that building the store does not open it.
    private val openRows: () -> StoreRows,
) {
    private constructor(context: Context) :
        this(context.filesDir, { StoreRows(AndroidSql(File(context.filesDir, DATABASE))) })

    companion object {
        const val DATABASE = "store.db"
        private const val SAVE_DELAY_MS = 500L

        @Volatile
        private var instance: NativeStore? = null

        // The process's store. Built on first use and then shared.
        fun of(context: Context): NativeStore {
            // Fast path without locking; instance is volatile, so a published store is seen fully
            // built.
            instance?.let { return it }
            return synchronized(this) {
                // applicationContext, so the shared store never holds on to an Activity.
                instance ?: NativeStore(context.applicationContext).also { instance = it }
            }
        }
    }

    // The opened rows, published by load() once the store has been read; null while
    // unloaded or when reading failed.
    @Volatile
    private var rows: StoreRows? = null

    // The one open, shared by every caller. A failure is kept rather than retried,
    // and laziness makes concurrent first callers share one attempt.
    private val openedRows by lazy { runCatching { openRows() } }

    // The parsed store, loaded on first use.
    private var cache: JSONObject? = null

    // Called after a write that touches any non-safety key.
    @Volatile
    var onWrite: (() -> Unit)? = null

    // Called after every write with the written keys and the write count after it.
    @Volatile
    var onKeysWritten: ((Collection<String>, Long) -> Unit)? = null

    // The stored text of each key as last read or written, so that unchanged values are
    // handed out and saved back verbatim instead of being re-serialized.
    private val texts = HashMap<String, String>()

    private val lock = Any()

    // Keys changed in memory but not yet written to the database.
    private val owed = LinkedHashSet<String>()
    private var saveQueued = false
    private val fileLock = Any()
    /**
     * Daemon, so this thread does not keep the process alive. Keys still owed at exit are not
     * written unless flush() or saveNow() ran.
     */
    private val saver = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "fennotra-store-save").apply { isDaemon = true }
    }

    // Counts writes; set() and remove() return it.
    @Volatile
    var writes = 0L
        private set

    // Counts writes that moved data, starting from the current time. awaitChange() waits on it.
    @Volatile
    var changes = System.currentTimeMillis()
        private set

    // Wakes awaitChange() waiters when changes moves.
    private val signal = ReentrantLock()
    private val changed = signal.newCondition()

    // Prefix of every revision, new for each process run.
    private val epoch = UUID.randomUUID().toString().take(8)

    // Whether a store file or legacy list rows are still waiting to be moved. False once
    // the store is loaded.
    fun movePending(): Boolean {
        synchronized(lock) {
            if (cache != null) return false
            // A remaining store file alone means a move is still due.
            if (!File(dir, "store.json").exists()) {
                // If the database cannot be opened, no legacy rows are reported and no move is
                // pending.
                return runCatching {
                    openedRows.getOrThrow().let { r ->
                        Drawers.LISTS.any { r.hasKeyStartingWith(Drawers.legacyKey("", it)) }
                    }
                }.getOrDefault(false)
            }
            return true
        }
    }

    fun loadNow() {
        load()
    }

    // Reads the store once: moves it into the database where needed, folds the legacy
    // per-list pages, then parses every row.
    private fun load(): JSONObject = synchronized(lock) {
        cache?.let { return it }
        val raw = runCatching {
            val r = openedRows.getOrThrow()
            // rows is published only after StoreMove succeeded, so a failed read never gets a
            // database to save into.
            StoreMove.load(dir, r).also { rows = r }
        }.getOrElse {
            // Start empty; rows stays null, so nothing is written over the unread store.
            runCatching { Log.e("fennotra", "store could not be read; nothing will be saved this run", it) }
            mutableMapOf<String, String>()
        }
        rows?.let { r ->
            LegacyFold.run(raw, r).also { outcome ->
                outcome.failed.forEach { (k, err) ->
                    runCatching { Log.w("fennotra", "drawers: $k not folded: $err") }
                }
                if (outcome.folded.isNotEmpty())
                    runCatching { Log.i("fennotra", "drawers: folded ${outcome.folded}") }
            }
        }
        val j = JSONObject()
        raw.forEach { (k, v) ->
            // A row that no longer parses is left out of the cache.
            val parsed = runCatching { JSONTokener(v).nextValue() }.getOrNull() ?: return@forEach
            j.put(k, parsed)
            texts[k] = v
        }
        return j.also { cache = it }
    }

    // The given keys as JSON; all keys without an argument. Missing keys are simply absent.
    // Values handed out this way lose their stored text, as the caller may change them.
    fun get(keys: List<String>?): JSONObject = synchronized(lock) {
        val cache = load()
        // The all-keys path parses a fresh copy from text, so no cached object is shared and
        // stored texts are kept.
        if (keys == null) return JSONObject(getText(null))
        JSONObject().also { j ->
            for (k in keys) {
                cache.opt(k)?.let {
                    j.put(k, it)
                    texts.remove(k)
                }
            }
        }
    }

    // Every key name.
    fun keys(): List<String> = synchronized(lock) { load().keys().asSequence().toList() }

    // The given keys (all keys without an argument) as JSON text in one string, using the
    // stored text of each value where it is known.
    fun getText(keys: List<String>?): String = synchronized(lock) {
        val cache = load()
        val out = StringBuilder("{")
        (keys ?: cache.keys().asSequence().toList()).forEach { k ->
            cache.opt(k)?.let {
                if (out.length > 1) out.append(',')
                out.append(JSONObject.quote(k)).append(':')
                out.append(texts[k] ?: textOf(it))
            }
        }
        out.append('}')
        out.toString()
    }

    // Writes the given keys; raw carries their exact texts where known. A key counts as a
    // change when travelling data really differs (by text when both texts are known,
    // otherwise by JSON value) or when SettingsSync sees it moved. A quiet write still
    // lands but never counts as a change.
    fun set(items: JSONObject, raw: Map<String, String>? = null, quiet: Boolean = false): Long = synchronized(lock) {
        val cache = load()
        val names = items.keys().asSequence().toList()
        val movedByItems = !quiet && names.any { k ->
            val text = texts[k]
            val incoming = raw?.get(k)
            (Snapshot.travels(k) && !(if (text != null && incoming != null) text == incoming else sameJson(cache.opt(k), items.opt(k)))) ||
            SettingsSync.moved(k, cache.opt(k), items.opt(k))
        }
        names.forEach { k ->
            cache.put(k, items.opt(k))
            val incoming = raw?.get(k)
            if (incoming != null) {
                texts[k] = incoming
            } else {
                texts.remove(k)
            }
        }
        persist(cache, names, movedByItems)
        writes
    }

    // Deletes the keys that exist. Returns the write count, or -1 when nothing was there.
    fun remove(keys: List<String>): Long = synchronized(lock) {
        val cache = load()
        val removed = mutableListOf<String>()
        for (k in keys) {
            if (cache.has(k)) {
                cache.remove(k)
                texts.remove(k)
                removed += k
            }
        }
        if (removed.isEmpty()) -1 else {
            // Removing a key counts as a change only when a travelling key goes.
            persist(cache, removed, removed.any { Snapshot.travels(it) })
            writes
        }
    }

    fun update(key: String, block: (JSONObject) -> JSONObject) = synchronized(lock) {
        val cache = load()
        // An absent or non-object value starts the block from an empty object.
        val current = cache.optJSONObject(key) ?: JSONObject()
        // Travelling keys count as a change when their text changed.
        val old = if (Snapshot.travels(key)) current.toString() else null
        // Synced settings also count when SettingsSync sees them moved. The copy is taken
        // first because the block may change the current object in place.
        val beforeModel = when (key) {
            "settings", "backupPassphrase" -> JSONObject(current.toString())
            else -> null
        }
        // old and beforeModel were taken before this call, so changes the block makes to current
        // in place still register.
        val next = block(current)
        cache.put(key, next)
        texts.remove(key)
        persist(cache, listOf(key),
            (old != null && old != next.toString()) ||
            (beforeModel != null && SettingsSync.moved(key, beforeModel, next)))
    }

    fun updateArray(key: String, block: (JSONArray) -> JSONArray) = synchronized(lock) {
        val cache = load()
        val current = cache.optJSONArray(key) ?: JSONArray()
        val old = if (Snapshot.travels(key)) current.toString() else null
        val next = block(current)
        cache.put(key, next)
        texts.remove(key)
        persist(cache, listOf(key), old != null && old != next.toString())
    }

    // A fingerprint of the given keys: the run's epoch and the latest write count among them.
    fun revision(keys: Collection<String>): String = synchronized(lock) {
        // Keys written at counts 3 and 7 give "<epoch>-7". A key never written this run counts as
        // 0. A revision from an earlier run never matches, because its epoch differs.
        val max = keys.maxOfOrNull { lastWritten[it] ?: 0L } ?: 0L
        "$epoch-$max"
    }

    // The write count at which each key was last written.
    private val lastWritten = HashMap<String, Long>()

    // Values and revision read under one lock.
    fun getWithRevision(keys: List<String>, guarded: Collection<String>): Pair<JSONObject, String> =
        synchronized(lock) { get(keys) to revision(guarded) }

    fun getTextWithRevision(keys: List<String>): Pair<String, String> =
        synchronized(lock) { getText(keys) to revision(keys) }

    fun setIfUnchanged(guarded: Collection<String>, expected: String, items: JSONObject): Long? =
        synchronized(lock) {
            // Returns null without writing when a guarded key was written since expected was
            // taken.
            if (revision(guarded) != expected) null else set(items)
        }

    // Writes items and the patched keys in one set(), unless the guarded keys moved away
    // from the expected revision. A null expectation always writes.
    fun patchIfUnchanged(
        guarded: Collection<String>,
        expected: String?,
        items: JSONObject,
        patch: Map<String, MapPatch>,
        quiet: Boolean = false,
    ): Pair<Long, String>? = synchronized(lock) {
        if (expected != null && revision(guarded) != expected) return null
        val all = load()
        val merged = JSONObject()
        items.keys().forEach { merged.put(it, items.get(it)) }
        patch.forEach { (key, p) -> merged.put(key, p.applyTo(all.optJSONObject(key))) }
        (if (merged.length() > 0) set(merged, quiet = quiet) else writes) to revision(guarded)
    }

    // Counts the write, wakes change waiters and listeners, and queues the keys for a
    // delayed save. The caller holds the lock.
    private fun persist(all: JSONObject, keys: Collection<String>, moved: Boolean) {
        writes++
        keys.forEach { lastWritten[it] = writes }
        if (moved) {
            changes++
            signal.withLock { changed.signalAll() }
        }
        // onWrite only for writes that touch a non-safety key.
        if (keys.any { !Drawers.isSafetyKey(it) }) onWrite?.invoke()
        onKeysWritten?.invoke(keys, writes)
        // One save per quiet spell, not one per write.
        owed.addAll(keys)
        if (!saveQueued) {
            saveQueued = true
            // The delay runs from the first write after the last save. Writes within those 500 ms
            // share one save, and later writes do not push it back.
            saver.schedule(Runnable { save() }, SAVE_DELAY_MS, TimeUnit.MILLISECONDS)
        }
    }

    // Saves the pending keys now, on the save thread.
    fun flush() {
        // Runs after any save already queued on the save thread. It does not wait for the write.
        saver.execute { save() }
    }

    // Saves the pending keys on the calling thread.
    internal fun saveNow() = save()

    // Writes the pending keys to the database. Without rows, or when the write fails,
    // they go back into the queue for the next save.
    private fun save() {
        // fileLock keeps saves one at a time, so a flush and a delayed save cannot reach the
        // database out of order. The database write runs outside lock, so writers are not held up
        // by it. Lock order is always fileLock, then lock.
        synchronized(fileLock) {
            val toPersist: Map<String, String>
            val toRemove: List<String>
            val rows: StoreRows?
            synchronized(lock) {
                // Cleared before owed is taken, so a write landing after this point queues a fresh
                // save.
                saveQueued = false
                if (owed.isEmpty()) return
                val cache = cache ?: return // still unloaded: nothing to hand over
                val put = mutableMapOf<String, String>()
                val drop = mutableListOf<String>()
                owed.forEach { key ->
                    if (cache.has(key)) put[key] = texts[key] ?: textOf(cache.get(key)) else drop += key
                }
                owed.clear()
                toPersist = put
                toRemove = drop
                rows = this.rows
            }
            val written = rows?.let { r -> runCatching { r.write(toPersist, toRemove) }.isSuccess } ?: false
            // Keys put back here get no save of their own. They wait for the next write's delayed
            // save, a flush() or saveNow().
            if (!written) synchronized(lock) {
                owed.addAll(toPersist.keys)
                owed.addAll(toRemove)
            }
        }
    }

    // Sleeps until changes moves away from `since`, giveUp() returns true or the timeout
    // runs out. Returns changes.
    fun awaitChange(since: Long, timeoutMs: Long, giveUp: () -> Boolean): Long {
        var left = TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        signal.withLock {
            // Looping covers spurious wakeups. giveUp() is only checked when the thread wakes, so
            // wakeWaits() is how a waiter gets it re-checked.
            while (changes == since && !giveUp() && left > 0L) {
                left = changed.awaitNanos(left)
            }
        }
        return changes
    }

    // Wakes all awaitChange() waiters.
    fun wakeWaits() = signal.withLock {
        changed.signalAll()
    }

    // Runs block under the lock and returns changes before and after it around its result.
    fun <T> counted(block: () -> T): Triple<Long, T, Long> = synchronized(lock) {
        // No other thread can write while lock is held, so a difference between the two counts
        // comes from writes inside block.
        val before = changes; val value = block(); Triple(before, value, changes)
    }

    fun <T> locked(block: () -> T): T = synchronized(lock) { block() }

    // Compares JSON values by content: key order does not matter, numbers compare by value,
    // and null, "" and empty containers are all alike. The same JSONObject or JSONArray
    // instance on both sides counts as different.
    private fun sameJson(a: Any?, b: Any?): Boolean {
        // null on one side matches "" or an empty container on the other.
        if (a == null || b == null) return blank(a) && blank(b)
        // get() hands out the cached objects themselves, so a caller may change one in place and
        // pass it back to set(). Comparing it with itself would then hide that change, so it
        // counts as different.
        if (a === b) return a !is JSONObject && a !is JSONArray
        if (a is JSONObject && b is JSONObject)
            return a.length() == b.length() &&
                a.keys().asSequence().all { b.has(it) && sameJson(a.get(it), b.get(it)) }
        if (a is JSONArray && b is JSONArray)
            return a.length() == b.length() &&
                (0 until a.length()).all { sameJson(a.get(it), b.get(it)) }
        // 1 and 1.0 compare equal.
        if (a is Number && b is Number) return a.toDouble() == b.toDouble()
        return a == b
    }

    private fun blank(value: Any?): Boolean =
        value == null || value == "" ||
            (value is JSONObject && value.length() == 0) ||
            (value is JSONArray && value.length() == 0)
}
