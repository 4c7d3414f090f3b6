package se.fennotra.app.listening

import android.service.notification.NotificationListenerService

/**
 * Notification listener service. It only takes effect once "Notification access" is granted.
 */
class FennotraNotificationListener : NotificationListenerService()
