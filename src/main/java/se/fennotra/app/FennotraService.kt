package se.fennotra.app

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject
import se.fennotra.app.listening.Listening
import se.fennotra.app.listening.FennotraNotificationListener
import se.fennotra.app.listening.hasNotificationAccess
import se.fennotra.app.sync.SyncServer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * One foreground service that keeps Fennotra alive for two reasons, each its own setting:
 *
 *  - **sync** — the on-device [SyncServer]. Wanted while `syncEnabled` is on (default).
 *  - **smart tracking** — a quiet tick that credits minutes to the active language's
 *    daily stats while media is playing, read from the in-app audio or from
 *    [MediaSessionManager] (which needs notification access).
 *
 * The service is wanted while *either* is on and stops itself when both are off
 * (see [reconcile]). The loop re-reads the settings and the `listen*` rows from the
 * store at each tick rather than caching them.
 */
class FennotraService : Service() {
    private lateinit var thread: HandlerThread
    private lateinit var handler: Handler
    private lateinit var sessions: MediaSessionManager
    private var server: SyncServer? = null
    private var ticking = false
    private var accrual = Listening.Accrual()
    private var accrualVerdict = "no"
    private var lastNotificationText: String? = null
    private var lastNotificationAllowed = false
    @Volatile private var lastAnnounced: String? = null
    // The pair last painted, so [repaint] can redraw the notification from it.
    @Volatile private var lastPainted: Pair<Boolean, Boolean>? = null
    // The cached listening verdicts and the basis they were computed against —
    // a language switch or an overrides edit changes the basis and clears them.
    private val verdicts = HashMap<String, Listening.Verdict>()
    private var verdictBasis: String? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        live = this
        sessions = getSystemService(MediaSessionManager::class.java)
        // A service started with startForegroundService must call startForeground promptly, so
        // this happens before any other setup.
        startForeground(NOTIFICATION_ID, notification(UiLanguage.strings(this).getString(R.string.notify_sync_ready)))
        thread = HandlerThread("fennotra-service").apply { start() }
        handler = Handler(thread.looper)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        applyState()
        // After the system kills the service, it recreates it and calls this again with a null
        // intent. applyState ignores the intent and rebuilds from settings.
        return START_STICKY
    }

    /**
     * Brings the sync server and the listening loop in line with their settings,
     * repaints the notification, and stops the service once neither is wanted.
     */
    private fun applyState() {
        val track = trackingWanted(this)
        val sync = syncWanted(this)

        if (sync && server == null) {
            server = SyncServer(this).also { it.start() }
        } else if (!sync) {
            server?.stop()
            server = null
        }

        if (track && !ticking) {
            ticking = true
            handler.post(tick)
        } else if (!track && ticking) {
            ticking = false
            // Drops both the pending tick and any pending woken reading.
            handler.removeCallbacksAndMessages(null)
            unwatchSessions()
            // Settle the open span so its minutes bank before the loop stops.
            settle()
        }

        paint(track, sync)
        // Forced, so listeners hear about a settings change even when the listening state string
        // is unchanged.
        announce(force = true)

        // The notification is painted first. The service stops only when neither sync nor tracking
        // is wanted.
        if (!track && !sync) stopSelf()
    }

    override fun onDestroy() {
        // Settle the open span so its minutes bank instead of vanishing with the loop.
        runCatching { settle() }
        // Runs after settle, so the settled minutes are among what is flushed.
        NativeStore.of(this).flush()
        ticking = false
        handler.removeCallbacksAndMessages(null)
        unwatchSessions()
        // Callbacks were removed first, so quitting lets nothing of the loop run again.
        thread.quitSafely()
        server?.stop()
        server = null
        running = false
        live = null
        counting = false
        unsure = false
        nowPlaying = null
        super.onDestroy()
    }

    /** Closes the open accrual, remembers and banks its minutes, and resets the
     *  listening state — the teardown path, where no reading is fetched. It runs on the main
     *  thread, so it takes turns with the loop's passes on the service's lock. */
    @Synchronized
    private fun settle() {
        val previous = accrual.key
        val previousVerdict = accrualVerdict
        // Passing enabled and playing as false closes the open span at now.
        val r = Listening.accrue(accrual, false, false, false, previous, now())
        accrual = Listening.Accrual()
        accrualVerdict = "no"
        counting = false
        unsure = false
        nowPlaying = null
        if (remember(NativeStore.of(this), previous, r.addedMs, null, false, "no", previousVerdict))
            bank(r.addedMs)
        announce()
    }

    /** The device clock the accrual runs on. */
    private fun now(): Long = System.currentTimeMillis()

    /** Everything one pass reads from the environment, gathered once. [verdict] is
     *  the overrides-resolved listening decision for what is playing; [position] is
     *  the in-app position, or else the controller's live estimate. */
    private data class Reading(
        val enabled: Boolean,
        val playing: Boolean,
        val verdict: String,
        val track: Listening.Track?,
        val key: String?,
        val position: Long?,
        val lang: String,
        val inApp: Boolean,
    )

    /** The environment as it stands now — the store, media sessions, the in-app
     *  audio, and the classification cache. */
    private fun read(): Reading {
        val heard = WebAudio.read()
        val store = NativeStore.of(this)
        val settings = store.get(listOf("settings")).optJSONObject("settings")

        val trackingOn = settings?.optBoolean("smartTracking", false) ?: false
        val ignored = Listening.ignoredApps(settings)
        // In-app audio from an ignored app, or not playing, counts as no in-app reading.
        val hearing = heard?.takeIf { it.playing && !Listening.isIgnoredApp(it.track.app, ignored) }
        val inApp = hearing != null
        val enabled = inApp || trackingOn
        // Sessions are consulted only with the setting on and no in-app audio, so in-app audio
        // always wins.
        val controller = if (trackingOn && !inApp) activeController(ignored) else null
        val state = controller?.playbackState
        val playing = inApp || state?.state == PlaybackState.STATE_PLAYING

        val track = hearing?.track ?: controller?.let { readTrack(it) }
        val key = track?.let(Listening::trackKey)
        val lang = Languages.active(this).id
        val verdict = if (track == null) "no" else {
            // A language switch or an overrides edit invalidates the cache.
            val overrides = readOverrides(store)
            // The basis joins the language id and the overrides map's text, such as
            // "<lang>|{key=true}". Any change to either clears every cached verdict.
            val basis = lang + "|" + overrides
            if (basis != verdictBasis) { verdicts.clear(); verdictBasis = basis }
            // Verdicts are cached per track key, so classify runs once per track until the basis
            // changes.
            verdicts.getOrPut(key!!) {
                Listening.classify(track, overrides, lang)
            }.verdict
        }
        // The in-app position comes first, and the controller's extrapolated estimate is the
        // fallback.
        val position = hearing?.positionMs ?: state?.let(::positionOf)
        return Reading(enabled, playing, verdict, track, key, position, lang,
            inApp = inApp)
    }

    /**
     * One pass of the ticking listening loop: read the environment, advance the
     * accrual ([Listening.accrue]), remember what was heard and bank the minutes
     * of a span that closed.
     */
    @Synchronized
    private fun sample() {
        watchSessions()
        val r = read()
        val now = now()
        val store = NativeStore.of(this)

        // The span this pass started from, so its minutes are credited to it.
        val prev = accrual.key
        val prevVerdict = accrualVerdict
        val tick = Listening.accrue(accrual, r.enabled, r.playing, r.verdict != "no", r.key, now, r.position)
        accrual = tick.state
        // With no open span the remembered verdict drops to "no", so the next pass never carries a
        // stale "unsure" into remember.
        accrualVerdict = if (accrual.since == null) "no" else r.verdict
        counting = accrual.since != null
        unsure = counting && r.verdict == "unsure"
        nowPlaying = if (r.playing) r.track?.let(::nameOf) else null
        Log.i("fennotra", "tick enabled=${r.enabled} inApp=${r.inApp} sessions=${sessionCount()} " +
            "playing=${r.playing} lang=${r.lang} verdict=${r.verdict} added=${tick.addedMs} key=${r.key}")

        if (remember(
                store,
                earnedBy = prev,
                addedMs = tick.addedMs,
                playingNow = if (r.playing) r.track else null,
                defaultShown = r.verdict == "yes",
                verdict = r.verdict,
                earnedVerdict = prevVerdict,
            )
        ) bank(tick.addedMs)
        paint(r.enabled, syncWanted(this))
        announce()
    }

    /**
     * The wake path: one reading that refreshes the listening state and the
     * notification between ticks. Skipped while a span is open and nobody listens.
     * It may open a span from a controller reading with a position while the loop
     * is ticking, but never closes or banks one.
     */
    @Synchronized
    private fun observe() {
        // While a span is open and no UI listens, the next tick carries the state, so the extra
        // read is skipped.
        if (onListening == null && accrual.since != null) return
        val r = read()

        counting = r.enabled && r.playing && r.verdict != "no"
        unsure = counting && r.verdict == "unsure"
        nowPlaying = if (r.playing) r.track?.let(::nameOf) else null

        // Only opens a span, and only from a controller reading with a known position while the
        // loop ticks. Closing and banking are left to sample, so minutes are banked in one place
        // only.
        if (ticking && counting && accrual.since == null && r.position != null && !r.inApp) {
            accrual = Listening.accrue(accrual, r.enabled, r.playing, r.verdict != "no", r.key, now(), r.position).state
            accrualVerdict = r.verdict
        }
        paint(r.enabled, syncWanted(this))
        announce()
    }

    /** Calls [onListening] when the listening state changed, or always when [force]d. */
    private fun announce(force: Boolean = false) {
        // Example state "true|false|false|Title". A null nowPlaying becomes "", so only a real
        // change in these four fields fires the callback.
        val state = "$counting|$unsure|$listenerRefused|${nowPlaying ?: ""}"
        if (!force && state == lastAnnounced) return
        lastAnnounced = state
        onListening?.invoke()
    }

    /** Updates the foreground notification's text and icon; skips the post when
     *  neither the text nor the notification permission changed. */
    private fun paint(trackingOn: Boolean, syncOn: Boolean) {
        // Recorded before the early return, so repaint always has the latest flags even when the
        // post is skipped.
        lastPainted = trackingOn to syncOn
        val strings = UiLanguage.strings(this)
        val inLang = Languages.active(this).inText(strings)
        // The synced count is shown only when tracking is off, so it is read only then.
        val synced = if (trackingOn) 0 else SyncServer.synced(this)
        val text = when {
            trackingOn && counting && syncOn -> strings.getString(R.string.notify_counting_and_sync, inLang)
            trackingOn && counting -> strings.getString(R.string.notify_counting, inLang)
            trackingOn && syncOn -> strings.getString(R.string.notify_listening_and_sync)
            trackingOn -> strings.getString(R.string.notify_listening_idle)
            synced > 0 -> strings.resources.getQuantityString(R.plurals.notify_synced, synced, synced)
            else -> strings.getString(R.string.notify_sync_ready)
        }
        val allowed = hasNotificationPermission(this)
        // The permission is part of the check, so granting it later reposts an otherwise unchanged
        // text.
        if (text == lastNotificationText && allowed == lastNotificationAllowed) return
        lastNotificationText = text
        lastNotificationAllowed = allowed
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification(text, trackingOn && counting))
    }

    private var lastObserved = 0L
    private val woken = Runnable {
        runCatching { observe() }.onFailure { Log.e("fennotra", "listening wake failed", it) }
        // Set even when observe fails, so the gap still holds.
        lastObserved = SystemClock.elapsedRealtime()
    }
    private val tick = object : Runnable {
        override fun run() {
            runCatching { sample() }.onFailure { Log.e("fennotra", "listening tick failed", it) }
            // Sample failures are logged and the loop keeps going. It reschedules only while
            // ticking.
            if (ticking) handler.postDelayed(this, SAMPLE_MS)
        }
    }

    // The controllers whose callbacks are registered, so they can be unregistered.
    private val watching = mutableListOf<MediaController>()
    private var listening = false

    private val onSession = object : MediaController.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackState?) = wake()
        override fun onMetadataChanged(metadata: MediaMetadata?) = wake()
        override fun onSessionDestroyed() = wake()
    }

    private val onSessions = MediaSessionManager.OnActiveSessionsChangedListener {
        // Follow the new set of sessions, so changes on them reach [onSession] too.
        attach(it.orEmpty())
        wake()
    }

    /** Schedules one [observe] after a session change, replacing any pending one,
     *  at least [WAKE_MS] from now and [OBSERVE_GAP_MS] after the last one. */
    private fun wake() {
        // Wakes are ignored while the loop is stopped, which makes nudge a no-op then.
        if (!ticking) return
        val since = SystemClock.elapsedRealtime() - lastObserved
        handler.removeCallbacks(woken)
        // The delay is at least WAKE_MS and tops up to OBSERVE_GAP_MS since the last reading. If
        // the last reading was 300 ms ago, the delay is 1000 − 300 = 700 ms. If it was 2 s ago,
        // 1000 − 2000 is negative, so the 250 ms floor applies. Removing the pending reading first
        // collapses a burst of callbacks into one.
        handler.postDelayed(woken, maxOf(WAKE_MS, OBSERVE_GAP_MS - since))
    }

    /**
     * A value of −1 in the log means the sessions could not be read.
     */
    private fun sessionCount(): Int = readSessions()?.size ?: -1

    /** The active media sessions, or null while the notification listener is refused. */
    private fun readSessions(): List<MediaController>? {
        val component = ComponentName(this, FennotraNotificationListener::class.java)
        return try {
            val active = sessions.getActiveSessions(component)
            // The flag and the log change only on a transition, so repeated failures log once.
            if (listenerRefused) {
                listenerRefused = false
                Log.i("fennotra", "media sessions readable again")
            }
            active
        } catch (e: SecurityException) {
            if (!listenerRefused) {
                listenerRefused = true
                Log.e("fennotra", "notification listener is not bound \u2014 re-grant notification access", e)
            }
            null
        }
    }

    @Synchronized
    private fun watchSessions() {
        // listening becomes true only after a successful registration, so a refused attempt is
        // retried on the next tick.
        if (listening) return
        val component = ComponentName(this, FennotraNotificationListener::class.java)
        runCatching {
            sessions.addOnActiveSessionsChangedListener(onSessions, component, handler)
            attach(sessions.getActiveSessions(component))
        }.onSuccess { listening = true }
    }

    @Synchronized
    private fun attach(list: List<MediaController>) {
        // Old callbacks are unregistered first, so no controller receives onSession twice.
        watching.forEach { runCatching { it.unregisterCallback(onSession) } }
        watching.clear()
        // Fennotra's own sessions are not watched.
        list.filter { it.packageName != packageName }.forEach { c ->
            runCatching { c.registerCallback(onSession, handler); watching += c }
        }
    }

    @Synchronized
    private fun unwatchSessions() {
        if (listening) {
            runCatching { sessions.removeOnActiveSessionsChangedListener(onSessions) }
            listening = false
        }
        watching.forEach { runCatching { it.unregisterCallback(onSession) } }
        watching.clear()
    }

    /** The active sessions of other apps that are not ignored. */
    private fun foreign(ignored: List<String>) =
        (readSessions() ?: emptyList()).filter {
            it.packageName != packageName && !Listening.isIgnoredApp(it.packageName, ignored)
        }

    // Prefers a playing session over a paused one, so a paused session doesn't mask real playback.
    private fun activeController(ignored: List<String>): MediaController? =
        foreign(ignored).let { active -> active.firstOrNull { playingState(it) } ?: active.firstOrNull() }

    private fun nameOf(t: Listening.Track): String =
        t.title.ifBlank { t.album.ifBlank { t.artist.ifBlank { t.app } } }

    private fun playingState(c: MediaController): Boolean =
        c.playbackState?.state == PlaybackState.STATE_PLAYING

    private fun readTrack(c: MediaController): Listening.Track {
        val md = c.metadata
        fun g(k: String) = md?.getString(k).orEmpty()
        // Artist falls back to album artist, and album falls back to display subtitle.
        return Listening.Track(
            app = c.packageName.orEmpty(),
            title = g(MediaMetadata.METADATA_KEY_TITLE),
            artist = g(MediaMetadata.METADATA_KEY_ARTIST)
                .ifEmpty { g(MediaMetadata.METADATA_KEY_ALBUM_ARTIST) },
            album = g(MediaMetadata.METADATA_KEY_ALBUM)
                .ifEmpty { g(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE) },
        )
    }

    /** A live position estimate from a [PlaybackState], extrapolated while playing. */
    private fun positionOf(s: PlaybackState): Long {
        // Example: position 10_000 ms, last update 2_000 ms ago, speed 1.5 gives 10_000 + 3_000 =
        // 13_000. A non-positive speed counts as 1, so playback still advances. A paused state
        // returns its stored position.
        if (s.state != PlaybackState.STATE_PLAYING) return s.position
        val elapsed = SystemClock.elapsedRealtime() - s.lastPositionUpdateTime
        val speed = if (s.playbackSpeed > 0f) s.playbackSpeed else 1f
        return s.position + (elapsed * speed).toLong()
    }

    /** The user's listening-verdict corrections, keyed by show key. */
    private fun readOverrides(store: NativeStore): Map<String, Boolean> {
        val o = store.get(listOf("listenOverrides")).optJSONObject("listenOverrides")
            ?: return emptyMap()
        // Values that are neither booleans nor "true"/"false" strings read as false.
        return buildMap { for (k in o.keys()) put(k, o.optBoolean(k)) }
    }

    /**
     * Records the closed span's minutes and the track playing now in `listenRecent`,
     * and reports whether those minutes should be banked with [bank]: not when the
     * span was `unsure`, unless the credited row already says `yes`.
     */
    private fun remember(
        store: NativeStore,
        earnedBy: String?,
        addedMs: Long,
        playingNow: Listening.Track?,
        defaultShown: Boolean,
        verdict: String,
        earnedVerdict: String,
    ): Boolean {
        // A span that was "unsure" is not banked by default. A credited row found below overrides
        // this: its minutes are banked only when that row's verdict is "yes".
        var earned = earnedVerdict != "unsure"
        // Nothing to credit and nothing playing leaves the store untouched. bank ignores a zero or
        // negative amount anyway.
        if (addedMs <= 0 && playingNow == null) return earned
        val lang = Languages.active(this).id
        // One read-modify-write of the recent rows.
        store.updateArray("listenRecent") { a ->
            Listening.creditedRow(a, earnedBy, lang)?.let { earned = Listening.verdictOf(it) == "yes" }
            val credited = Listening.creditTrack(a, earnedBy, addedMs, lang)
            if (playingNow == null) credited
            else {
                // A user override decides both the shown flag and the verdict.
                val override = readOverrides(store)[Listening.showKey(playingNow)]
                // An override sets the shown verdict to "yes" or "no". Without one, the classified
                // verdict stands.
                val shownVerdict = if (override != null) (if (override) "yes" else "no") else verdict
                Listening.touchTrack(credited, playingNow, override ?: defaultShown, shownVerdict, now(), lang)
            }
        }
        return earned
    }

    /** Adds banked minutes to the active language's daily stats. */
    private fun bank(addedMs: Long) {
        if (addedMs <= 0) return
        addListened(NativeStore.of(this), Languages.active(this).id, addedMs)
    }

    private fun notification(text: String, counting: Boolean = false): Notification {
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, "smart-tracking")
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            // A distinct icon while minutes are being counted.
            .setSmallIcon(if (counting) R.drawable.ic_tracking_counting else R.drawable.ic_tracking)
            .setOngoing(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(open)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val NOTIFICATION_ID = 4711

        /** The listening loop's tick. */
        private const val SAMPLE_MS = 60_000L

        /** The shortest delay before a woken reading. */
        private const val WAKE_MS = 250L

        /** The least time between two woken readings. */
        private const val OBSERVE_GAP_MS = 1_000L

        /** Whether the service is alive in this process. */
        @Volatile var running = false
            private set

        // The live instance, so [nudge] and [repaint] can reach it. Null while the service isn't running.
        @Volatile private var live: FennotraService? = null

        // The listening loop's state, shown in the notification and read by the UI.
        @Volatile var counting = false
            private set
        /** True while the counted playback holds an `unsure` verdict. */
        @Volatile var unsure = false
            private set
        @Volatile var nowPlaying: String? = null
            private set
        // True while the media sessions can't be read because the notification listener is refused.
        @Volatile var listenerRefused = false
            private set
        /** Called when the listening state changed. May fire off the UI thread. */
        @Volatile var onListening: (() -> Unit)? = null

        /** Adds [addedMs] to the `listenedMs` of the goal day in `stats:<lang>`. */
        private fun addListened(store: NativeStore, lang: String, addedMs: Long) {
            if (addedMs <= 0) return
            // Locale.US keeps the yyyy-MM-dd key in ASCII digits whatever the device locale.
            val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(goalDay(store, lang))
            store.update("stats:$lang") { days ->
                val o = days.optJSONObject(day) ?: JSONObject()
                o.put("listenedMs", o.optLong("listenedMs", 0L) + addedMs)
                if (!o.has("saved")) o.put("saved", 0)
                if (!o.has("known")) o.put("known", 0)
                if (!o.has("read")) o.put("read", 0)
                days.put(day, o)
            }
        }

        /** Today, or yesterday while the current hour is before the language's goal reset hour. */
        private fun goalDay(store: NativeStore, lang: String): Date {
            val resetHour = Goals.resetHour(store.get(listOf(Goals.key(lang), "settings")), lang)
            val calendar = Calendar.getInstance()
            // With a reset hour of 4, a minute banked at 02:30 counts toward the previous day.
            if (calendar.get(Calendar.HOUR_OF_DAY) < resetHour) calendar.add(Calendar.DAY_OF_MONTH, -1)
            return calendar.time
        }

        /** Credits locally played video to [lang] (or the active language when it is
         *  unknown), capped at twelve hours, in the recent rows and the daily stats. */
        fun creditLocalVideo(context: Context, lang: String?, ms: Long, title: String?): Boolean {
            // The cap is applied before the check, so a zero or negative ms writes nothing but
            // still returns true.
            val ms = minOf(ms, 43_200_000L)
            if (ms <= 0) return true
            // A lang that doesn't come back unchanged from byId falls back to the active language.
            val activeId = lang?.takeIf { Languages.byId(it).id == it } ?: Languages.active(context).id
            val store = NativeStore.of(context)
            // The stored title is at most 300 characters.
            val name = title.orEmpty().take(300)
            store.updateArray("listenRecent") { a ->
                Listening.creditLocalVideo(a, name, activeId, ms, System.currentTimeMillis())
            }
            addListened(store, activeId, ms)
            return true
        }

        /** Wakes the live service's listening reading; a no-op when it isn't running. */
        fun nudge() {
            live?.wake()
        }

        /** Repaints the live notification from its last painted state; a no-op when
         *  the service isn't running. */
        fun repaint() {
            live?.let { svc ->
                try { svc.handler.post {
                    // Nothing has been painted yet, so there is nothing to redraw.
                    val (track, sync) = svc.lastPainted ?: return@post
                    svc.paint(track, sync)
                } } catch (_: Throwable) {}
            }
        }

        private fun settings(context: Context): JSONObject? =
            NativeStore.of(context).get(listOf("settings")).optJSONObject("settings")

        /** Smart tracking is on and notification access is granted, or in-app audio is present. */
        fun trackingWanted(context: Context): Boolean {
            val on = settings(context)?.optBoolean("smartTracking", false) ?: false
            // In-app audio alone makes tracking wanted, even with smartTracking off or without
            // notification access.
            return on && hasNotificationAccess(context) || WebAudio.present
        }

        /** Whether the on-device server should be running, per `syncEnabled` (default on). */
        fun syncWanted(context: Context): Boolean =
            settings(context)?.optBoolean("syncEnabled", true) ?: true

        /** Whether the service is needed — for sync or smart tracking. */
        fun wanted(context: Context): Boolean = syncWanted(context) || trackingWanted(context)

        /** Starts the service if either is wanted, stops it if neither is. */
        fun reconcile(context: Context) {
            if (wanted(context)) start(context) else stop(context)
        }

        /** Starts the service unconditionally. */
        fun start(context: Context) {
            // The service calls startForeground in onCreate, as this start requires.
            context.startForegroundService(Intent(context, FennotraService::class.java))
        }

        /** Stops the service. Safe when it isn't running. */
        fun stop(context: Context) {
            context.stopService(Intent(context, FennotraService::class.java))
        }
    }
}
