package se.fennotra.app

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import androidx.core.app.LocaleManagerCompat

private const val KEY = "settings"

object UiLanguage {

    /** The languages on offer, with the locale tag each one uses. Anything else is English. */
    private val TAGS = mapOf(
        "en" to "en", "de" to "de", "es" to "es", "fr" to "fr",
        "it" to "it", "pl" to "pl", "pt" to "pt-BR", "vi" to "vi",
        "ru" to "ru", "ja" to "ja", "ko" to "ko",
        "zh" to "zh-CN", "zh-TW" to "zh-TW",
    )

    fun code(context: Context): String {
        val saved = NativeStore.of(context).get(listOf(KEY))
            .optJSONObject(KEY)?.optString("uiLanguage")
        // optString gives an empty string when the key is absent, and anything not in TAGS falls
        // back to "en". So locales() can call getValue without it throwing.
        return if (saved != null && saved in TAGS) saved else "en"
    }

    private fun locales(context: Context): LocaleList =
        LocaleList.forLanguageTags(TAGS.getValue(code(context)))

    private fun only(locales: LocaleList): Configuration =
        Configuration().apply { this.locales = locales }

    /**
     * Only locales are set, so every other field of the configuration follows the base context.
     */
    fun wrap(base: Context): Context =
        base.createConfigurationContext(only(locales(base)))

    fun impose(activity: Activity): Boolean {
        val resources = activity.resources
        val wanted = locales(activity)
        // False means the resources already speak the wanted languages and nothing was touched.
        if (resources.configuration.locales == wanted) return false
        resources.updateConfiguration(
            Configuration(resources.configuration).apply { locales = wanted },
            resources.displayMetrics,
        )
        return true
    }

    /**
     * A choice changes words that were frozen at creation, so everything that froze them is
     * rebuilt: the channels and the service's notice.
     */
    fun changed(context: Context) {
        FennotraApp.channels(context)
        FennotraService.repaint()
    }

    /** The context that speaks the chosen language, kept so it is not rebuilt on every string. */
    @Volatile private var made: Pair<LocaleList, Context>? = null

    fun strings(context: Context): Context {
        val wanted = locales(context)
        val cached = made
        // The cached context is reused until the chosen language changes, then rebuilt once.
        if (cached != null && cached.first == wanted) return cached.second
        // Built from the application context, so the cache does not keep an activity alive.
        val built = context.applicationContext.createConfigurationContext(only(wanted))
        made = wanted to built
        return built
    }

    /** The system's preferred languages, as language tags. */
    fun system(context: Context): String =
        LocaleManagerCompat.getSystemLocales(context).toLanguageTags()
}
