package se.fennotra.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.webkit.WebView
import se.fennotra.app.backup.Backup
import kotlin.concurrent.thread

class FennotraApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // The translation engine process skips the reader's store and
        // startup work.
        if (MtService.inEngineProcess(this)) {
            // Same package, so the engine's WebView needs its own data
            // directory apart from the reader's.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Must be set before this process creates any WebView; before API 28 there is no
                // such call.
                WebView.setDataDirectorySuffix("mt")
            }
            // This also skips the backup and store event setup below.
            return
        }
        val store = NativeStore.of(this)
        if (store.movePending()) {
            // The store has to be moved first: load it off the main thread
            // and hold back work queued through whenReady until it is done.
            ready = false
            thread(name = "fennotra-store-load") {
                val began = SystemClock.elapsedRealtime()
                store.loadNow()
                val ms = SystemClock.elapsedRealtime() - began
                // Logging the duration is best effort.
                runCatching { Log.i("fennotra", "store moved in $ms ms, off the main thread") }
                // Back on the main thread: finish startup, then run whatever
                // was waiting for the store.
                Handler(Looper.getMainLooper()).post {
                    // started runs before ready turns true, so waiters find its work done.
                    started()
                    ready = true
                    // Copied before running, so a waiter that calls forget or whenReady does not
                    // disturb the loop.
                    val pending = waiters.toList()
                    waiters.clear()
                    for (waiter in pending) waiter()
                }
            }
        } else started()

        // These run at once, even while the store is still loading.
        Backup.install(this)
        StoreEvents.install(this)
    }

    /** Startup work that needs the store to be loaded. */
    private fun started() {
        NightMode.apply(this)
        channels(this)
        // The dictionary is seeded only once a language has been chosen.
        if (Languages.chosen(this)) {
            Dictionary.seedInBackground(this, Languages.active(this).id)
        }
        AssetCache.prewarm(this)
    }

    companion object {
        const val TRACKING_CHANNEL = "smart-tracking"
        const val MEDIA_CHANNEL    = "now-playing"

        /** False while the store is being moved at startup. */
        var ready = true
            private set
        /**
         * No lock; the loader touches it only on the main thread.
         */
        private val waiters = ArrayList<() -> Unit>()

        /** Runs [block] now when ready, otherwise once the store has loaded. */
        fun whenReady(block: () -> Unit) {
            if (ready) block() else waiters.add(block)
        }
        /**
         * Removes by identity, so pass the same lambda that was given to whenReady.
         */
        fun forget(block: () -> Unit) { waiters.remove(block) }

        /** Creates the notification channels, named in the UI language. */
        fun channels(context: Context) {
            val strings = UiLanguage.strings(context)
            val manager = context.getSystemService(NotificationManager::class.java)
            // Creating a channel whose id already exists updates its name and description, so this
            // can run again after the UI language changes.
            manager.createNotificationChannel(
                NotificationChannel(
                    TRACKING_CHANNEL,
                    strings.getString(R.string.smart_tracking),
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = strings.getString(
                        R.string.smart_tracking_summary, Languages.active(context).inText(strings)
                    )
                    setShowBadge(false)
                }
            )
            manager.createNotificationChannel(
                NotificationChannel(
                    MEDIA_CHANNEL,
                    strings.getString(R.string.now_playing),
                    NotificationManager.IMPORTANCE_LOW,
                ).apply { setShowBadge(false) }
            )
        }
    }
}
