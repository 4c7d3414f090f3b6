/*
 * Bridges the app to AnkiDroid's flashcard ContentProvider. submit takes an AnkiConnect-style
 * action name and JSON params and runs the action on one background thread inside a per-request
 * Session. It then hands back an envelope holding either the result or an error code. run sends
 * each action to a helper that reads or writes the notes, cards, models, decks, schedule and media
 * tables. The Session holds the provider client and caches models and decks until a write calls
 * forget. Caught exceptions are turned into AnkiError codes by failureOf, and multi stops a batch
 * only on the codes in SYSTEMIC. Apart from that, post, take and waiting form a bounded,
 * synchronized queue of checked entries coming from the page.
 */
package se.fennotra.app

import android.content.ContentProviderClient
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.RemoteException
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.Closeable
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

// AnkiDroid reached through its ContentProvider, answering AnkiConnect-style actions.
object AnkiDroid {
    /**
     * Used to look up install time and version and to pin the browser intent, and used as the
     * fallback target of the sound file's read grant.
     */
    const val PACKAGE = "com.ichi2.anki"
    /**
     * installed() checks that this authority resolves, and every table Uri below is built under
     * it.
     */
    private const val AUTHORITY = "com.ichi2.anki.flashcards"
    /**
     * Runtime permission that granted() checks and that version() requires before probing the
     * provider.
     */
    const val PERMISSION = "com.ichi2.anki.permission.READ_WRITE_DATABASE"

    /**
     * Root of the table Uris; each table is one path segment under it, and per-row Uris such as
     * notes/<id>/cards/<ord> extend those segments.
     */
    private val ROOT: Uri = Uri.parse("content://$AUTHORITY")
    private val NOTES: Uri = Uri.withAppendedPath(ROOT, "notes")
    private val CARDS: Uri = Uri.withAppendedPath(ROOT, "cards")
    private val MODELS: Uri = Uri.withAppendedPath(ROOT, "models")
    private val DECKS: Uri = Uri.withAppendedPath(ROOT, "decks")
    private val SCHEDULE: Uri = Uri.withAppendedPath(ROOT, "schedule")
    private val MEDIA: Uri = Uri.withAppendedPath(ROOT, "media")

    // AnkiDroid separates note fields with 0x1F and tags with spaces.
    private val FIELD_SEPARATOR = 31.toChar().toString()

    // Only sounds are handed to AnkiDroid, through a temporary shared file.
    private const val SOUND_MAX_BYTES = 16 * 1024 * 1024
    /**
     * Extensions are compared after lowercasing, so a file named Word.MP3 passes.
     */
    private val SOUND_EXTS = setOf("mp3", "wav", "m4a", "ogg")
    /**
     * Subfolder of the app cache where a sound file lives only for the length of one insert.
     */
    private const val SOUND_DIR = "anki-media"

    private const val ANSWERED = 3       // ease reported for every known review
    /**
     * Example: 1,000 requested ids run as three queries of 400, 400 and 200.
     */
    private const val ID_CHUNK = 400     // ids per provider query

    // The AnkiConnect API version this answers as.
    private const val ANKI_CONNECT_VERSION = 6

    /**
     * True when the package manager resolves AnkiDroid's provider authority; this says nothing
     * about whether the permission is held.
     */
    fun installed(context: Context): Boolean =
        context.packageManager.resolveContentProvider(AUTHORITY, 0) != null

    fun granted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, PERMISSION) == PackageManager.PERMISSION_GRANTED

    /**
     * First install time in epoch milliseconds, or 0 when AnkiDroid is absent or cannot be looked
     * up.
     */
    fun installedAt(context: Context): Long = runCatching {
        context.packageManager.getPackageInfo(PACKAGE, 0).firstInstallTime
    }.getOrDefault(0L)

    /**
     * Null when the package is absent or reports no version name.
     */
    fun versionName(context: Context): String? = runCatching {
        context.packageManager.getPackageInfo(PACKAGE, 0).versionName
    }.getOrNull()

    // Opens AnkiDroid's card browser, on the given search if there is one.
    fun browser(search: String?): Intent {
        val uri = Uri.Builder().scheme("anki").authority("x-callback-url").path("/browser")
        if (search != null && search.isNotBlank()) uri.appendQueryParameter("search", search)
        // Setting the package makes the intent resolve only to AnkiDroid, not to other apps that
        // handle the anki scheme.
        return Intent(Intent.ACTION_VIEW, uri.build()).setPackage(PACKAGE)
    }

    // Entries posted by the page, held until the page takes them all at once.
    private const val QUEUE_MAX = 1000
    /**
     * 4 MiB is 4,194,304 characters, counted on the JSON as posted.
     */
    private const val QUEUE_MAX_CHARS = 4 * 1024 * 1024
    /**
     * Guarded by the queue's monitor together with the deque, and reset only by take().
     */
    private var queuedChars = 0
    private val queue = ArrayDeque<JSONObject>()

    /**
     * Returns false when the entry fails validation or the queue is full; the entry is then
     * dropped rather than kept waiting.
     */
    fun post(json: String?): Boolean {
        val entry = postable(json) ?: return false
        // The charge is the raw posted length, not the size of the rebuilt entry. Example: with
        // 4,194,000 characters queued, a 500-character post is refused, since 4,194,500 exceeds
        // 4,194,304.
        val charged = json?.length ?: 0
        synchronized(queue) {
            // Bounded by entry count and by the characters of the posted JSON.
            if (queue.size >= QUEUE_MAX || queuedChars + charged > QUEUE_MAX_CHARS) return false
            queue.addLast(entry)
            queuedChars += charged
        }
        return true
    }

    // Hands over every queued entry and empties the queue.
    fun take(): JSONArray = synchronized(queue) {
        // Entries come out in posting order, and the count and the character charge are cleared
        // together so later posts get the full budget again.
        val out = JSONArray()
        queue.forEach { out.put(it) }
        queue.clear()
        queuedChars = 0
        out
    }

    /**
     * Lets the caller poll without emptying the queue.
     */
    fun waiting(): Boolean = synchronized(queue) { queue.isNotEmpty() }

    /**
     * A post longer than this is refused before any JSON parsing.
     */
    private const val POST_MAX_CHARS = 72_192
    private const val CHECK_ID_MAX = 40
    private const val LANG_MAX = 12
    private const val WORD_MAX = 200
    private const val SENTENCE_MAX = 600
    private const val TRANSLATION_MAX = 600

    // Checks an entry posted by the page and rebuilds it from the known fields only.
    private fun postable(json: String?): JSONObject? {
        if (json == null || json.length > POST_MAX_CHARS) return null
        // Malformed JSON, or JSON whose top level is not an object, yields null here instead of
        // throwing.
        val raw = runCatching { JSONObject(json) }.getOrNull() ?: return null
        val type = raw.opt("type") as? String ?: return null
        // Only these four types pass; any other value, or a type that is not a string, drops the
        // whole entry.
        val kept = when (type) {
            "ankiGraded", "ankiPick", "ankiCheck", "ankiMedia" -> type
            else -> return null
        }
        val lang = raw.opt("lang") as? String ?: return null
        val word = raw.opt("word") as? String ?: return null
        // A 13-character lang or a 201-character word refuses the entry, as does an empty one.
        if (lang.isEmpty() || lang.length > LANG_MAX || word.isEmpty() || word.length > WORD_MAX) return null
        val out = JSONObject().put("type", kept).put("lang", lang).put("word", word)
        // A check keeps only its id beside type, lang and word; every other field the page sent is
        // dropped.
        if (type == "ankiCheck") {
            val checkId = raw.opt("id") as? String ?: return null
            if (checkId.isEmpty() || checkId.length > CHECK_ID_MAX) return null
            return out.put("id", checkId)
        }
        // A media entry needs a usable edited sentence; if editedSentence refuses it, the whole
        // entry is refused.
        if (type == "ankiMedia") return out.put("sentence", editedSentence(raw.opt("sentence")) ?: return null)
        val chosen = raw.opt("chosen")
        // chosen is kept only for ankiPick, and only as a non-empty array within CHOSEN_MAX_CHARS;
        // otherwise it is left out while the entry still passes.
        if (type == "ankiPick" && chosen is JSONArray && chosen.length() > 0 &&
            // measured without the escaped slashes JSONArray writes
            chosen.toString().replace("\\/", "/").length <= CHOSEN_MAX_CHARS) out.put("chosen", chosen)
        // Only the boolean true keeps fresh; a string "true" or the number 1 is dropped.
        if (type == "ankiPick" && raw.opt("fresh") == true) out.put("fresh", true)
        val sentenceValue = raw.opt("sentence")
        // A missing or null sentence is stored as an explicit JSON null, so readers always find
        // the key.
        if (sentenceValue == null || sentenceValue == JSONObject.NULL) return out.put("sentence", JSONObject.NULL)
        // Any other non-object sentence, such as a bare string, refuses the entry.
        if (sentenceValue !is JSONObject) return null
        val text = sentenceValue.opt("t") as? String ?: return null
        // The text is kept untrimmed up to 600 characters, and an empty text is allowed on this
        // path.
        if (text.length > SENTENCE_MAX) return null
        val sentence = JSONObject().put("t", text)
        val askedAt = intOf(sentenceValue.opt("a"))
        val askedLength = intOf(sentenceValue.opt("l"))
        // The marked span is copied only when a and l are both exact integers; otherwise the
        // sentence is kept without a span.
        if (askedAt != null && askedLength != null) sentence.put("a", askedAt).put("l", askedLength)
        return out.put("sentence", sentence)
    }

    // A sentence edited by the user: trimmed, capped, and the marked span kept only when it
    // lies inside the text.
    private fun editedSentence(value: Any?): JSONObject? {
        if (value !is JSONObject) return null
        // Whitespace is trimmed before the length checks, so the span is judged against the
        // trimmed text.
        val text = (value.opt("t") as? String)?.trim() ?: return null
        if (text.isEmpty() || text.length > SENTENCE_MAX) return null
        val sentence = JSONObject().put("t", text)
        val askedAt = intOf(value.opt("a"))
        val askedLength = intOf(value.opt("l"))
        // Example: for the 10-character text "hej på dig", a=4 and l=2 end at 6 and are kept,
        // while a=8 and l=5 end at 13 and are dropped. The sum is taken in Long so a huge l cannot
        // wrap around.
        if (askedAt != null && askedLength != null && askedAt >= 0 && askedLength > 0 &&
            askedAt.toLong() + askedLength <= text.length) sentence.put("a", askedAt).put("l", askedLength)
        // A missing, non-string or blank translation is left out, and a longer one is cut to 600
        // characters rather than refused.
        val translation = (value.opt("tr") as? String)?.trim().orEmpty()
        if (translation.isNotEmpty()) sentence.put("tr", translation.take(TRANSLATION_MAX))
        return sentence
    }

    // JSON numbers may arrive as Int, Long or Double; only exact integers in Int range count.
    private fun intOf(value: Any?): Int? = when (value) {
        is Int -> value
        is Long -> if (value in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) value.toInt() else null
        is Double -> if (value % 1.0 == 0.0 && value >= Int.MIN_VALUE && value <= Int.MAX_VALUE)
            // Examples: 7 and 7L give 7, 7.0 gives 7, 7.5 gives null, and 3,000,000,000L gives
            // null because it is beyond Int range.
            value.toInt() else null
        else -> null
    }

    /**
     * The order of field names is the position of each value inside a note's flds string.
     */
    private class Model(val id: Long, val name: String, val fields: List<String>)
    /**
     * ord is the template's ordinal and is used as the last path segment when updating it.
     */
    private class Template(val ord: Int, val name: String, val front: String, val back: String)
    /**
     * filtered comes from deck_dyn; addNote and moveCards refuse such a deck as their target.
     */
    private class Deck(val id: Long, val name: String, val filtered: Boolean)

    // All provider work runs off the main thread, one request at a time.
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "fennotra-anki").apply { isDaemon = true }
    }

    /**
     * Measured on the serialized array after the escaped slashes are undone; an array over this
     * size is dropped, but the entry is kept.
     */
    private const val CHOSEN_MAX_CHARS = 64_000

    // Reads every row; fewer rows than the cursor's count means the provider stopped answering.
    @Suppress("NOTHING_TO_INLINE")
    private inline fun <T> each(cursor: Cursor, row: (Cursor) -> T): List<T> {
        val out = mutableListOf<T>()
        // row runs once per row while moveToNext succeeds; the caller still owns the cursor and
        // closes it.
        while (cursor.moveToNext()) out.add(row(cursor))
        // The message lambda throws the AnkiError itself, so a short read surfaces as code closed
        // rather than as IllegalArgumentException. Example: a count of 50 with only 30 rows read
        // fails here.
        require(out.size >= cursor.count) { throw AnkiError("closed", "AnkiDroid stopped answering partway") }
        return out
    }

    // One provider client per request, with models and decks cached until forget().
    private class Session(val context: Context) : Closeable {
        /**
         * Acquired lazily on the first provider() call, so actions that never touch AnkiDroid open
         * no client.
         */
        private var client: ContentProviderClient? = null

        /**
         * A null answer means the authority could not be reached; gone() turns it into closed or
         * missing.
         */
        fun provider(): ContentProviderClient = client ?: (
            context.contentResolver.acquireUnstableContentProviderClient(AUTHORITY) ?: throw gone(context)
        ).also { client = it }

        private var models: List<Model>? = null
        private var decks: List<Deck>? = null

        /**
         * Read once per Session and reused; deck() and createModel() call forget() after
         * inserting, so the next lookup reads again.
         */
        fun models() = models ?: readModels(this).also { models = it }
        fun decks() = decks ?: readDecks(this).also { decks = it }

        // Called after writes that change models or decks.
        fun forget() { models = null; decks = null }

        /**
         * Closes the client only if one was acquired; run { } turns the result into Unit for
         * Closeable.
         */
        override fun close() = client?.close().run { }
    }

    /**
     * Queues the action and returns at once. done later receives {id, ok: true, result} or {id,
     * ok: false, error: {code, detail}} and is called on the worker thread, not on the caller's.
     */
    fun submit(context: Context, id: Any, action: String, params: JSONObject, done: (JSONObject) -> Unit) {
        worker.execute {
            val envelope = JSONObject().put("id", id)
            try {
                // A fresh Session per request keeps caches from carrying over, and use closes the
                // client even when run throws.
                val result = Session(context).use { run(it, action, params) }
                // A null result, as from updateNoteFields, is sent as JSON null so the result key
                // is always present.
                envelope.put("ok", true).put("result", result ?: JSONObject.NULL)
            } catch (e: Exception) {
                val failure = failureOf(context, e)
                Log.i("fennotra", "AnkiDroid $action: ${failure.code} ${failure.detail}")
                envelope.put("ok", false).put("error", JSONObject().put("code", failure.code).put("detail", failure.detail))
            }
            done(envelope)
        }
    }

    /**
     * SecurityException maps to permission, an IllegalStateException about unconfigured storage to
     * setup, RemoteException to closed or missing, and anything else to anki with its message or
     * class name.
     */
    private fun failureOf(context: Context, e: Exception): AnkiError = when {
        e is AnkiError -> e
        e is SecurityException -> AnkiError("permission", e.message ?: "")
        e is IllegalStateException ->
            if (e.message.orEmpty().contains("storage is not configured")) AnkiError("setup", e.message.orEmpty()) else AnkiError("anki", e.message ?: "IllegalStateException")
        e is RemoteException -> gone(context)
        else -> AnkiError("anki", e.message ?: e.javaClass.simpleName)
    }

    /**
     * Tells an uninstalled AnkiDroid (missing) apart from an installed one that failed to answer
     * (closed).
     */
    private fun gone(context: Context): AnkiError =
        if (installed(context)) AnkiError("closed", "AnkiDroid did not answer") else AnkiError("missing")

    /**
     * Missing or wrongly typed params raise code bad. Results are arrays, objects, ids, true, or
     * null for writes with nothing to report, and unknown names raise unsupported.
     */
    private fun run(s: Session, name: String, p: JSONObject): Any? = when (name) {
        "version" -> version(s)
        "addNote" -> addNote(s, p.optJSONObject("note") ?: throw bad("note"))
        "storeMediaFile" -> storeMediaFile(s, text(p, "filename"), text(p, "data"))
        "updateNoteFields" -> { updateNoteFields(s, p.optJSONObject("note") ?: throw bad("note")); null }
        "multi" -> multi(s, p.optJSONArray("actions") ?: throw bad("actions"))
        "findCards" -> JSONArray(findCards(s, text(p, "query", blankOk = true)))
        "findNotes" -> JSONArray(findNotes(s, text(p, "query", blankOk = true)))
        "cardsInfo" -> cardsInfo(s, ids(p, "cards"))
        "notesInfo" -> notesInfo(s, ids(p, "notes"))
        "getReviewsOfCards" -> reviewsOf(s, ids(p, "cards"))
        "deckNames" -> JSONArray(s.decks().map { it.name })
        "deckNamesAndIds" -> JSONObject().also { all -> s.decks().forEach { all.put(it.name, it.id) } }
        "modelNames" -> JSONArray(s.models().map { it.name })
        "modelNamesAndIds" -> JSONObject().also { all -> s.models().forEach { all.put(it.name, it.id) } }
        "modelFieldNames" -> JSONArray(model(s, text(p, "modelName")).fields)
        "createDeck" -> deck(s, text(p, "deck"), create = true).id
        "changeDeck" -> { moveCards(s, ids(p, "cards"), text(p, "deck")); null }
        "suspend" -> { suspendCards(s, ids(p, "cards")); true }
        "createModel" -> createModel(s, p)
        "modelTemplates" -> modelTemplates(s, model(s, text(p, "modelName")))
        "updateModelTemplates" -> { updateModelTemplates(s, p.optJSONObject("model") ?: throw bad("model")); null }
        "unsuspend" -> throw AnkiError(
            code = "unsupported",
            detail = "AnkiDroid cannot unsuspend a card for another app",
        )
        else -> throw AnkiError(code = "unsupported", detail = "unsupported action: $name")
    }

    /**
     * Runs the actions in order in the caller's Session, so a deck created by one action is
     * visible to the next. Each output entry has result and error, one of them null.
     */
    private fun multi(s: Session, actions: JSONArray): JSONArray {
        val out = JSONArray()
        for (i in 0 until actions.length()) {
            val entry = JSONObject()
            try {
                // A non-object entry becomes a per-action error, and missing params are treated as
                // an empty object.
                val action = actions.optJSONObject(i) ?: throw bad("actions")
                val value = run(s, action.optString("action"), action.optJSONObject("params") ?: JSONObject())
                entry.put("result", value ?: JSONObject.NULL).put("error", JSONObject.NULL)
            } catch (e: Exception) {
                val failure = failureOf(s.context, e)
                // Failures of the whole connection end the batch; the rest become per-action errors.
                if (failure.code in SYSTEMIC) throw failure
                // The error is a plain string: the detail, or the code when the detail is empty.
                entry.put("result", JSONObject.NULL)
                    .put("error", failure.detail.ifEmpty { failure.code })
            }
            out.put(entry)
        }
        return out
    }

    // Error codes that concern AnkiDroid as a whole rather than a single action.
    private val SYSTEMIC = setOf("missing", "old", "permission", "setup", "busy", "closed")

    // Probes the card columns this bridge reads; an AnkiDroid that rejects them is too old.
    private fun version(s: Session): Int {
        // Checked in this order, so an uninstalled AnkiDroid reports missing even though the
        // permission would also be lacking.
        if (!installed(s.context)) throw AnkiError("missing")
        if (!granted(s.context)) throw AnkiError("permission")
        val cursor = try {
            // The cid:0 search only tests whether the provider accepts these columns; the cursor
            // is then closed unread, and a null cursor means AnkiDroid did not answer.
            s.provider().query(CARDS, arrayOf("_id", "note_id", "ord", "deck_id", "interval", "queue", "last_review_time_secs"), "cid:0", null, null)
        } catch (e: IllegalArgumentException) { throw AnkiError("old", e.message ?: "") } catch (e: UnsupportedOperationException) { throw AnkiError("old", e.message ?: "") }
        (cursor ?: throw gone(s.context)).close()
        return ANKI_CONNECT_VERSION
    }

    private fun readModels(s: Session): List<Model> {
        // Fields are split on the separator, so a model with fields Front and Back yields a
        // two-item list.
        val cursor = s.provider().query(MODELS, arrayOf("_id", "name", "field_names"), null, null, null) ?: throw gone(s.context)
        return cursor.use {
            each(cursor) { row -> Model(row.getLong(0), row.getString(1) ?: "", (row.getString(2) ?: "").split(FIELD_SEPARATOR)) }
        }
    }

    private fun readDecks(s: Session): List<Deck> {
        val cursor = s.provider().query(DECKS, arrayOf("deck_id", "deck_name", "deck_dyn"), null, null, null) ?: throw gone(s.context)
        return cursor.use {
            // deck_dyn is read as a string and counts as filtered for "true" or "1". Decks with a
            // null or empty name are dropped, so they can never be found by name.
            each(cursor) { row -> Deck(row.getLong(0), row.getString(1) ?: "", row.getString(2) == "true" || row.getString(2) == "1") }
        }
            .filter { it.name.isNotEmpty() }
    }

    /**
     * Exact, case-sensitive match, unlike deck lookup; among equal names the first one read wins.
     */
    private fun model(s: Session, name: String): Model =
        s.models().firstOrNull { it.name == name }
            ?: throw AnkiError(code = "anki", detail = "model was not found: $name")

    // Finds a deck by name, ignoring case, and creates it when asked to.
    private fun deck(s: Session, name: String, create: Boolean): Deck {
        // Case is ignored, so asking for Swedish finds an existing swedish and no second deck is
        // made.
        s.decks().firstOrNull { it.name.equals(name, ignoreCase = true) }?.let { return it }
        if (!create) throw AnkiError(code = "anki", detail = "deck was not found: $name")
        // Only the name is inserted; the new deck's id comes back as the last path segment of the
        // returned Uri.
        val inserted = try {
            s.provider().insert(DECKS, ContentValues().apply { put("deck_name", name) })
        } catch (e: IllegalArgumentException) {
            // A refused insert may mean the deck exists after all; look again before failing.
            s.forget()
            // If the deck is still absent after reading again, the original exception is rethrown
            // and ends as code anki.
            return findDeck(s, name) ?: throw e
        }
        // Clearing the cache lets later lookups in the same Session include the new deck.
        s.forget()
        // A null Uri or a non-numeric last segment is treated as AnkiDroid not answering.
        val id = inserted?.lastPathSegment?.toLongOrNull() ?: throw gone(s.context)
        // Built locally rather than read back, and taken as not filtered.
        return Deck(id, name, false)
    }

    private fun findDeck(s: Session, name: String): Deck? =
        s.decks().firstOrNull { it.name.equals(name, ignoreCase = true) }

    private fun createModel(s: Session, p: JSONObject): JSONObject {
        val name = text(p, "modelName")
        val fields = strings(p, "inOrderFields")
        // Field names are joined into one field_names string, so each must be non-blank and free
        // of the separator.
        if (fields.isEmpty() || fields.any { it.isBlank() || it.contains(FIELD_SEPARATOR) }) throw bad("inOrderFields")
        val templates = p.optJSONArray("cardTemplates") ?: throw bad("cardTemplates")
        val given = (0 until templates.length()).map { i ->
            val t = templates.optJSONObject(i) ?: throw bad("cardTemplates")
            // Name and Front must be non-blank strings; Back must be a string but may be blank.
            Triple(text(t, "Name"), text(t, "Front"), text(t, "Back", blankOk = true))
        }
        if (given.isEmpty()) throw bad("cardTemplates")
        // The name clash test is exact and case-sensitive, matching model(), and runs only after
        // all input has been checked.
        if (s.models().any { it.name == name }) throw AnkiError(code = "anki", detail = "Model name already exists")

        val values = ContentValues().apply {
            put("name", name)
            put("field_names", fields.joinToString(FIELD_SEPARATOR))
            // num_cards is the number of templates given, and the loop below updates exactly
            // ordinals 0 to n-1.
            put("num_cards", given.size)
            put("sort_field_index", 0)
        }
        (p.opt("css") as? String)?.let { values.put("css", it) }
        // Only a true isCloze sets type; otherwise type is left out of the insert.
        if (p.optBoolean("isCloze")) values.put("type", 1)
        val uri = s.provider().insert(MODELS, values) ?: throw gone(s.context)
        // The cache is cleared right after the insert, so if a template update then fails, the
        // model stays inserted with only the earlier templates written.
        s.forget()
        val id = uri.lastPathSegment?.toLongOrNull() ?: throw AnkiError(code = "anki", detail = "AnkiDroid answered $uri")
        // The new model's templates are then written one ordinal at a time.
        given.forEachIndexed { ord, (title, front, back) ->
            val row = uri.buildUpon().appendPath("templates").appendPath(ord.toString()).build()
            // In this destructuring, front holds the template's Front and back holds its Back,
            // following the Triple built from the request.
            val part = ContentValues().apply {
                put("card_template_name", title)
                put("question_format", front)
                put("answer_format", back)
            }
            // Each template is addressed as models/<id>/templates/<ord>, with ord its position in
            // cardTemplates; an update that touches no row stops the remaining templates.
            val updated = s.provider().update(row, part, null, null)
            if (updated < 1) throw AnkiError(code = "anki", detail = "AnkiDroid did not take card template $title")
        }
        return JSONObject().put("id", id).put("name", name)
    }

    /**
     * One more path segment after this Uri addresses a single ordinal.
     */
    private fun templatesOf(model: Model): Uri =
        MODELS.buildUpon().appendPath(model.id.toString()).appendPath("templates").build()

    private fun readTemplates(s: Session, model: Model): List<Template> {
        // A null cursor goes through gone(), and the rows are sorted by ordinal whatever order the
        // provider returns.
        val cursor = s.provider().query(
            templatesOf(model),
            arrayOf("ord", "card_template_name", "question_format", "answer_format"),
            null, null, null,
        ) ?: throw gone(s.context)
        return cursor.use {
            each(cursor) { row ->
                Template(row.getInt(0), row.getString(1) ?: "", row.getString(2) ?: "", row.getString(3) ?: "")
            }
        }
            .sortedBy { it.ord }
    }

    /**
     * Keyed by template name, each holding the stored question and answer formats as Front and
     * Back.
     */
    private fun modelTemplates(s: Session, model: Model) = JSONObject().also { out ->
        for (t in readTemplates(s, model)) out.put(t.name, JSONObject().put("Front", t.front).put("Back", t.back))
    }

    private fun updateModelTemplates(s: Session, model: JSONObject) {
        val found = model(s, text(model, "name"))
        val supplied = model.optJSONObject("templates") ?: throw bad("templates")
        val ordOf = readTemplates(s, found).associate { it.name to it.ord }
        // Templates are updated one at a time in key order, so an unknown name found after a
        // successful update leaves the earlier templates changed.
        supplied.keys().forEach { title ->
            val template = supplied.optJSONObject(title) ?: throw bad("templates")
            val ord = ordOf[title] ?: throw AnkiError(code = "anki", detail = "card template was not found: $title")
            val part = ContentValues().apply {
                // A present Front must be a non-blank string, while Back may be blank; a present
                // key that is not a string is refused as bad.
                if (template.has("Front")) put("question_format", text(template, "Front"))
                if (template.has("Back")) put("answer_format", text(template, "Back", blankOk = true))
            }
            // A template giving neither Front nor Back is skipped without touching the provider.
            if (part.size() == 0) return@forEach
            val row = templatesOf(found).buildUpon().appendPath(ord.toString()).build()
            if (s.provider().update(row, part, null, null) < 1) {
                throw AnkiError(code = "anki", detail = "AnkiDroid did not take card template $title")
            }
        }
    }

    private fun findNotes(s: Session, search: String): List<Long> {
        // The search is passed to AnkiDroid as the selection; a null cursor is checked through
        // noneFound instead of failing at once.
        val cursor = s.provider().query(NOTES, arrayOf("_id"), search, null, null) ?: return noneFound(s, search)
        return cursor.use { each(cursor) { it.getLong(0) } }
    }

    // A null note cursor counts as "nothing found" only when the same search finds no cards.
    private fun noneFound(s: Session, search: String): List<Long> {
        // query() throws through gone() if this card search also yields no cursor.
        val cursor = query(s, CARDS, arrayOf("_id"), search)
        val cardCount = cursor.use { it.count }
        // Matching cards imply matching notes, so a null note cursor is treated as a failed
        // answer, not as an empty result.
        if (cardCount > 0) throw AnkiError("closed", "AnkiDroid's note search came back empty")
        return emptyList()
    }

    private fun notesInfo(s: Session, ids: List<Long>): JSONArray {
        // A note whose model id is not cached gets an empty model name and no fields.
        val modelById = s.models().associateBy { it.id }
        // Duplicates are removed before chunking, so each id is queried once, and answers are
        // gathered by note id.
        val out = ids.distinct().chunked(ID_CHUNK).fold(HashMap<Long, JSONObject>()) { acc, chunk ->
            val filter = "nid:${chunk.joinToString(",")}"
            // The same nid: filter drives this card query and the note query below. Example: ids 5
            // and 9 give nid:5,9.
            val cardsOf = query(s, CARDS, arrayOf("_id", "note_id", "ord"), filter).use { cursor ->
                buildMap<Long, MutableList<Long>> {
                    // Rows without a note id are skipped; each kept row is note id, ordinal and
                    // card id.
                    each(cursor) { if (it.isNull(1)) null else Triple(it.getLong(1), it.getInt(2), it.getLong(0)) }
                        .filterNotNull()
                        // each note's cards in template order
                        .sortedBy { it.second }
                        .forEach { (note, _, card) -> getOrPut(note) { mutableListOf() }.add(card) }
                }
            }
            // Not checked at once, so a null cursor can be weighed against the cards found above.
            val notes = s.provider().query(NOTES, arrayOf("_id", "mid", "tags", "flds"), filter, null, null)
            return@fold acc.also { out ->
                notes.use { cursor ->
                    if (cursor == null) {
                        // Cards found with no note cursor means AnkiDroid failed partway; with no
                        // cards either, the chunk simply has no notes.
                        if (cardsOf.isNotEmpty()) throw AnkiError("closed", "AnkiDroid's note search came back empty")
                        return@use
                    }
                    each(cursor) { row ->
                        val id = row.getLong(0)
                        out[id] = noteInfo(id, modelById[row.getLong(1)], row.getString(2) ?: "", row.getString(3) ?: "", cardsOf[id] ?: emptyList())
                    }
                }
            }
        }

        // Output follows the request order, duplicates included, with {} for ids not found.
        // Example: [5, 5, 9] with 9 unknown gives two copies of note 5, then {}.
        return JSONArray(ids.map { out[it] ?: JSONObject() })
    }

    /**
     * Tags are split on single spaces with empty pieces dropped, and fields are keyed by the
     * model's field names along with their value and position.
     */
    private fun noteInfo(id: Long, model: Model?, tags: String, flds: String, cards: List<Long>) = JSONObject()
        .put("noteId", id)
        .put("modelName", model?.name ?: "")
        .put("tags", JSONArray(tags.split(' ').filter { it.isNotEmpty() }))
        .put(
            "fields",
            JSONObject().also { out ->
                val values = flds.split(FIELD_SEPARATOR)
                // Missing trailing values read as "", and values beyond the model's field count
                // are not reported.
                model?.fields?.forEachIndexed { index, name ->
                    out.put(name, JSONObject().put("value", values.getOrElse(index) { "" }).put("order", index))
                }
            },
        )
        .put("cards", JSONArray(cards))

    // Adds a note with fields in the model's order, then moves its cards into the asked deck.
    private fun addNote(s: Session, note: JSONObject): Long {
        // The model must exist under this exact name, and the deck must already exist, since it is
        // not created here.
        val model = model(s, text(note, "modelName"))
        val deck = deck(s, text(note, "deckName"), create = false)
        if (deck.filtered) throw AnkiError(code = "anki", detail = "Cards cannot be moved to a filtered deck")
        val fields = note.optJSONObject("fields") ?: JSONObject()
        // Fields that are missing or null become "", and other values use their JSON text, so the
        // number 3 becomes "3"; any separator is stripped.
        val values = model.fields.map { name -> fields.opt(name).let { if (it == null || it === JSONObject.NULL) "" else it.toString() }.replace(FIELD_SEPARATOR, "") }
        // Only the first field is required, and a blank one refuses the note before anything is
        // written.
        if (values.firstOrNull().isNullOrBlank()) throw AnkiError(code = "anki", detail = "cannot create note because it is empty")
        // A missing tags array means no tags, and blank entries are dropped when the tags are
        // joined with spaces.
        val tags = note.optJSONArray("tags")?.let { array -> List(array.length()) { array.optString(it) } } ?: emptyList()
        val noteValues = ContentValues().apply {
            put("mid", model.id)
            put("flds", values.joinToString(FIELD_SEPARATOR))
            put("tags", tags.filterNot(String::isBlank).joinToString(" "))
        }
        // The insert carries no deck, so the note's cards are moved into the asked deck
        // afterwards.
        val uri = s.provider().insert(NOTES, noteValues)
        val id = uri?.lastPathSegment?.toLongOrNull() ?: throw AnkiError(code = "anki", detail = "AnkiDroid did not add the note")
        // Reads the new note's cards as ordinal and current deck.
        val cards = query(s, NOTES.buildUpon().appendPath(id.toString()).appendPath("cards").build(), arrayOf("ord", "deck_id")).use { cursor ->
            each(cursor) { it.getInt(0) to it.getLong(1) }
        }
        // Only cards outside the asked deck are moved, each one addressed by note id and ordinal.
        cards.forEach { (ord, home) -> if (home != deck.id) moveCard(s, id, ord, deck.id) }
        return id
    }

    // Takes a base64 sound, writes it to a cache file shared with AnkiDroid for the insert,
    // and removes the file afterwards.
    private fun storeMediaFile(s: Session, filename: String, data: String): String {
        val dot = filename.lastIndexOf('.')
        // A name whose only dot comes first, such as ".mp3", gets no extension and is refused.
        val ext = if (dot > 0) filename.substring(dot + 1).lowercase() else ""
        if (ext !in SOUND_EXTS) throw AnkiError("unsupported", "AnkiDroid is given sounds only, not $filename")
        // Example: a file named "Hej då.mp3" gives the tag Hej_d_ and the extension mp3. The tag
        // is capped at 80 characters and also names the cached file.
        val tag = filename.substring(0, dot).replace(Regex("[^A-Za-z0-9-]"), "_").take(80)
        // 16,777,216 / 3 * 4 + 4 = 22,369,624 characters, which is the padded base64 length of
        // exactly 16 MiB, so longer text is refused before decoding.
        if (tag.isBlank() || data.length > SOUND_MAX_BYTES / 3 * 4 + 4) throw bad("data")
        // Invalid base64 becomes bad data, and so does a decode that yields no bytes.
        val bytes = try { Base64.decode(data, Base64.DEFAULT) } catch (e: IllegalArgumentException) { throw bad("data") }
        if (bytes.isEmpty()) throw bad("data")

        // The result of mkdirs is not checked; a missing folder shows up as a write failure in the
        // try below.
        val dir = File(s.context.cacheDir, SOUND_DIR).apply { mkdirs() }
        val file = File(dir, "$tag.$ext")
        val uri = try {
            file.writeBytes(bytes)
            // getUriForFile needs a FileProvider registered under this authority with a path
            // covering this folder. A failure here or in the write deletes the file and reports
            // anki.
            FileProvider.getUriForFile(s.context, "${s.context.packageName}.ankimedia", file)
        } catch (e: Exception) {
            file.delete()
            throw AnkiError("anki", "the sound could not be kept for AnkiDroid: ${e.message ?: ""}")
        }
        // The read grant goes to the package that owns the authority, falling back to PACKAGE when
        // it cannot be resolved.
        val provider = s.context.packageManager.resolveContentProvider(AUTHORITY, 0)?.packageName ?: PACKAGE
        try {
            s.context.grantUriPermission(provider, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val stored = try {
                // AnkiDroid reads the sound through the granted Uri, and the last segment of the
                // Uri it returns is the stored name the action hands back.
                s.provider().insert(MEDIA, ContentValues().apply {
                    put("file_uri", uri.toString())
                    put("preferred_name", tag)
                })?.lastPathSegment
            } catch (e: SecurityException) {
                throw AnkiError("anki", "AnkiDroid could not read the sound file: ${e.message ?: ""}")
            }
            return if (stored.isNullOrBlank()) throw AnkiError("anki", "AnkiDroid did not take the sound file") else stored
        } finally {
            // Runs on every path once the file exists, so the grant is revoked and the cached copy
            // deleted whether the insert succeeded or not.
            s.context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            file.delete()
        }
    }

    // Fields not given keep their current values.
    private fun updateNoteFields(s: Session, note: JSONObject) {
        // The id must be an integer JSON value; a string or a fractional number is refused.
        val id = when (val raw = note.opt("id")) {
            is Int -> raw.toLong()
            is Long -> raw
            else -> throw bad("note")
        }
        val fields = note.optJSONObject("fields") ?: throw bad("fields")
        // The note is found through a search on its id rather than through its row Uri.
        val filter = "nid:$id"
        val found = s.provider().query(NOTES, arrayOf("mid", "flds"), filter, null, null)
        val rows = if (found == null) {
            // noneFound throws if cards match the search; otherwise the note counts as missing and
            // the not-found error below is raised.
            noneFound(s, filter)
            emptyList()
        } else {
            found.use { cursor -> each(cursor) { it.getLong(0) to (it.getString(1) ?: "") } }
        }
        val (modelId, current) = rows.firstOrNull() ?: throw AnkiError("anki", "Note was not found: $id")
        // The note's model comes from the cache, and a model id missing there stops the update.
        val model = s.models().firstOrNull { it.id == modelId } ?: throw AnkiError("anki", "model was not found: $modelId")
        val old = current.split(FIELD_SEPARATOR)
        // Example: stored values a and b under Front and Back, with fields {"Back": "c"}, give a
        // then c. A field sent as null keeps its stored value, just like one left out.
        val values = model.fields.mapIndexed { index, name ->
            fields.opt(name)
                .takeIf { it !== JSONObject.NULL }
                ?.toString()
                ?.replace(FIELD_SEPARATOR, "")
                ?: old.getOrElse(index) { "" }
        }
        val uri = NOTES.buildUpon().appendPath(id.toString()).build()
        val noteValues = ContentValues().apply { put("flds", values.joinToString(FIELD_SEPARATOR)) }
        // Zero updated rows is reported as a failure rather than passing silently.
        if (s.provider().update(uri, noteValues, null, null) < 1) throw AnkiError("anki", "AnkiDroid did not update note $id")
    }

    private fun findCards(s: Session, search: String): List<Long> {
        // Unlike findNotes, a null card cursor is reported straight away through gone().
        val cursor = s.provider().query(CARDS, arrayOf("_id"), search, null, null) ?: throw gone(s.context)
        return cursor.use { each(cursor) { it.getLong(0) } }
    }

    private fun cardsInfo(s: Session, ids: List<Long>): JSONArray {
        // Maps deck ids to names; a card in a deck missing from the cache gets an empty deckName.
        val decks = s.decks().associate { it.id to it.name }
        val columns = arrayOf("_id", "note_id", "ord", "deck_id", "interval", "queue", "last_review_time_secs")
        val out = ids.distinct().chunked(ID_CHUNK).fold(HashMap<Long, JSONObject>()) { acc, chunk ->
            query(s, CARDS, columns, "cid:${chunk.joinToString(",")}").use { cursor ->
                each(cursor) { row ->
                    if (row.isNull(1)) return@each
                    // Rows with a null note id were skipped just above, so those cards answer as
                    // {}.
                    val card = JSONObject()
                        .put("cardId", row.getLong(0))
                        .put("note", row.getLong(1))
                        .put("ord", row.getInt(2))
                        .put("deckName", decks[row.getLong(3)] ?: "")
                        .put("interval", row.getInt(4))
                        .put("queue", row.getInt(5))
                        .put("lastReview", reviewedAt(row, 6) ?: JSONObject.NULL)
                    // Keyed by card id, so duplicate or reordered request ids are answered from
                    // one pass per chunk.
                    acc[row.getLong(0)] = card
                }
            }
            acc
        }
        // Aligned with the request like notesInfo, with {} for unknown ids.
        return JSONArray(ids.map { out[it] ?: JSONObject() })
    }

    // Only the last review of each card is known, so each card reports at most one.
    private fun reviewsOf(s: Session, ids: List<Long>): JSONObject {
        // Only cards with a positive last review time enter the map.
        val out = ids.distinct().chunked(ID_CHUNK).fold(HashMap<Long, Long>()) { acc, chunk ->
            query(s, CARDS, arrayOf("_id", "last_review_time_secs"), "cid:${chunk.joinToString(",")}").use { cursor ->
                each(cursor) { row -> reviewedAt(row, 1)?.let { v -> acc[row.getLong(0)] = v } }
            }
            acc
        }
        // Each requested id becomes a string key whose array is empty or holds one review, with
        // the time in milliseconds as its id. Example: last_review_time_secs 120 gives [{"id":
        // 120000, "ease": 3}].
        return JSONObject().also { json -> ids.forEach { id -> json.put(id.toString(), JSONArray().apply { out[id]?.let { put(JSONObject().put("id", it).put("ease", ANSWERED)) } }) } }
    }

    // Last review time in milliseconds, or null when the card was never reviewed.
    private fun reviewedAt(c: Cursor, column: Int): Long? = if (c.isNull(column)) null else c.getLong(column).takeIf { it > 0 }?.let { it * 1000 }

    private fun moveCards(s: Session, ids: List<Long>, name: String) {
        // Unlike addNote, this creates the target deck when it is missing.
        val to = deck(s, name, create = true)
        if (to.filtered) throw AnkiError(code = "anki", detail = "Cards cannot be moved to a filtered deck")
        // The search for each chunk leaves out cards sitting in filtered decks, so those cards are
        // never moved.
        ids.distinct().chunked(ID_CHUNK).forEach { chunk ->
            val filter = "cid:${chunk.joinToString(",")} -deck:filtered"
            // Cards already in the target deck and rows without a note id are dropped, so
            // repeating the call moves nothing.
            val plan = query(s, CARDS, arrayOf("note_id", "ord", "deck_id"), filter).use { cursor ->
                each(cursor) { if (it.isNull(0) || it.getLong(2) == to.id) null else it.getLong(0) to it.getInt(1) }
            }.filterNotNull()
            // Moves go one card at a time; a failure stops the chunk, and earlier moves stay made.
            plan.forEach { (note, ord) -> moveCard(s, note, ord, to.id) }
        }
    }

    private fun moveCard(s: Session, note: Long, ord: Int, deck: Long) {
        // A card is addressed by its note and ordinal as notes/<note>/cards/<ord>.
        val uri = NOTES.buildUpon().appendPath(note.toString()).appendPath("cards").appendPath(ord.toString()).build()
        val values = ContentValues().apply { put("deck_id", deck) }
        if (s.provider().update(uri, values, null, null) < 1) throw AnkiError("anki", "AnkiDroid did not move card $ord of note $note")
    }

    // Cards are suspended by note id and template ordinal through the schedule table.
    private fun suspendCards(s: Session, ids: List<Long>) {
        // The search for each chunk skips cards that are already suspended, so only cards that
        // still need the change are updated.
        ids.distinct().chunked(ID_CHUNK).forEach { chunk ->
            val filter = "cid:${chunk.joinToString(",")} -is:suspended"
            val cards = query(s, CARDS, arrayOf("note_id", "ord"), filter).use { cursor ->
                each(cursor) { if (it.isNull(0)) null else it.getLong(0) to it.getInt(1) }
            }.filterNotNull()
            cards.forEach { (note, ord) ->
                val values = ContentValues().apply {
                    put("note_id", note)
                    put("ord", ord)
                    put("suspended", 1)
                }
                // The schedule row is chosen by note_id and ord in the values, since the Uri is
                // the bare schedule table.
                if (s.provider().update(SCHEDULE, values, null, null) < 1) {
                    throw AnkiError("anki", "AnkiDroid did not suspend card $ord of note $note")
                }
            }
        }
    }

    // A provider query whose null answer means AnkiDroid is gone.
    private fun query(s: Session, uri: Uri, columns: Array<String>, selection: String? = null): Cursor =
        s.provider().query(uri, columns, selection, null, null) ?: throw gone(s.context)

    /**
     * The detail reads "no usable" followed by the param name, and multi reports it back per
     * action.
     */
    private fun bad(param: String) = AnkiError(code = "bad", detail = "no usable $param")

    /**
     * Non-string values such as numbers are refused rather than converted; blank strings pass only
     * when blankOk is set.
     */
    private fun text(p: JSONObject, key: String, blankOk: Boolean = false): String =
        (p.opt(key) as? String)?.takeIf { blankOk || it.isNotBlank() } ?: throw bad(key)

    private fun strings(p: JSONObject, key: String): List<String> {
        val array = p.optJSONArray(key) ?: throw bad(key)
        // Every element must be a string, so a single number in the array refuses the whole list.
        return List(array.length()) { (array.opt(it) as? String) ?: throw bad(key) }
    }

    // Ids may arrive as Int or Long; anything else is refused.
    private fun ids(p: JSONObject, key: String): List<Long> {
        val array = p.optJSONArray(key) ?: throw bad(key)
        return List(array.length()) {
            // A Double such as 3.0 is refused along with strings, so ids must arrive as whole JSON
            // integers.
            when (val raw = array.opt(it)) {
                is Int -> raw.toLong()
                is Long -> raw
                else -> throw bad(key)
            }
        }
    }
}
