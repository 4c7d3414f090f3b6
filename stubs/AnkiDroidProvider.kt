// Stands in for the AnkiDroid app's ContentProvider (authority com.ichi2.anki.flashcards) with the
// URIs and columns AnkiDroid.kt uses: notes, notes/#/cards(/#), cards, models, models/#/templates(/#),
// decks, schedule, media. It starts as a fresh collection does (the "Basic" note type, the "Default"
// deck) and keeps what is inserted, media files in [media], read from the Uri each insert names.
// Searches take the terms AnkiDroid.kt sends (nid:, cid:, deck:, is:suspended, tag:, field:value,
// plain words, "-" to negate). [install] registers it under Robolectric as the installed package
// com.ichi2.anki.
package se.fennotra.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class AnkiDroidProvider : ContentProvider() {
    private class Model(val id: Long, val name: String, val fields: List<String>, val templates: MutableList<Array<String>>)
    private class Deck(val id: Long, val name: String, val dyn: Boolean)
    private class Note(val id: Long, val mid: Long, var flds: String, val tags: String)
    private class Card(val id: Long, val note: Note, val ord: Int, var deck: Long, var queue: Int = 0)

    private val models = mutableListOf(Model(1, "Basic", listOf("Front", "Back"),
        mutableListOf(arrayOf("Card 1", "{{Front}}", "{{FrontSide}}<hr id=answer>{{Back}}"))))
    private val decks = mutableListOf(Deck(1, "Default", false))
    private val notes = mutableListOf<Note>()
    private val cards = mutableListOf<Card>()
    private var lastId = 1000L

    /** AnkiDroid's collection.media folder: the media files it has taken. */
    val media get() = File(context!!.filesDir, "AnkiDroid/collection.media").apply { mkdirs() }

    override fun onCreate() = true
    /**
     * This stub gives null for every URI, whereas AnkiDroid's provider answers a MIME type for
     * each of its URIs.
     */
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    @Synchronized
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val s = uri.pathSegments
        return when {
            s == listOf("notes") -> rows(projection, notes.filter { n -> cards.any { it.note == n && hit(it, selection) } }, NOTE)
            s.size == 3 && s[0] == "notes" && s[2] == "cards" -> rows(projection, cards.filter { it.note.id == s[1].toLong() }, CARD)
            s == listOf("cards") -> rows(projection, cards.filter { hit(it, selection) }, CARD)
            s == listOf("models") -> rows(projection, models, MODEL)
            s.size == 3 && s[0] == "models" && s[2] == "templates" -> rows(projection,
                model(s[1]).templates.mapIndexed { ord, t -> arrayOf(ord.toString()) + t }, TEMPLATE)
            s == listOf("decks") -> rows(projection, decks, DECK)
            else -> throw IllegalArgumentException("uri not supported: $uri")
        }
    }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val v = values ?: ContentValues()
        val id = ++lastId
        when (uri.pathSegments) {
            listOf("notes") -> {
                val model = model(v.getAsString("mid"))
                val note = Note(id, model.id, v.getAsString("flds").orEmpty(), v.getAsString("tags").orEmpty())
                notes += note
                model.templates.indices.forEach { cards += Card(++lastId, note, it, decks[0].id) }
            }
            listOf("models") -> models += Model(id, v.getAsString("name"), v.getAsString("field_names").split('\u001f'),
                MutableList(v.getAsInteger("num_cards") ?: 1) { arrayOf("Card ${it + 1}", "", "") })
            listOf("decks") -> {
                val name = v.getAsString("deck_name")
                require(decks.none { it.name.equals(name, ignoreCase = true) }) { "deck name already exists: $name" }
                decks += Deck(id, name, false)
            }
            listOf("media") -> {
                val from = Uri.parse(v.getAsString("file_uri"))
                val bytes = context!!.contentResolver.openInputStream(from)!!.use { it.readBytes() }
                val name = "${v.getAsString("preferred_name")}_${bytes.size}.${from.lastPathSegment!!.substringAfterLast('.')}"
                File(media, name).writeBytes(bytes)
                return Uri.withAppendedPath(uri, name)
            }
            else -> throw IllegalArgumentException("uri not supported: $uri")
        }
        return Uri.withAppendedPath(uri, id.toString())
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val v = values ?: ContentValues()
        val s = uri.pathSegments
        return when {
            s.size == 2 && s[0] == "notes" -> notes.filter { it.id == s[1].toLong() }.onEach { it.flds = v.getAsString("flds") }.size
            s.size == 4 && s[0] == "notes" && s[2] == "cards" -> cards.filter { it.note.id == s[1].toLong() && it.ord == s[3].toInt() }
                .onEach { it.deck = v.getAsLong("deck_id") }.size
            s.size == 4 && s[0] == "models" && s[2] == "templates" -> model(s[1]).templates.getOrNull(s[3].toInt())?.let { t ->
                listOf("card_template_name", "question_format", "answer_format").forEachIndexed { i, k -> v.getAsString(k)?.let { t[i] = it } }
                1
            } ?: 0
            s == listOf("schedule") -> cards.filter { it.note.id == v.getAsLong("note_id") && it.ord == v.getAsInteger("ord") }
                .onEach { it.queue = if (v.getAsInteger("suspended") == 1) -1 else 0 }.size
            else -> throw IllegalArgumentException("uri not supported: $uri")
        }
    }

    private fun model(id: String) = models.first { it.id == id.toLong() }

    /** Whether [card] meets every term of the search. */
    private fun hit(card: Card, search: String?): Boolean =
        Regex("-?(\\w+:)?\"[^\"]*\"|\\S+").findAll(search.orEmpty()).all { m ->
            val term = m.value.removePrefix("-").replace("\"", "")
            val (name, value) = if (':' in term) term.substringBefore(':').lowercase() to term.substringAfter(':') else "" to term
            val model = models.firstOrNull { it.id == card.note.mid }
            val fields = card.note.flds.split('\u001f')
            fun like(text: String) = Regex(Regex.escape(value).replace("*", "\\E.*\\Q"), RegexOption.IGNORE_CASE).matches(text)
            val yes = when (name) {
                "nid" -> card.note.id.toString() in value.split(',')
                "cid" -> card.id.toString() in value.split(',')
                "mid" -> card.note.mid.toString() == value
                "deck" -> decks.firstOrNull { it.id == card.deck }?.let { d -> if (value == "filtered") d.dyn else like(d.name) || d.name.startsWith("$value::", true) } == true
                "is" -> value == "suspended" && card.queue == -1 || value == "new" && card.queue == 0
                "tag" -> card.note.tags.split(' ').any { like(it) }
                "" -> fields.any { it.contains(value, ignoreCase = true) }
                else -> model?.fields?.indexOfFirst { it.equals(name, true) }?.let { it >= 0 && like(fields.getOrElse(it) { "" }) } == true
            }
            yes != m.value.startsWith("-")
        }

    /** A cursor of the asked [projection]; a column it does not know is refused, as AnkiDroid does. */
    private fun <T> rows(projection: Array<out String>?, items: List<T>, columns: Map<String, (T) -> Any?>): Cursor {
        val names = projection?.toList() ?: columns.keys.toList()
        names.forEach { require(it in columns) { "column not supported: $it" } }
        return MatrixCursor(names.toTypedArray()).apply { items.forEach { item -> addRow(names.map { columns.getValue(it)(item) }) } }
    }

    private val NOTE = mapOf<String, (Note) -> Any?>("_id" to { it.id }, "mid" to { it.mid }, "tags" to { it.tags },
        "flds" to { it.flds }, "sfld" to { it.flds.substringBefore('\u001f') })
    private val CARD = mapOf<String, (Card) -> Any?>("_id" to { it.id }, "note_id" to { it.note.id }, "ord" to { it.ord },
        "deck_id" to { it.deck }, "interval" to { 0 }, "queue" to { it.queue }, "last_review_time_secs" to { 0 })
    private val MODEL = mapOf<String, (Model) -> Any?>("_id" to { it.id }, "name" to { it.name },
        "field_names" to { it.fields.joinToString("\u001f") }, "num_cards" to { it.templates.size })
    private val TEMPLATE = mapOf<String, (Array<String>) -> Any?>("ord" to { it[0].toInt() }, "card_template_name" to { it[1] },
        "question_format" to { it[2] }, "answer_format" to { it[3] })
    private val DECK = mapOf<String, (Deck) -> Any?>("deck_id" to { it.id }, "deck_name" to { it.name }, "deck_dyn" to { if (it.dyn) 1 else 0 })

    companion object {
        const val AUTHORITY = "com.ichi2.anki.flashcards"
        const val PACKAGE = "com.ichi2.anki"

        /** Registers a fresh provider and installs the package that holds it. */
        fun install(): AnkiDroidProvider {
            val info = ProviderInfo().apply {
                authority = AUTHORITY; packageName = PACKAGE; name = AnkiDroidProvider::class.java.name; exported = true
            }
            shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
                packageName = PACKAGE; versionName = "2.20"; providers = arrayOf(info)
            })
            return Robolectric.buildContentProvider(AnkiDroidProvider::class.java).create(info).get()
        }
    }
}
