/*
 * Splits Japanese text into morphemes with Kuromoji's IPADIC tokenizer. It takes a JSON array of
 * strings and returns one array per input string, where each token becomes an object holding its
 * surface form, three part-of-speech levels, base form and reading. The tokenizer is built on the
 * first analysis and then reused, so isReady only reports whether that first analysis has
 * happened.
 */
package se.fennotra.app

import android.util.Log
import com.atilika.kuromoji.ipadic.Tokenizer
import org.json.JSONArray
import org.json.JSONObject

/** Kuromoji, picking apart Japanese text on the phone. */
object Analyzer {
    private const val TAG = "fennotra"

    // JSON keys of each token
    private const val SURFACE = "surface_form"
    private const val POS = "pos"
    private const val POS1 = "pos_detail_1"
    private const val POS2 = "pos_detail_2"
    private const val BASE = "basic_form"
    private const val READING = "reading"

    /**
     * Volatile so that isReady can read the field without taking the lock.
     */
    @Volatile
    private var tokenizer: Tokenizer? = null
    private val lock = Any()

    // built once, on first use
    private fun tokenizer(): Tokenizer {
        synchronized(lock) {
            // This is checked inside the lock, so two first calls that race still build only one
            // tokenizer.
            tokenizer?.let { return it }
            val t0 = System.currentTimeMillis()
            val made = Tokenizer().also { tokenizer = it }
            Log.i(TAG, "analyser ready in ${System.currentTimeMillis() - t0}ms")
            return made
        }
    }

    fun isReady(): Boolean = tokenizer != null

    /** ["..."] in, [[{token}...]...] out. A failure is []. */
    fun analyzeJson(textsJson: String?): String {
        // Null or unparseable input becomes an empty list, and optString turns a non-string
        // element into its text; for example, [5] is analysed as "5".
        val texts = runCatching {
            val a = JSONArray(textsJson ?: "[]")
            (0 until a.length()).map { a.optString(it) }
        }.getOrNull().orEmpty()

        val out = JSONArray()
        // Empty input returns "[]" without building the tokenizer.
        if (texts.isEmpty()) {
            return out.toString()
        }

        try {
            val tk = tokenizer()
            for (text in texts) {
                val row = JSONArray()
                for (t in tk.tokenize(text)) {
                    row.put(
                        JSONObject()
                            .put(SURFACE, t.surface)
                            .put(POS, t.partOfSpeechLevel1)
                            .put(POS1, t.partOfSpeechLevel2)
                            .put(POS2, t.partOfSpeechLevel3)
                            .put(BASE, t.baseForm)
                            .put(READING, t.reading)
                    )
                }
                out.put(row)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "analyse failed", e)
            return "[]"
        }

        return out.toString()
    }
}
