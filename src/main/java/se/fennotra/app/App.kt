package se.fennotra.app

import org.json.JSONObject
import org.json.JSONTokener

/**
 * Raw member texts of an object, keyed by member name, or null when `json`
 * isn't exactly such an object. With `parsed` given, the members must be
 * exactly its keys; without it, every member text must be one whole JSON value.
 */
internal fun memberTexts(json: String, parsed: JSONObject?): Map<String, String>? {
    val members = HashMap<String, String>()
    var i = skipSpace(json, 0)
    if (i >= json.length || json[i] != '{') return null
    i++
    i = skipSpace(json, i)
    // An empty object matches only when parsed is empty too; without parsed it yields an empty
    // map.
    if (i < json.length && json[i] == '}') return if (parsed != null && parsed.length() != 0) null else members

    while (i < json.length) {
        if (json[i] != '"') return null
        val keyEnd = stringEnd(json, i) ?: return null
        val key = runCatching {
            JSONTokener(json.substring(i, keyEnd)).nextValue() as String
        }.getOrNull() ?: return null
        i = skipSpace(json, keyEnd)
        if (i >= json.length || json[i] != ':') return null
        i = skipSpace(json, i + 1)

        val valueEnd = valueEnd(json, i) ?: return null
        members[key] = json.substring(i, valueEnd)
        // valueEnd only tracks bracket depth, so without parsed each member text is parsed to show
        // it is valid JSON.
        if (parsed == null && !json.substring(i, valueEnd).wholeValue()) return null
        i = skipSpace(json, valueEnd)
        if (i >= json.length) return null

        when (json[i]) {
            ',' -> i = skipSpace(json, i + 1)
            '}' -> {
                // Only white space may follow the closing brace.
                if (skipSpace(json, i + 1) < json.length) return null
                if (parsed != null) {
                    // An equal count plus every key present means the two key sets are identical.
                    if (members.size != parsed.length()) return null
                    for (key in members.keys) if (!parsed.has(key)) return null
                }
                return members
            }
            else -> return null
        }
    }
    // The input ended before the closing brace.
    return null
}

/** Whole string is exactly one complete JSON value, nothing after it. */
private fun String.wholeValue(): Boolean = runCatching {
    val tokener = JSONTokener(this)
    tokener.nextValue()
    tokener.nextClean() == '\u0000'
}.getOrElse { false }

private fun skipSpace(s: String, from: Int): Int {
    var i = from
    while (i < s.length && (s[i] == ' ' || s[i] == '\n' || s[i] == '\r' || s[i] == '\t')) i++
    return i
}

/** Index one past the string that opens at `from`, or null if unterminated. */
private fun stringEnd(s: String, from: Int): Int? {
    var i = from + 1
    while (i < s.length) {
        when (s[i]) {
            '\\' -> i += 2
            '"' -> return i + 1
            else -> i++
        }
    }
    return null
}

/** Index one past the value that starts at `from`, or null if it doesn't end. */
private fun valueEnd(s: String, from: Int): Int? {
    if (from >= s.length) return null
    return when (s[from]) {
        '"' -> stringEnd(s, from)
        '{', '[' -> {
            var depth = 0
            var i = from
            while (i < s.length) {
                when (s[i]) {
                    '"' -> { i = stringEnd(s, i) ?: return null; continue }
                    '{', '[' -> depth++
                    '}', ']' -> {
                        depth--
                        if (depth == 0) return i + 1
                    }
                }
                i++
            }
            null
        }
        else -> {
            var i = from
            // A bare scalar runs to the next delimiter or whitespace: in 12,"b" it ends just
            // before the comma.
            while (i < s.length && s[i] != ',' && s[i] != '}' && s[i] != ']' && skipSpace(s, i) == i) i++
            if (i == from) null else i
        }
    }
}
