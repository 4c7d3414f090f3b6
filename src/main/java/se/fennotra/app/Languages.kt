package se.fennotra.app

import android.content.Context
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Study languages: one shared catalog, shared badges, one source of truth. */
object Languages {

    data class Lang(val id: String, val name: Int, val badge: String, val homepage: String) {
        private fun wordsLocale(context: Context): Locale =
            context.resources.configuration.getLocales()[0]

        /** Localised + capitalised name for lists and buttons. */
        fun label(context: Context): String = context.getString(name).let {
            // The empty check keeps it[0] from throwing on an empty string.
            if (it.isEmpty()) it else it[0].titlecase(wordsLocale(context)) + it.substring(1)
        }

        /** Name for running text. In a few UI languages (es/fr/it/pl/pt/ru/vi) language names
            are conventionally lowercase, so the first letter is lowered there; others keep the capital. */
        fun inText(context: Context): String {
            val loc = wordsLocale(context)
            val lowercase = loc.language in NAMES_LOWER
            val base = label(context)
            return if (lowercase && base.isNotEmpty()) base[0].lowercase(loc) + base.substring(1) else base
        }
    }

    /** UI languages that write language names lowercase in running text (ISO 639-1). */
    private val NAMES_LOWER = setOf("es", "fr", "it", "pl", "pt", "ru", "vi")

    // Badge: the language's own short name in its script, or a two-letter code.
    private val ALL = listOf(
        Lang("zh", R.string.lang_name_zh, "\u4E2D\u6587", "https://www.bbc.com/zhongwen/trad"),
        Lang("yue", R.string.lang_name_yue, "\u7CB5\u8A9E", "https://www.hk01.com"),
        Lang("ja", R.string.lang_name_ja, "\u65E5\u672C\u8A9E", "https://www.bbc.com/japanese"),
        Lang("ko", R.string.lang_name_ko, "\uD55C\uAD6D\uC5B4", "https://www.bbc.com/korean"),
        Lang("th", R.string.lang_name_th, "\u0E44\u0E17\u0E22", "https://www.bbc.com/thai"),
        Lang("it", R.string.lang_name_it, "IT", "https://www.rainews.it"),
        Lang("fr", R.string.lang_name_fr, "FR", "https://www.lemonde.fr"),
        Lang("es", R.string.lang_name_es, "ES", "https://www.bbc.com/mundo"),
        Lang("pt", R.string.lang_name_pt, "PT", "https://www.publico.pt"),
        Lang("de", R.string.lang_name_de, "DE", "https://www.tagesschau.de"),
        Lang("nl", R.string.lang_name_nl, "NL", "https://nos.nl"),
        Lang("sv", R.string.lang_name_sv, "SV", "https://www.svt.se/nyheter/"),
        Lang("da", R.string.lang_name_da, "DA", "https://www.dr.dk/nyheder"),
        Lang("nb", R.string.lang_name_nb, "NO", "https://www.nrk.no"),
        Lang("pl", R.string.lang_name_pl, "PL", "https://www.tvn24.pl"),
        Lang("tr", R.string.lang_name_tr, "TR", "https://www.bbc.com/turkce"),
        Lang("id", R.string.lang_name_id, "ID", "https://www.bbc.com/indonesia"),
        Lang("fi", R.string.lang_name_fi, "FI", "https://yle.fi/uutiset"),
        Lang("el", R.string.lang_name_el, "\u0395\u039B", "https://www.ertnews.gr"),
        Lang("ru", R.string.lang_name_ru, "\u0420\u0423", "https://www.bbc.com/russian"),
        Lang("uk", R.string.lang_name_uk, "\u0423\u041A", "https://www.bbc.com/ukrainian"),
        Lang("vi", R.string.lang_name_vi, "VI", "https://www.bbc.com/vietnamese"),
        Lang("ar", R.string.lang_name_ar, "\u0639\u0631\u0628\u064A", "https://www.bbc.com/arabic"),
        Lang("en", R.string.lang_name_en, "EN", "https://www.bbc.com/news")
    )

    /**
     * Never null: an unknown id falls back to the first catalogue entry.
     */
    fun byId(id: String) = ALL.firstOrNull { it.id == id } ?: ALL[0]

    /**
     * Missing settings yield an empty object, so every lookup gets its default.
     */
    private fun settings(context: Context): JSONObject =
        NativeStore.of(context).get(listOf("settings")).optJSONObject("settings") ?: JSONObject()

    /** The language learned right now. activeLang wins, else the legacy language field; if that
        is missing or not ticked, the first ticked language, then the first catalogue entry. */
    fun active(context: Context): Lang {
        val js = settings(context)
        val ticked = ticked(js)
        val id = js.optString("activeLang").takeIf { it.isNotEmpty() }
            ?: js.optString("language").takeIf { it.isNotEmpty() && it != "auto" }
        // A stored id survives only when nothing is ticked or it is among the ticked ones;
        // otherwise the first ticked wins. Example: activeLang "ja" with ticked ["fr","de"]
        // resolves to "fr".
        val resolved = id?.takeIf { ticked.isEmpty() || it in ticked } ?: ticked.firstOrNull()
        return byId(resolved ?: ALL[0].id)
    }

    private fun ticked(s: JSONObject): List<String> {
        val a = s.optJSONArray("activeLanguages") ?: return emptyList()
        // Empty entries are dropped, so an array of only blanks acts like no ticked list.
        return (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() }
    }

    /** Glossary language for a study language: the per-language glossaryLang entry,
        falling back to "en". Independent of the UI language. */
    fun glossary(context: Context, langId: String): String {
        val g = settings(context).optJSONObject("glossaryLang")
        // An empty stored entry also falls back to "en".
        return g?.optString(langId)?.takeIf { it.isNotEmpty() } ?: "en"
    }

    /** Every language the user studies: each ticked language once, plus the active one
        even if there is no ticked list. Returned in catalogue order. */
    fun learned(context: Context): List<Lang> {
        // The active id is added even when it is not ticked; the set drops the duplicate when it
        // is.
        val ids = ticked(settings(context)).toSet() + active(context).id
        return ALL.filter { it.id in ids }
    }

    fun setActive(context: Context, id: String) {
        // Unknown ids are mapped to the first catalogue entry before the ticked check.
        val lang = byId(id).id
        NativeStore.of(context).update("settings") { s ->
            val ticked = ticked(s)
            // When a ticked list exists and the id is not in it, the settings are returned
            // unchanged, so neither activeLang nor studyLangAsked is written.
            if (ticked.isNotEmpty() && lang !in ticked) s
            else s.put("activeLang", lang).put("studyLangAsked", true)
        }
    }

    /**
     * Has the user completed the study-language setup? If `studyLangAsked` is present, its value
     * decides; otherwise any of `activeLang`, `activeLanguages` or the legacy `language` field
     * counts as done. Without stored settings the answer is false.
     */
    fun chosen(context: Context): Boolean {
        val s = NativeStore.of(context).get(listOf("settings")).optJSONObject("settings") ?: return false
        // A stored false still means not chosen, even when activeLang or other fields are present.
        if (s.has("studyLangAsked")) return s.optBoolean("studyLangAsked")
        return s.has("activeLang") || s.has("activeLanguages") || s.has("language")
    }
}
