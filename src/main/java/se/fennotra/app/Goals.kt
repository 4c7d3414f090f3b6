package se.fennotra.app

import org.json.JSONObject

/** The learner's goals per language, kept in the store under `goals:<lang>`. */
object Goals {
    fun key(lang: String) = "goals:$lang"

    /** The goals stored for [lang] in [root], or null while none are set. */
    fun of(root: JSONObject, lang: String): JSONObject? = root.optJSONObject(key(lang))

    /**
     * The hour (0 to 23) at which [lang]'s goal day starts: the language's own `resetHour`, else
     * the one in settings, else midnight. [json] holds the goals key and settings.
     */
    fun resetHour(json: JSONObject, lang: String): Int {
        val hour = of(json, lang)?.opt("resetHour") ?: json.optJSONObject("settings")?.opt("resetHour")
        return (hour as? Number)?.toInt()?.takeIf { it in 0..23 } ?: 0
    }
}
