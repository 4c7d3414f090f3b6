package se.fennotra.app

import android.app.UiModeManager
import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate

/**
 * The app's day/night appearance on the host side, following the theme
 * stored in the settings.
 */
object NightMode {
    // The stored settings object; its "theme" is "light", "dark" or any
    // other value (= follow the system).
    private const val KEY = "settings"

    // The mode this process has last asked the host for.
    private var applied: String? = null

    fun choice(context: Context): String {
        val theme = NativeStore.of(context).get(listOf(KEY)).optJSONObject(KEY)?.optString("theme")
        return if (theme == "light" || theme == "dark") theme else "system"
    }

    // Whether the pure-black variant of the dark theme is chosen.
    fun black(context: Context): Boolean =
        NativeStore.of(context).get(listOf(KEY)).optJSONObject(KEY)?.optBoolean("pureBlack", false) == true

    /** Ask the host to paint the system UI as the chosen scheme. Idempotent:
     * the mode is written only when it has changed since the last call. */
    fun apply(context: Context) {
        val choice = choice(context)
        if (choice == applied) return
        applied = choice
        val mode = when (choice) {
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        // The per-app call is Android 12 (S).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(UiModeManager::class.java)
                ?.setApplicationNightMode(
                    when (choice) {
                        "light" -> UiModeManager.MODE_NIGHT_NO
                        "dark" -> UiModeManager.MODE_NIGHT_YES
                        else -> UiModeManager.MODE_NIGHT_AUTO
                    }
                )
        } else {
            AppCompatDelegate.setDefaultNightMode(mode)
        }
    }
}
