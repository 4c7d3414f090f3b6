package se.fennotra.app

import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

// Moves the old JSON store file into [StoreRows] once, then keeps the file
// aside as a safety copy.
internal object StoreMove {

    const val FILE = "store.json"
    const val SAFETY_COPY = "$FILE.old1"

    // Imports the document only while the rows have not been moved yet, then
    // returns everything the rows hold.
    @Throws(IOException::class, JSONException::class)
    fun load(dir: File, rows: StoreRows): MutableMap<String, String> {
        val doc = File(dir, FILE)
        // Once the rows are moved, a leftover file is only set aside and never imported again.
        if (doc.exists() && !rows.moved()) {
            val text = doc.readText()
            // The member texts as written; failing that, from the parsed
            // document; a document that does not parse imports nothing.
            val members = memberTexts(text, null)
                ?: runCatching { JSONObject(text) }.getOrNull()?.let { root ->
                    memberTexts(text, root)
                        ?: root.keys().asSequence().associateWith { textOf(root.get(it)) }
                }
                ?: emptyMap()
            rows.replaceAll(members)
        }
        if (doc.exists()) {
            val keep = File(dir, SAFETY_COPY)
            // Any older safety copy is removed first, since renameTo may fail when the target
            // exists.
            keep.delete()
            // After this the document is gone, so the next run skips the import.
            doc.renameTo(keep)
        }
        // a torn write from the old store must not survive a second run.
        File(dir, "$FILE.tmp").delete()
        return rows.readAll()
    }
}
