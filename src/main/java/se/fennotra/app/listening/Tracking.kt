package se.fennotra.app.listening

import android.content.Context
import android.provider.Settings

/** Has "Notification access" been granted to the app? */
fun hasNotificationAccess(context: Context): Boolean {
    val enabled = Settings.Secure.getString(
        context.contentResolver, "enabled_notification_listeners"
    ) ?: ""
    // Entries are component names joined by ':'. A null setting means none are granted.
    return enabled.split(":").any { it.contains(context.packageName) }
}
