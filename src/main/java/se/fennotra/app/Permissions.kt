package se.fennotra.app

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import se.fennotra.app.listening.FennotraNotificationListener

private const val ASKED = "askedListenerAccess"

private const val HINTED = "hintedRestrictedSettings"

private const val ASKED_POST = "askedPostNotifications"

private const val TAG = "fennotra"

/** POST_NOTIFICATIONS is a runtime grant only from Android 13 on; older installs have it at install time. */
fun hasNotificationPermission(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Open the notification-listener settings screen for [FennotraNotificationListener].
 *
 * Attempts the per-app detail page first (Android 11+) and falls back to the generic
 * list. If neither screen can be opened, the failure is logged.
 */
fun openListenerSettings(context: Context) {
    val all = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // The detail page gets the flattened component name so it opens on this app's listener.
    val one = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
            .putExtra(
                Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                ComponentName(context, FennotraNotificationListener::class.java).flattenToString()
            )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    } else {
        null
    }
    // Below Android 11 there is no detail intent. On 11 and later, a detail page that fails to
    // start also falls back to the generic list.
    if (one == null || runCatching { context.startActivity(one) }.isFailure) {
        runCatching { context.startActivity(all) }
            .onFailure {
                // The failure is only logged, so callers get no signal that nothing opened.
                Log.e(TAG, "no notification listener settings screen on this device", it)
            }
    }
}
