package se.fennotra.app

import org.json.JSONObject
import java.net.URL
import java.util.Locale

/**
 * Settings keys reach outgoing headers as `fennotra-key:` stand-ins, each
 * replaced with the stored value on the way out.
 *
 * That happens only for a request to the host the key belongs to, on an
 * endpoint and method listed below, with every header on the short list
 * below.
 */
object SecretStandIns {

    /**
     * The name runs while characters are letters, digits, '.', '_' or '-'; "Bearer
     * fennotra-key:ai.keys.openai" yields "ai.keys.openai".
     */
    private val STAND_IN = Regex(Regex.escape("fennotra-key:") + "([A-Za-z0-9._-]+)")

    private class Endpoint(
        val method: String,
        val host: (String) -> Boolean,
        val path: Regex,
    )

    /** The requests a filled secret may be sent with. */
    private val ENDPOINTS = listOf(
        Endpoint("POST", { it == "api.anthropic.com" },                  Regex("^/v1/messages$")),
        Endpoint("POST", { it == "generativelanguage.googleapis.com" },  Regex("^/v1beta/models/[^/]+:generateContent$")),
        Endpoint("POST", { it == "generativelanguage.googleapis.com" },  Regex("^/v1beta/interactions$")),
        Endpoint("POST", { it == "api.openai.com" },                     Regex("^/v1/(chat/completions|audio/speech)$")),
        Endpoint("POST", { it == "api.deepseek.com" },                   Regex("^/chat/completions$")),
        Endpoint("GET",  { it == "texttospeech.googleapis.com" },        Regex("^/v1/voices$")),
        Endpoint("POST", { it == "texttospeech.googleapis.com" },        Regex("^/v1/text:synthesize$")),
        Endpoint("GET",  { it.endsWith(".tts.speech.microsoft.com") },   Regex("^/cognitiveservices/voices/list$")),
        Endpoint("POST", { it.endsWith(".tts.speech.microsoft.com") },   Regex("^/cognitiveservices/v1$")),
        Endpoint("GET",  { it == "api.elevenlabs.io" },                  Regex("^/v1/voices$")),
        Endpoint("POST", { it == "api.elevenlabs.io" },                  Regex("^/v1/(text-to-dialogue|text-to-speech/[^/]+)$")),
    )

    // The headers a filled secret may go out in, and no others.
    private val HEADERS = setOf(
        "content-type", "accept", "authorization", "x-api-key", "x-goog-api-key",
        "xi-api-key", "ocp-apim-subscription-key", "x-microsoft-outputformat",
        "anthropic-version", "anthropic-beta", "anthropic-dangerous-direct-browser-access",
        "anthropic-workspace-id",
    )

    /** Whether the settings value at [path] may be sent to [host]. */
    private fun belongsTo(path: String, host: String): Boolean = when (path) {
        "ai.apiKey", "ai.keys.anthropic", "ai.workspaceId" -> host == "api.anthropic.com"
        "ai.keys.gemini" -> host == "generativelanguage.googleapis.com"
        "ai.keys.openai" -> host == "api.openai.com"
        "ai.keys.deepseek" -> host == "api.deepseek.com"
        "tts.keys.google" -> host == "texttospeech.googleapis.com"
        "tts.keys.gemini" -> host == "generativelanguage.googleapis.com"
        "tts.keys.openai" -> host == "api.openai.com"
        "tts.keys.azure" -> host.endsWith(".tts.speech.microsoft.com")
        "tts.keys.elevenlabs" -> host == "api.elevenlabs.io"
        else -> false
    }

    /**
     * The method must match exactly, upper case as listed. The path excludes any query, and the
     * whole path must match.
     */
    private fun reaches(method: String, url: URL): Boolean =
        ENDPOINTS.any { it.method == method && it.host(url.host) && it.path.matches(url.path) }

    class Filled(val headers: Map<String, String>, val secrets: List<String>)

    /**
     * `null` when any stand-in fails to resolve or points at the wrong host,
     * or, once a secret was filled in, when the request is not a listed
     * endpoint or any header is not on the allowed list. [settings] is read
     * at most once.
     */
    fun fill(
        headers: JSONObject?,
        method: String,
        url: URL,
        settings: () -> JSONObject?,
    ): Filled? {
        val host = url.host
        val resolved = mutableMapOf<String, String>()
        val secrets = mutableListOf<String>()
        var loaded: JSONObject? = null
        /**
         * A null header object gives an empty result, not null.
         */
        for (name in headers?.keys()?.asSequence()?.toList().orEmpty()) {
            var value = headers?.optString(name).orEmpty()
            for (match in STAND_IN.findAll(value).toList()) {
                val path = match.groupValues[1]
                // Checked before settings are read, so a wrong host rejects without loading them.
                if (!belongsTo(path, host)) return null
                val current = loaded ?: (settings() ?: return null).also { loaded = it }
                // An unset or empty key rejects the request instead of sending a blank.
                val key = WebsitePolicy.readPath(current, path).ifEmpty { return null }
                value = value.replace(match.value, key)
                secrets += key
            }
            resolved[name] = value
        }
        /**
         * Without any filled secret, every endpoint and header goes through unchecked.
         */
        if (secrets.isNotEmpty()) {
            if (!reaches(method, url)) return null
            // Every header counts, not only those that carried a secret; names compare without
            // regard to case.
            if (resolved.keys.any { it.lowercase(Locale.ROOT) !in HEADERS }) return null
        }
        return Filled(resolved, secrets)
    }

    /** @param secrets output of [fill] — what was filled in for this request. */
    fun scrub(text: String, secrets: List<String>): String = secrets
        .filter { it.length >= 8 } // only values of 8 characters or more are replaced
        .fold(text) { out, secret -> out.replace(secret, "[key]") }
}
