package se.fennotra.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import org.json.JSONArray
import java.util.WeakHashMap

// Tells open pages which store keys were written, so each can redraw what it
// shows. Off-screen tabs are told when they are shown again.
object StoreEvents {

    /**
     * WebView calls must run on the main thread, so every delivery goes through this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    // Registered by the host: every app page, and the tab on screen.
    @Volatile private var pages: (() -> List<WebView>)? = null
    @Volatile private var onScreen: (() -> WebView?)? = null
    // Run after a write that includes the "settings" key.
    @Volatile private var onSettings: (() -> Unit)? = null

    // Browser tabs, and the keys each off-screen tab is still owed.
    @Volatile private var browsers: (() -> List<WebView>)? = null
    /**
     * Weak keys let a closed tab's owed keys go with it.
     */
    private val owed = WeakHashMap<WebView, MutableSet<String>>()

    fun register(
        appPages: () -> List<WebView>,
        tabs: () -> List<WebView>,
        front: () -> WebView?,
        settingsWritten: () -> Unit,
    ) {
        pages = appPages
        browsers = tabs
        onScreen = front
        onSettings = settingsWritten
    }
    fun forget() { pages = null; browsers = null; onScreen = null; onSettings = null; owed.clear() }

    // A tab is on screen again: pay it what it missed.
    fun shown(web: WebView) {
        val missed = owed.remove(web) ?: return
        // Owed keys may come from several writes, so no single version applies and -1 is sent.
        if (missed.isNotEmpty()) runCatching { web.evaluateJavascript(changed(missed, -1L), null) }
    }

    // Called with the keys the native store has written, after the write.
    //
    // → window.__fennotraStoreChanged(keys, version): the page decides what to
    // draw.
    private fun post(keys: Collection<String>, version: Long) {
        if (keys.isEmpty()) return
        val event = changed(keys, version)
        val toSettings = keys.contains("settings")
        main.post {
            // Every app page hears every key.
            pages?.invoke()?.forEach { runCatching { it.evaluateJavascript(event, null) } }

            // Browser tabs hear only the keys a reader holds, plus "settings".
            val readerKeys = forReader(keys)

            // With neither settings nor reader keys, tabs hear nothing and onSettings does not
            // run.
            if (toSettings || readerKeys.isNotEmpty()) {
                val now = onScreen?.invoke()
                browsers?.invoke()?.forEach { b ->
                    val keep = buildList {
                        if (toSettings) add("settings")
                        // The tab on screen gets its reader keys now and other tabs collect them
                        // in owed, while "settings" reaches every tab at once.
                        if (b === now) addAll(readerKeys) else if (readerKeys.isNotEmpty())
                            owed.getOrPut(b) { mutableSetOf() }.addAll(readerKeys)
                    }
                    // An off-screen tab with nothing to send now gets no call.
                    if (keep.isNotEmpty()) runCatching {
                        b.evaluateJavascript(changed(keep, version), null)
                    }
                }
                // Runs after every page and tab has been told.
                if (toSettings) {
                    onSettings?.invoke()
                }
            }
        }
    }

    // Drawer lists a reader page holds a copy of.
    private val READER_LISTS = setOf("words", "forms", "formOf")

    // The keys a reader page cares about, then narrowed to the active
    // language's own. Keys about no language always pass.
    private fun forReader(keys: Collection<String>): List<String> {
        // First keep the keys a reader holds at all, then only the active language's. With "sv"
        // active, "words:sv" passes, "words:de" is dropped and "licence" passes both.
        val reader = keys.filter {
            readerDrawer(it) != null ||
                it.startsWith("words:") ||
                it.startsWith("forms:") ||
                it.startsWith("formOf:") ||
                it.startsWith("imported:") ||
                it.startsWith("meanings:") ||
                it.startsWith("meaningsAi:") ||
                it.startsWith("wordPicks:") ||
                it.startsWith("ankiSent:") ||
                it.startsWith("ankiPicked:") ||
                it.startsWith("ownDicts:") ||
                it.startsWith("lookups:") ||
                it == "licence" ||
                it == "hudTally" ||
                it == "videoSpots" ||
                it == "ankiCardCheck"
        }
        if (reader.isEmpty()) return reader
        // Without an app context or an active language, the first filter's result goes out
        // unnarrowed.
        val appContext = app ?: return reader
        val active = Languages.active(appContext).id ?: return reader
        return reader.filter {
            val k = readerDrawer(it)
            k?.lang == active ||
                it == "words:$active" ||
                it == "forms:$active" ||
                it == "formOf:$active" ||
                it == "imported:$active" ||
                it == "meanings:$active" ||
                it == "meaningsAi:$active" ||
                it == "wordPicks:$active" ||
                it == "ankiSent:$active" ||
                it == "ankiPicked:$active" ||
                it == "ownDicts:$active" ||
                it == "lookups:$active" ||
                it == "licence" ||
                it == "hudTally" ||
                it == "videoSpots" ||
                it == "ankiCardCheck"
        }
    }

    // Set by [install]; used to find the active language.
    @Volatile private var app: Context? = null
    private fun readerDrawer(key: String) =
        Drawers.parseKey(key)?.takeIf { it.list == null || it.list in READER_LISTS }

    // Hooks store writes and licence changes up to the page event.
    fun install(app: Context) {
        this.app = app.applicationContext
        NativeStore.of(app).onKeysWritten = { keys, version -> post(keys, version) }
        WebsiteLicence.onChange = {
            // Posted to the main thread because toTabs touches WebViews and owed. App pages are
            // not told of licence changes.
            main.post { toTabs(listOf("licence")) } }
    }

    // Tells the tab on screen now; other tabs are owed the keys until shown.
    private fun toTabs(keys: List<String>) {
        val broughtUp = onScreen?.invoke()
        browsers?.invoke()?.forEach { b ->
            if (b === broughtUp) {
                runCatching { b.evaluateJavascript(changed(keys, -1L), null) }
            } else owed.getOrPut(b) { mutableSetOf() }.addAll(keys)
        }
    }

    // What actually reaches a page.
    private fun changed(keys: Collection<String>, v: Long): String =
        "window.__fennotraStoreChanged && __fennotraStoreChanged(${JSONArray(keys.toList())},$v)"
}
