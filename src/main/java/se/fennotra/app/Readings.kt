package se.fennotra.app

import android.content.Context
import org.json.JSONObject
import se.fennotra.app.sync.SettingsSync

/** Per-language reading (ruby) preferences, kept in settings → ruby. */
object Readings {
    private const val KEY = "settings"

    /** Default reading system per language, used when the settings name none. */
    private val SYSTEMS = mapOf(
        "zh" to "pinyin", "yue" to "jyutping", "ja" to "hiragana",
        "ko" to "revised", "ar" to "romanization",
    )

    // Languages that the old global "on" switch does not turn on.
    private val NOT_OLD_SWITCH = setOf("ko", "ar")

    // Reading scopes; the first one is the default.
    val SCOPES = listOf("learning", "new", "all")

    private fun ruby(ctx: Context): JSONObject? {
        val row = NativeStore.of(ctx).get(listOf(KEY)).optJSONObject(KEY)
        return row?.optJSONObject("ruby")
    }

    /** Whether this language has a reading system, chosen or default. */
    fun has(ctx: Context, lang: String): Boolean {
        val systems = ruby(ctx)?.optJSONObject("system")
        // A missing or JSON-null entry falls back to the default. An explicitly chosen empty
        // string does not fall back, so the language has no readings.
        val chosen = systems?.takeIf { it.has(lang) && !it.isNull(lang) }?.optString(lang)
        return (chosen ?: SYSTEMS[lang]).orEmpty().isNotEmpty()
    }

    /** Whether readings are shown for this language; falls back to the old global switch. */
    fun on(ctx: Context, lang: String): Boolean {
        val r = ruby(ctx) ?: return false
        // An explicit per-language entry wins, even when it is false.
        r.optJSONObject("shown")?.takeIf { it.has(lang) }?.let { return it.optBoolean(lang, false) }
        // Korean and Arabic stay off unless they have their own entry.
        return lang !in NOT_OLD_SWITCH && r.optBoolean("on", false)
    }

    /** The scope for this language, falling back to the older bare "scope" and then to the first of SCOPES. */
    fun scope(ctx: Context, lang: String): String {
        val r = ruby(ctx) ?: return SCOPES[0]
        val mine = r.optJSONObject("scopes")?.takeIf { it.has(lang) && !it.isNull(lang) }?.optString(lang)
        // A missing bare "scope" reads as "", which is not in SCOPES and so gives the default.
        val s = mine ?: r.optString("scope")
        return if (s in SCOPES) s else SCOPES[0]
    }

    /** Records whether readings are shown for this language. */
    fun setOn(ctx: Context, lang: String, on: Boolean) =
        write(ctx, "shown.$lang") { ruby ->
            (ruby.optJSONObject("shown") ?: JSONObject()).also { it.put(lang, on) }.also { ruby.put("shown", it) }
        }

    /** Records the scope for this language. */
    fun setScope(ctx: Context, lang: String, scope: String) =
        write(ctx, "scopes.$lang") { ruby ->
            (ruby.optJSONObject("scopes") ?: JSONObject()).also { it.put(lang, scope) }.also { ruby.put("scopes", it) }
        }

    private fun write(ctx: Context, field: String, change: (JSONObject) -> Unit) {
        NativeStore.of(ctx).update(KEY) { stored ->
            // Change a copy of the ruby part, stamp the field, put it back.
            val settings = JSONObject(stored.toString())
            val ruby = settings.optJSONObject("ruby") ?: JSONObject()
            change(ruby)
            // The stamp names the field, for example "ruby.shown.ja" or "ruby.scopes.zh".
            SettingsSync.stamp(settings, "ruby.$field")
            settings.put("ruby", ruby)
        }
    }
}
