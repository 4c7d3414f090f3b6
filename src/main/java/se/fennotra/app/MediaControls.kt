package se.fennotra.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * The one now-playing surface: a single media session and notification,
 * bound to whichever page last reported that it is playing. A page that
 * is not playing only moves the surface if it already owns it, and a
 * record with no state or no first line takes the surface down.
 */
object MediaControls {

    private const val TAG = "fennotra"
    private const val NOTIFICATION_ID = 4712

    /** What a tapped button travels on. */
    private const val ACTION_BUTTON = "se.fennotra.app.MEDIA_BUTTON"
    private const val EXTRA_ACTION = "action"

    private val main = Handler(Looper.getMainLooper())

    /** Fetches artwork off the main thread, one picture at a time. */
    private val fetcher = Executors.newSingleThreadExecutor()

    /** The live session; null until a page with a song is shown, and
     * dropped again when the surface is cleared. */
    private var session: MediaSession? = null

    private var receiver: BroadcastReceiver? = null

    private var owner: WebView? = null

    private var shown: Published? = null

    /** The artwork last asked for and its picture, so a late answer can
     * tell whether it is still wanted. */
    private var artUrl = ""
    private var art: Bitmap? = null

    fun update(context: Context, view: WebView, json: String?) {
        val now = try {
            // Null or unparsable JSON drops the update entirely.
            JSONObject(json ?: "")
        } catch (_: Throwable) {
            null
        } ?: return

        val actions = buildSet {
            val list = now.optJSONArray("actions")
            for (i in 0 until (list?.length() ?: 0)) {
                list?.optString(i)?.let { add(it) }
            }
        }

        val published = Published(
            state = now.optString("state", "none"),
            title = now.optString("title"),
            artist = now.optString("artist"),
            album = now.optString("album"),
            artwork = now.optString("artwork"),
            actions = actions,
            positionMs = seconds(now, "position"),
            durationMs = seconds(now, "duration"),
            // A missing or non-positive rate counts as one.
            rate = now.optDouble("rate", 1.0).toFloat().takeIf { it > 0f } ?: 1f,
        )

        // Applied on the main thread, with the application context.
        val app = context.applicationContext
        main.post { apply(app, view, published) }
    }

    fun isPlaying(view: WebView): Boolean =
        owner === view && shown?.state == "playing"

    /** Takes the surface down if [view] owns it. */
    fun forget(view: WebView) {
        main.post { if (owner === view) clear(view.context.applicationContext) }
    }

    fun release(context: Context) {
        val app = context.applicationContext
        main.post { clear(app) }
    }

    private fun apply(context: Context, view: WebView, now: Published) {
        // A page in a destroyed activity does not get the surface.
        val ended = activityOf(view)?.isDestroyed == true
        if (ended) return

        val playing = now.state == "playing"
        val previous = shown?.takeIf { isPlaying(view) }?.line1
        // A page that is not playing and does not own the surface is ignored, so a paused
        // background tab cannot take over from the one playing.
        if (!playing && owner !== view) return
        if (playing) owner = view

        // This runs after the owner is set, and clear() resets the owner to null, so a playing
        // page with no first line still leaves nobody owning the surface.
        if (now.state == "none" || now.line1.isBlank()) {
            clear(context)
            return
        }

        // The session is built lazily, and building it also registers the button receiver.
        val mine = session ?: build(context).also { session = it }
        mine.isActive = true

        // New artwork: drop the old picture and fetch the new one.
        if (now.artwork != artUrl) {
            artUrl = now.artwork
            // Until the fetch lands, the metadata and notification carry no picture.
            art = null
            fetchArt(context, now.artwork)
        }

        mine.setMetadata(
            MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, now.line1)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, now.artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, now.album)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, now.durationMs.takeIf { it > 0 } ?: -1L)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art)
                .build()
        )
        // A paused state reports rate 0, so the shown position does not advance.
        mine.setPlaybackState(
            PlaybackState.Builder()
                .setActions(actionMask(now.actions))
                .setState(
                    if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                    now.positionMs,
                    if (playing) now.rate else 0f
                )
                .build()
        )
        shown = now
        paint(context, now)

        val after = if (playing) now.line1 else null
        // The service is nudged only when the playing first line changes: playback starts, stops,
        // or moves to another song. A repaint of the same song stays quiet.
        if (previous != after) FennotraService.nudge()
    }

    private fun build(context: Context): MediaSession {
        val session = MediaSession(context, "Fennotra")
        session.setCallback(object : MediaSession.Callback() {
            override fun onPlay() = send("play")
            override fun onPause() = send("pause")
            override fun onStop() = send("stop")
            override fun onSkipToNext() = send("nexttrack")
            override fun onSkipToPrevious() = send("previoustrack")
            override fun onRewind() = send("seekbackward")
            override fun onFastForward() = send("seekforward")

            override fun onSeekTo(pos: Long) {
                // The session reports milliseconds and the page takes seconds, so 90500 becomes
                // 90.5. The argument is passed as a raw script literal.
                send("seekto", "{seekTime:${pos / 1000.0}}")
            }
        })
        buttons(context)
        return session
    }

    /** Notification buttons are pending intents, so they find their way
     * back to us by broadcast rather than by interface. */
    private fun buttons(context: Context) {
        // Registered once per session. clear() unregisters it and sets it to null, so the next
        // build() registers it again.
        if (receiver != null) return
        val mine = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                send(intent?.getStringExtra(EXTRA_ACTION) ?: return)
            }
        }
        val filter = IntentFilter(ACTION_BUTTON)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mine, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(mine, filter)
        }
        receiver = mine
    }

    /** Hands a media command to the page that owns the surface. */
    fun send(action: String, args: String = "null") {
        main.post {
            val view = owner ?: return@post
            // The renderer may already be gone; that is logged, not fatal.
            runCatching {
                // The guard on window.__fennotraMediaInvoke keeps a page that never defined it from
                // throwing.
                view.evaluateJavascript(
                    "window.__fennotraMediaInvoke && __fennotraMediaInvoke(${JSONObject.quote(action)}, $args)",
                    null
                )
            }.onFailure { Log.e(TAG, "media $action refused", it) }
        }
    }

    @Suppress("DEPRECATION")
    private fun paint(context: Context, now: Published) {
        val token = session?.sessionToken ?: return
        val opened = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val note = Notification.Builder(context, "now-playing")
            .setSmallIcon(R.drawable.ic_music)
            .setContentTitle(now.line1)
            .setContentText(now.line2)
            .setLargeIcon(art)
            .setContentIntent(opened)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            // Only a playing song keeps the card from being swiped away.
            .setOngoing(now.state == "playing")

        val compact = mutableListOf<Int>()
        // Button labels follow the app's UI language.
        val s = UiLanguage.strings(context)
        fun action(id: String, icon: Int, label: String) {
            if (id !in now.actions) return
            // The broadcast is pinned to this package. Each button uses id.hashCode() as its
            // request code, so FLAG_UPDATE_CURRENT cannot overwrite one button's extra with
            // another's.
            val intent = Intent(ACTION_BUTTON).setPackage(context.packageName).putExtra(EXTRA_ACTION, id)
            note.addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(context, icon),
                    label,
                    PendingIntent.getBroadcast(
                        context, id.hashCode(), intent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                ).build()
            )
            // Records the index among the buttons actually added. Only added buttons count, so the
            // compact view always gets indices 0 up to at most 2 with no gaps.
            compact.add(compact.size)
        }

        action("previoustrack", R.drawable.ic_media_prev, s.getString(R.string.media_previous))
        if (now.state == "playing") {
            action("pause", R.drawable.ic_media_pause, s.getString(R.string.media_pause))
        } else {
            action("play", R.drawable.ic_media_play, s.getString(R.string.media_play))
        }
        action("nexttrack", R.drawable.ic_media_next, s.getString(R.string.media_next))

        note.setStyle(Notification.MediaStyle().setMediaSession(token).setShowActionsInCompactView(*compact.toIntArray()))

        try {
            context.getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, note.build())
        } catch (t: Throwable) {
            // A refused notification is logged, not fatal.
            Log.e(TAG, "media notification refused", t)
        }
    }

    private fun clear(context: Context) {
        val wasPlaying = shown?.state == "playing"

        // Let the owning browser view catch up before the surface goes.
        (owner as? BrowserWebView)?.catchUp()

        // The service is told when a playing song stops.
        if (wasPlaying) FennotraService.nudge()
        owner = null
        shown = null
        // Reset the artwork so a fetch that lands later is ignored.
        artUrl = ""
        art = null
        session?.apply { isActive = false; release() }
        session = null
        // unregisterReceiver throws for a receiver that is not registered, and that case is
        // swallowed.
        receiver?.let { runCatching { context.unregisterReceiver(it) } }
        receiver = null
        runCatching {
            context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
        }
    }

    private fun fetchArt(context: Context, url: String) {
        if (url.isBlank()) return
        fetcher.execute {
            // Any failure yields a null picture. That null is still posted, so art stays empty and
            // the surface is repainted without it.
            val picture = runCatching {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 5_000
                connection.readTimeout = 5_000
                connection.instanceFollowRedirects = true
                connection.inputStream.use { stream ->
                    // Read the bounds first, then decode sampled down.
                    val bytes = stream.readBytes()
                    val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, probe)

                    val options = BitmapFactory.Options().apply {
                        inSampleSize = sampleFor(probe.outWidth, probe.outHeight)
                    }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                }
            }.getOrNull()

            // The check runs on the main thread, where artUrl is written, so it sees the latest
            // request.
            main.post {
                // Too late: a different song has taken the surface.
                if (url != artUrl) return@post
                art = picture
                // Repaints the current record so the metadata and notification pick up the
                // picture. The artwork URL is unchanged, so this does not start another fetch.
                shown?.let { current -> owner?.let { apply(context, it, current) } }
            }
        }
    }

    /** Smallest power of two that brings the longer side to 512 pixels
     * or less. */
    private fun sampleFor(width: Int, height: Int): Int {
        val largest = maxOf(width, height)
        var sample = 1
        // Integer division, so for example 1500 gives 1500, then 750, then 375, and the answer is
        // 4. For 1025, 1025/2 = 512, which is not above the limit, so the answer is 2. A failed
        // probe leaves 0 and gives 1.
        while (largest / sample > 512) sample *= 2
        return sample
    }

    private fun seconds(o: JSONObject, key: String): Long {
        val value = o.optDouble(key, Double.NaN)
        // A missing, NaN or negative value gives 0. For example, 12.5 seconds gives 12500 ms.
        return if (value.isNaN() || value < 0) 0L else (value * 1000).toLong()
    }

    /** Maps the actions a page declared to PlaybackState action flags. */
    private fun actionMask(actions: Set<String>): Long {
        var mask = 0L
        if ("play" in actions) mask = mask or PlaybackState.ACTION_PLAY
        if ("pause" in actions) mask = mask or PlaybackState.ACTION_PAUSE
        // PLAY_PAUSE is offered when either play or pause is declared.
        if ("play" in actions || "pause" in actions) mask = mask or PlaybackState.ACTION_PLAY_PAUSE
        if ("stop" in actions) mask = mask or PlaybackState.ACTION_STOP
        if ("nexttrack" in actions) mask = mask or PlaybackState.ACTION_SKIP_TO_NEXT
        if ("previoustrack" in actions) mask = mask or PlaybackState.ACTION_SKIP_TO_PREVIOUS
        if ("seekto" in actions) mask = mask or PlaybackState.ACTION_SEEK_TO
        if ("seekbackward" in actions) mask = mask or PlaybackState.ACTION_REWIND
        if ("seekforward" in actions) mask = mask or PlaybackState.ACTION_FAST_FORWARD
        return mask
    }

    private fun activityOf(view: WebView): Activity? {
        var w: Any? = view.context
        // Walks the wrapper chain to find an Activity. If none is found the result is null, and
        // apply() then proceeds as if the activity were alive.
        while (w is ContextWrapper) {
            if (w is Activity) return w
            w = w.baseContext
        }
        return null
    }

    private data class Published(
        val state: String,
        val title: String,
        val artist: String,
        val album: String,
        val artwork: String,
        val actions: Set<String>,
        val positionMs: Long,
        val durationMs: Long,
        val rate: Float,
    ) {
        /** The title, or failing that the album, or the artist. */
        val line1: String get() = title.ifBlank { album.ifBlank { artist } }
        /**
         * Blank parts are dropped and a repeat is shown once. For example, artist "A" with album
         * "A" gives "A", and "A" with "B" gives "A — B".
         */
        val line2: String get() = listOf(artist, album).filter { it.isNotBlank() }.distinct().joinToString(" — ")
    }
}
