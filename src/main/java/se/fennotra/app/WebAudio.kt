package se.fennotra.app

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject
import org.json.JSONTokener
import se.fennotra.app.listening.Listening
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * What the web players in the app's WebViews are holding. A probe script runs in each tab and
 * the answers are read as tracks. Of the page URL only the host is kept, to tell the player apart.
 */
object WebAudio {
    data class Heard(
        /** The track as the page describes it. */
        val track: Listening.Track,
        /** Whether an unmuted media element is playing, or the page says it is. */
        val playing: Boolean,
        /** The furthest position among unmuted elements, in milliseconds, when one says so. */
        val positionMs: Long?,
    )

    // The WebViews to probe, supplied by whoever registered.
    @Volatile private var tabs: (() -> List<WebView>)? = null
    private val main = Handler(Looper.getMainLooper())

    // Written on one thread and read on another, hence volatile.
    @Volatile private var probe = ""

    val present: Boolean get() = tabs != null

    /** Sets the script to run in each tab and where the tabs come from. */
    fun register(probeScript: String, source: () -> List<WebView>) {
        // The probe is written before the tabs. A reader that sees the new tab source therefore
        // also sees its probe.
        probe = probeScript
        tabs = source
    }

    /** Drops the tab source; reads return nothing until it is registered again. */
    fun forget() {
        tabs = null
    }

    /**
     * The first playing player among the tabs, or null. Must not be called on the main thread:
     * the callbacks arrive there, so waiting on it from there would wait on itself. Gives up
     * after two seconds.
     */
    @Throws(InterruptedException::class)
    fun read(): Heard? {
        val webviews = tabs ?: return null
        val probe = probe.takeIf { it.isNotBlank() } ?: return null
        // On the main thread the callbacks could never run while this waits, so it returns at
        // once.
        if (Looper.myLooper() == Looper.getMainLooper()) return null
        val results = Collections.synchronizedList(mutableListOf<String>())
        val done = CountDownLatch(1)
        main.post {
            // A tab source that throws counts as no tabs.
            val views = runCatching { webviews() }.getOrDefault(emptyList())
            // With no tabs, no callback will ever count the latch down, so it is released here.
            if (views.isEmpty()) {
                done.countDown()
                return@post
            }
            // Each tab counts down exactly once, either from its callback or from its failure. The
            // latch opens after the last one.
            val left = AtomicInteger(views.size)
            views.forEach { web ->
                runCatching {
                    web.evaluateJavascript(probe) { value ->
                        value?.let(results::add)
                        if (left.decrementAndGet() == 0) done.countDown()
                    }
                }.onFailure {
                    if (left.decrementAndGet() == 0) done.countDown()
                }
            }
        }
        // After a timeout nothing is read, even from tabs that did answer. Answers that arrive
        // later land in a list no one reads.
        if (!done.await(2, TimeUnit.SECONDS)) return null
        val heard = results.mapNotNull { parse(it) }
        // Answers are in the order their callbacks arrived, so this is the first playing tab to
        // answer.
        return heard.firstOrNull { it.playing }
    }

    /** Reads one probe answer into a Heard, or null if it is not a usable object. */
    private fun parse(raw: String): Heard? {
        // evaluateJavascript hands the result back as JSON, so the probe's string arrives
        // quoted and is decoded once before being read as an object.
        val json = runCatching { JSONTokener(raw).nextValue() }.getOrNull() as? String
            ?: return null
        if (json.isBlank() || json == "null") return null
        val root = runCatching { JSONObject(json) }.getOrElse { return null }

        val meta = root.optJSONObject("meta")
        // Only the host of the page URL is kept.
        val source = runCatching { Uri.parse(root.optString("url")).host }.getOrNull().orEmpty()
        val title = (meta?.optString("title").orEmpty()).ifBlank { root.optString("title") }

        var audible = false
        var positionMs: Long? = null
        // Counts the unmuted elements, playing or not.
        var unmuted = 0
        root.optJSONArray("media")?.let { media ->
            for (i in 0 until media.length()) {
                val m = media.optJSONObject(i) ?: continue
                if (m.optBoolean("muted", false)) continue
                unmuted++
                if (!m.optBoolean("paused", true)) audible = true
                val position = m.optDouble("position", Double.NaN)
                // Seconds become milliseconds, so 12.5 gives 12500. The furthest element wins, and
                // elements without a position are skipped.
                if (!position.isNaN()) positionMs = maxOf(positionMs ?: 0L, (position * 1000).toLong())
            }
        }
        // Playing if an unmuted element is playing, or, with no unmuted elements at all, if the
        // page says it is playing and has a title.
        val playing = audible || (unmuted == 0 && root.optString("state") == "playing") && title.isNotBlank()

        val track = Listening.Track(
            source,
            title,
            meta?.optString("artist").orEmpty(),
            meta?.optString("album").orEmpty(),
        )
        return Heard(track, playing, positionMs)
    }
}
