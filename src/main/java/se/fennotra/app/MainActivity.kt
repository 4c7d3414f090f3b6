/*
 * Runs the reader's single screen, which holds one WebView for the app's own pages and a list of
 * browser tabs behind it; `surface` says which of the two is in front. App pages come from the
 * app's assets at ORIGIN. The page bridges (AppBridge, ReaderBridge and the PageHooks from hooks)
 * call back into the activity, and most of those callbacks move to the UI thread before they touch
 * views. Sheets, popups and dialogs push their dismiss actions onto `overlays`, which back() pops
 * before it acts on fullscreen, page layers or the surface. Most changes of surface, tab, reading
 * state or settings end in showBars, which rereads that state to decide what the top and bottom
 * bars show.
 */
package se.fennotra.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.os.SystemClock
import android.provider.DocumentsContract
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ListPopupWindow
import androidx.appcompat.widget.PopupMenu
import androidx.webkit.ServiceWorkerControllerCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.snackbar.Snackbar
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import se.fennotra.app.backup.Backup
import se.fennotra.app.databinding.ActivityMainBinding
import se.fennotra.app.databinding.RowBookmarkBinding
import se.fennotra.app.databinding.RowLanguageBinding
import se.fennotra.app.databinding.SheetBookmarksBinding
import se.fennotra.app.databinding.SheetLanguagesBinding

/**
 * Tag for the Log calls made by the service worker setup and writeTo.
 */
private const val TAG = "fennotra"

// Read, write, persistable and prefix URI permission flags.
const val URI_GRANTS = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION

// Content scripts and the origins they are used on.
internal val SITE_TAPS = mapOf(
    "web/content/nf-main.js" to setOf("https://www.netflix.com"),
    "web/content/cr-main.js" to setOf("https://www.crunchyroll.com", "https://crunchyroll.com"),
    "web/content/dp-main.js" to setOf("https://www.disneyplus.com", "https://disneyplus.com")
)

/**
 * Kept out of SITE_TAPS because its origins come from YouTubePage.ORIGINS; openTab and tapLater
 * each add it next to the site taps.
 */
private const val YOUTUBE_TAP = "web/content/yt-main.js"

/**
 * 30_000 ms is 30 seconds.
 */
private const val REVIVE_GAP_MS = 30_000L

/**
 * This is the host that WebViewAssetLoader serves by default, so app pages, served() and the CSP
 * choice all test URLs against this prefix.
 */
private const val ORIGIN = "https://appassets.androidplatform.net"
/**
 * The intercept compares the request path against this exactly to pick DASHBOARD_PAGE_POLICY, so a
 * hash or query on the dashboard URL does not change which policy applies.
 */
private const val DASHBOARD_PATH = "/web/dashboard/dashboard.html"
/**
 * Built from DASHBOARD_PATH, so the two always agree.
 */
private const val DASHBOARD = "$ORIGIN$DASHBOARD_PATH"
private const val BOOKS_PATH = "/web/books/books.html"
/**
 * Repeats BOOKS_PATH as a literal; change both together.
 */
private const val BOOKS = "$ORIGIN/web/books/books.html"
/**
 * Repeats VIDEOS_PATH as a literal; change both together.
 */
private const val VIDEOS = "$ORIGIN/web/videos/videos.html"
private const val VIDEOS_PATH = "/web/videos/videos.html"
/**
 * A bit flag: 1 shl 0 is 1, the lowest bit.
 */
private const val PAGES = 1 shl 0

// Closes the sentence layer if it is open, otherwise the book; returns which one.
private const val BOOK_BACK = "(()=>{const s=document.getElementById('sentences');if(s&&s.getAttribute('aria-pressed')==='true'){s.click();return 'sentences'}document.getElementById('back')?.click();return 'book'})()"
// Hands a back request to the reader view; returns what it reports as done, or 'reader'.
private const val READER_BACK = "(()=>{const d={back:true};window.dispatchEvent(new CustomEvent('fennotra-reader-view',{detail:d}));return d.done||'reader'})()"
// Pauses all video and audio, including inside accessible iframes.
private const val PAUSE_MEDIA = "(()=>{const stop=d=>{try{d.querySelectorAll('video,audio').forEach(m=>m.pause());d.querySelectorAll('iframe').forEach(f=>{try{if(f.contentDocument)stop(f.contentDocument)}catch(e){}})}catch(e){}};stop(document)})()"
// Clicks the back button of a visible player; returns whether it did.
private const val VIDEO_BACK = "(()=>{const p=document.getElementById('player');if(!p||p.hidden)return false;const b=document.getElementById('back');if(!b)return false;b.click();return true})()"
/**
 * Used twice: openTyped treats text whose parsed scheme is in this set as an address, and a tab
 * cancels any main-frame navigation whose scheme is not in it.
 */
internal val PAGE_SCHEMES = setOf("http", "https", "about", "data", "blob", "javascript", "file", "content")

/**
 * Routes go after the '#' of the dashboard URL; openRoute builds that URL.
 */
private const val ADD_LANGUAGE_ROUTE = "settings/languages/learningCard"
/**
 * Opened by the "readings_all" row of the More list.
 */
private const val READINGS_ROUTE = "settings/languages/ruby.on"

/**
 * Scripts, objects, frames and base URLs are limited to this origin; only WebAssembly compilation
 * is allowed beyond that.
 */
private const val APP_PAGE_POLICY =
    "script-src 'self' 'wasm-unsafe-eval'; object-src 'self'; frame-src 'self'; base-uri 'self'"

/**
 * The same as APP_PAGE_POLICY plus one framed news page; keep the two in step.
 */
private const val DASHBOARD_PAGE_POLICY =
    "script-src 'self' 'wasm-unsafe-eval'; object-src 'self'; frame-src 'self' https://news.example/whats-new; base-uri 'self'"

// Globals left by frameworks whose pages still hydrate.
private const val HYDRATING_GLOBALS = "__next_f __NUXT__ __remixContext"

// Selectors of markup that frameworks hydrate.
private const val HYDRATING_PAGE = "#__next, #___gatsby, #__nuxt, astro-island, [data-reactroot], [data-server-rendered], [data-svelte-h], [data-sveltekit-hydrate]"

/**
 * Redirects are followed for at most 20 hops.
 */
private const val MAX_REDIRECTS = 20

/**
 * Returned by agentFor for URLs under YouTubePage.ORIGINS. It is used for page loads, proxied
 * documents and service worker fetches.
 */
private const val IPHONE_SAFARI = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1"

/** A script that tells whether the page is still being hydrated by its framework. */
private const val HYDRATING_CHECK =
    "(()=>'$HYDRATING_GLOBALS'.split(' ').some(g=>g in window)&&!!document.querySelector('$HYDRATING_PAGE'))()"

// Reads what each media element of the page is doing, as WebAudio parses it.
private const val AUDIO_PROBE = "(()=>{const ms=navigator.mediaSession&&navigator.mediaSession.metadata;return JSON.stringify({url:location.href,title:document.title,state:navigator.mediaSession?navigator.mediaSession.playbackState:'',meta:ms?{title:ms.title,artist:ms.artist,album:ms.album}:null,media:[...document.querySelectorAll('video,audio')].map(m=>({paused:m.paused,muted:m.muted||m.volume===0,position:m.currentTime}))})})()"

/** The reader's one activity: the app's pages, the browser's tabs and the bars around them. */
class MainActivity : AppCompatActivity() {

    /** One row of the More list; MoreRowAdapter builds a view for each kind. */
    sealed class MoreRow {
        /**
         * When `enabled` is false, the item is passed to MoreRowAdapter that way; showMore's click
         * handler still runs `run` for any Item after dismissing the popup.
         */
        class Item(val text: String, val enabled: Boolean = true, val run: () -> Unit) : MoreRow()
        /**
         * A heading and a divider carry no action; the click handler ignores both.
         */
        class Heading(val text: String) : MoreRow()
        object Divider : MoreRow()
        /**
         * `checked` is a function, so each read gets the setting at that moment. `set` receives
         * the switch's new state after the click handler flips it.
         */
        class Toggle(val text: String, val checked: () -> Boolean, val set: (Boolean) -> Unit) : MoreRow()
        /**
         * A click runs `run` only while `enabled()` returns true, and the list is then refreshed
         * so `value()` is read again.
         */
        class Choice(val text: String, val value: () -> String, val enabled: () -> Boolean = { true }, val run: () -> Unit) : MoreRow()
    }

    /** Where a page is shown: the app's own pages or the browser; [id] is what Recent stores. */
    enum class Surface(val id: String) { PAGES("pages"), WEB("web") }

    /**
     * Left uninitialised when onCreate hands on to StoreWait; onResume, onPause and onDestroy
     * check isInitialized before using it.
     */
    lateinit var binding: ActivityMainBinding
    private lateinit var app: AppBridge
    private lateinit var files: FileChooser
    private lateinit var listening: ListeningPermission
    private lateinit var anki: AnkiChannel
    /**
     * The order of opening; closeWebPage shows the last one left after a close.
     */
    private val tabs = ArrayList<BrowserWebView>()
    /**
     * Consecutive redirect hops per tab, counted in shouldOverrideUrlLoading and dropped when the
     * tab closes.
     */
    private val redirects = HashMap<WebView, Int>()
    /**
     * The tab shown in the browser surface, or null when none is open. It can stay set while the
     * app pages are in front.
     */
    private var tab: BrowserWebView? = null
    private var surface = Surface.PAGES
    /**
     * The app page last asked for, including any '#route'. showPage, showBars, back and source()
     * compare it against DASHBOARD, BOOKS and VIDEOS.
     */
    private var appUrl = DASHBOARD
    /**
     * The view a page took fullscreen with, and the callback to tell it the view is gone. Both are
     * cleared together in leaveFullscreen.
     */
    private var fullscreen: View? = null
    private var fullscreenDone: WebChromeClient.CustomViewCallback? = null
    /** What closes each open sheet, menu or dialog. */
    private val overlays = ArrayList<() -> Unit>()
    /**
     * Set by the bridges when a reader view opens or closes. While it is true, the bottom area
     * hides unless the word bar is up.
     */
    private var reading = false
    /**
     * dialogOpen and shelfBack are reported by AppBridge; back() reads them to decide what closes
     * first on the books page.
     */
    private var dialogOpen = false
    private var shelfBack = false
    /**
     * Written directly from the page hook without switching threads; read by padTakesOver.
     */
    private var padListening = false
    /**
     * The page whose word is selected or that last used the word bar. sendWord acts on this page,
     * and padPage prefers it.
     */
    private var wordPage: WebView? = null
    /**
     * Zero until the first pause, so the gap check in onResume skips the first start.
     */
    private var pausedAt = 0L
    /**
     * pendingSave and pendingSubs hold the text until the picker returns. Each launcher's callback
     * takes and clears its own, so a cancelled pick drops the text.
     */
    private var pendingSave: String? = null
    private var pendingSubs: String? = null
    /**
     * Read again on every use, so a language switch in the picker applies to the next Recent,
     * Bookmarks or Readings call.
     */
    private val lang get() = Languages.active(this).id

    /**
     * Each of the four result launchers is a field so it registers before the activity is STARTED,
     * as the result API requires.
     */
    private val pickBackupFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) Backup.setFolder(this, uri)
    }
    /**
     * A null uri means the picker was cancelled; pendingSave is cleared either way.
     */
    private val saveFile = registerForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val text = pendingSave.also { pendingSave = null }
        if (uri != null && text != null) writeTo(uri, text)
    }
    /** The video whose subtitles are being saved: the picker opens beside it. */
    private var subsOf: Uri? = null
    /**
     * Overrides createIntent to open the save picker at the video's own document when
     * VideoFiles.uriOf found one.
     */
    private val saveSubs = registerForActivityResult(object : ActivityResultContracts.CreateDocument("text/vtt") {
        override fun createIntent(context: Context, input: String) =
            super.createIntent(context, input).apply { subsOf?.let { putExtra(DocumentsContract.EXTRA_INITIAL_URI, it) } }
    }) { uri ->
        val text = pendingSubs.also { pendingSubs = null }
        if (uri != null && text != null) writeTo(uri, text)
    }
    /**
     * Asks for the URI_GRANTS flags along with the pick. The chosen document is registered and
     * stored under its entry id in the "videos" key.
     */
    private val pickVideo = registerForActivityResult(object : ActivityResultContracts.OpenDocument() {
        override fun createIntent(context: Context, input: Array<String>) = super.createIntent(context, input).addFlags(URI_GRANTS)
    }) { uri ->
        if (uri != null) {
            val entry = VideoFiles.register(this, uri)
            NativeStore.of(this).update("videos") { it.put(entry.id, entry.json()) }
        }
    }

    // The store is read only once it is ready, so a start during a store move reaches StoreWait at once.
    override fun attachBaseContext(base: Context) = super.attachBaseContext(if (FennotraApp.ready) UiLanguage.wrap(base) else base)

    /**
     * Setup order matters: the launchers and the helpers that register for results come before the
     * first page load, and the incoming intent's address is opened last so its tab ends up in
     * front of the dashboard.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // While the store is still being moved, StoreWait waits for it and hands back.
        if (!FennotraApp.ready) {
            startActivity(handedOn(this, intent, StoreWait::class.java))
            finish()
            return
        }
        UiLanguage.impose(this)
        NightMode.apply(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        paintBlack()
        // All three register for activity results, which must happen before STARTED.
        files = FileChooser(this)
        // A permission dialog is pushed onto overlays so back() closes it, and it takes itself off
        // again when it is dismissed by any other route.
        listening = ListeningPermission(this) { dialog, _ ->
            keep(KeepOverlayDismissDialog(dialog).also { dismiss -> dialog.setOnDismissListener { overlays.remove(dismiss) } })
        }
        // AnkiChannel gets ORIGIN, the origin the app pages are served from.
        anki = AnkiChannel(this, ORIGIN)
        setUpAppPage()
        setUpBars()
        setUpWordBar()
        setUpStart()
        // Passes functions rather than lists, so each store event sees the tabs and front page as
        // they are then.
        StoreEvents.register({ listOf(binding.web) }, { tabs.toList() }, { front() }, ::settingsWritten)
        WebAudio.register(AUDIO_PROBE) { tabs.toList() }
        // Service workers' fetches go through proxyDocument too; a WebView without the
        // controller (no provider loaded) has none to register with.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_BASIC_USAGE)) runCatching {
            ServiceWorkerControllerCompat.getInstance().setServiceWorkerClient(ServiceWorkerClient { agentFor(it.url.toString()) })
        }.onFailure { Log.w(TAG, "no service worker controller", it) }
        // Refreshes an open More list while listening changes, so the tracking label updates
        // without reopening it.
        FennotraService.onListening = { runOnUiThread { (morePopup?.listView?.adapter as? BaseAdapter)?.notifyDataSetChanged() } }
        // Always enabled, so every system back goes through back(), which decides itself when to
        // finish.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = back()
        })
        FennotraService.reconcile(this)
        listening.askOnFirstRun()
        val info = packageManager.getPackageInfo(packageName, 0)
        // The third argument is true when the app was never updated since install. The callback
        // opens the What's new route and returns true.
        WhatsNew.check(this, info.versionName ?: "", info.firstInstallTime == info.lastUpdateTime) {
            openRoute(WHATS_NEW_ROUTE); true
        }
        // appUrl starts as DASHBOARD, so the first start shows the dashboard.
        showPage(appUrl)
        intent?.dataString?.let(::openTab)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.dataString?.let(::openTab)
    }

    override fun onResume() {
        super.onResume()
        // Handed on to StoreWait in onCreate: nothing was set up.
        if (!::binding.isInitialized) return
        // Listening, Anki and the UI language are rechecked on each resume, since their state can
        // change while the activity is in the background.
        listening.onResumed()
        anki.resumed()
        if (UiLanguage.impose(this)) recreate()
        // Back after a long gap: pages on screen get the writes they missed.
        if (pausedAt > 0 && SystemClock.elapsedRealtime() - pausedAt > REVIVE_GAP_MS) front()?.let(StoreEvents::shown)
    }

    override fun onPause() {
        // Recorded before super.onPause; onResume measures the gap from this time.
        pausedAt = SystemClock.elapsedRealtime()
        if (::binding.isInitialized) anki.paused()
        super.onPause()
    }

    override fun onDestroy() {
        if (::binding.isInitialized) {
            StoreEvents.forget()
            WebAudio.forget()
            MediaControls.release(this)
            FennotraService.onListening = null
            // Iterates a copy, because each dismiss can trigger a listener that removes itself
            // from overlays during the loop.
            overlays.toList().forEach { it() }
        }
        super.onDestroy()
    }

    // --- the app's pages ---

    private fun setUpAppPage() {
        // The app page gets the same three settings as a tab, but no multiple-window support; its
        // window.open calls still reach onCreateWindow through chrome(PAGES).
        val web = binding.web
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.mediaPlaybackRequiresUserGesture = false
        val assets = WebViewAssetLoader.Builder().addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(this)).build()
        // JavaScript interface methods run off the UI thread, so the callbacks that touch views or
        // launch pickers post with runOnUiThread. The three flag setters just assign.
        app = AppBridge(this, hooks { web },
            onReadingChanged = { reading = it; runOnUiThread(::showBars) },
            onDialogChanged = { dialogOpen = it },
            onShelfBackChanged = { shelfBack = it },
            onPickBackupFolder = { runOnUiThread { pickBackupFolder.launch(null) } },
            onAskListenerAccess = { runOnUiThread { listening.askAgain() } },
            onAskPostNotifications = { runOnUiThread { listening.askToPostNotifications() } },
            onOpenRecent = { surface, url -> runOnUiThread { if (surface == Surface.WEB.id) openTab(url) else showPage(url) } },
            onSaveFile = { name, text -> pendingSave = text; runOnUiThread { saveFile.launch(name) }; true },
            onVideoPick = { kind -> runOnUiThread { pickVideo.launch(arrayOf(if (kind == "subtitles") "text/*" else "video/*")) } },
            isVideoPage = { appUrl.startsWith(VIDEOS) },
            onVideoSaveSubs = { id, name, text -> pendingSubs = text; subsOf = VideoFiles.uriOf(this, id); runOnUiThread { saveSubs.launch(name) } },
        )
        // Pages reach the bridge as window.FennotraApp.
        web.addJavascriptInterface(app, "FennotraApp")
        anki.attach(web)
        web.webViewClient = object : WebViewClient() {
            // Requests that served() does not answer go to the asset loader. Each HTML page it
            // returns gets a Content-Security-Policy header added to its existing headers, the
            // dashboard's policy differing only in its framed page.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                served(request) ?: assets.shouldInterceptRequest(request.url)?.apply {
                    val path = request.url.path.orEmpty()
                    if (path.endsWith(".html")) responseHeaders = (responseHeaders ?: emptyMap()) +
                        ("Content-Security-Policy" to if (path == DASHBOARD_PATH) DASHBOARD_PAGE_POLICY else APP_PAGE_POLICY)
                }

            // Addresses at ORIGIN load in the app page itself; anything else opens as a new
            // browser tab, and the app page stays where it was.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                if (url.startsWith(ORIGIN)) return false
                openTab(url)
                return true
            }

            // Every finished app page load, including dashboard routes, is recorded in Recent
            // under the pages surface, using the title as it is then.
            override fun onPageFinished(view: WebView, url: String) {
                binding.title.text = view.title.orEmpty()
                Recent.record(this@MainActivity, lang, Surface.PAGES.id, url, view.title.orEmpty())
            }
        }
        web.webChromeClient = chrome(Surface.PAGES)
    }

    /** Own fonts, picked videos and cached data files, for any page that asks for them at the app's origin. */
    private fun served(request: WebResourceRequest): WebResourceResponse? {
        // Both the app page and the tabs call this first, so only URLs at ORIGIN are answered
        // here, whichever page asks.
        val url = request.url
        if (!url.toString().startsWith(ORIGIN)) return null
        // The data files typing sits on are served from memory once read.
        val path = url.path.orEmpty().removePrefix("/")
        AssetCache.get(this, path)?.let { bytes ->
            return WebResourceResponse(if (path.endsWith(".json")) "application/json" else "text/plain", "utf-8", bytes.inputStream())
        }
        // Only two-segment paths are served: "/fonts/x" goes to OwnFonts and "/videos/x" to
        // VideoFiles, with the request headers passed on. "/fonts/a/b" and every other path return
        // null.
        val parts = url.pathSegments
        if (parts.size != 2) return null
        return when (parts[0]) {
            "fonts" -> OwnFonts.serve(this, parts[1])
            "videos" -> VideoFiles.serve(this, parts[1], request.requestHeaders)
            else -> null
        }
    }

    /** Shows an app page, loading it unless it is the one already there. */
    private fun showPage(url: String) {
        // Hides the tabs and the start page, then shows the app page.
        surface = Surface.PAGES
        binding.webHost.visibility = View.GONE
        binding.webStart.root.visibility = View.GONE
        binding.web.visibility = View.VISIBLE
        // Loads only when the address changes or nothing has loaded yet, so tapping Read twice
        // keeps the page's state. A different '#route' on the dashboard counts as a change.
        if (url != appUrl || binding.web.url == null) binding.web.loadUrl(url)
        appUrl = url
        showBars()
        // Tells StoreEvents the page is on screen, as showTab does for tabs.
        StoreEvents.shown(binding.web)
    }

    /**
     * For example, "scoreboard" becomes DASHBOARD + "#scoreboard", which differs from appUrl on
     * the plain dashboard and so loads.
     */
    private fun openRoute(route: String) = showPage("$DASHBOARD#$route")

    fun leaveSettings() = showPage(DASHBOARD)

    /**
     * Called by StoreEvents after settings are written. It reapplies night mode and the black
     * background, and recreates the activity if UiLanguage.impose returns true.
     */
    private fun settingsWritten() {
        NightMode.apply(this)
        paintBlack()
        if (UiLanguage.impose(this)) {
            UiLanguage.changed(this)
            recreate()
        }
        showBars()
    }

    // --- bars ---

    private fun setUpBars() {
        // Every item returns true, so the bar marks the tapped item as selected even for the route
        // items.
        binding.nav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> showPage(DASHBOARD)
                R.id.nav_read -> showPage(BOOKS)
                R.id.nav_watch -> showPage(VIDEOS)
                R.id.nav_words -> openRoute(WORDS_ROUTE)
                R.id.nav_progress -> openRoute(SCOREBOARD_ROUTE)
            }
            true
        }
        binding.settingsButton.setOnClickListener { openRoute(SETTINGS_ROUTE) }
        binding.scoreboardButton.setOnClickListener { openRoute(SCOREBOARD_ROUTE) }
        binding.whatsNewButton.setOnClickListener { openRoute(WHATS_NEW_ROUTE) }
        binding.backButton.setOnClickListener { back() }
        // More, the source chip and the language picker each go through a small helper object with
        // the activity; their shows are showMore, showSources and showLanguagePicker below.
        binding.moreButton.setOnClickListener { ShowMore(this)() }
        binding.sourceButton.setOnClickListener { ShowSources(this)() }
        binding.languageButton.setOnClickListener { ShowLanguagePicker(this)() }
        // Goes back to the tab last shown, or to the start page when no tab is open.
        binding.segmentWeb.setOnClickListener { tab?.let(::showTab) ?: showStart() }
        binding.segmentBooks.setOnClickListener { showPage(BOOKS) }
        // The address field and the start page's search field both go through openTyped when their
        // editor action fires.
        binding.address.setOnEditorActionListener { field, _, _ ->
            openTyped(field.text.toString()); true
        }
    }

    /** Which buttons the top bar shows for the page in front. */
    private fun showBars() {
        val web = surface == Surface.WEB
        binding.address.visibility = if (web) View.VISIBLE else View.GONE
        binding.title.visibility = if (web) View.GONE else View.VISIBLE
        // The books and web switch shows on any web page and on the books shelf. fitTopBar may
        // hide it again afterwards.
        binding.segments.visibility = if (web || appUrl.startsWith(BOOKS)) View.VISIBLE else View.GONE
        // Back is hidden only on the plain dashboard; a dashboard route such as settings counts as
        // another page and shows it.
        binding.backButton.visibility = if (web || appUrl != DASHBOARD) View.VISIBLE else View.GONE
        // While reading, the bottom area stays visible only if the word bar is up; showWordBar
        // applies the same rule when the bar changes.
        binding.bottomArea.visibility = if (reading && binding.wordbar.visibility != View.VISIBLE) View.GONE else View.VISIBLE
        binding.sourceButton.visibility = if (web || appUrl.startsWith(BOOKS) || appUrl.startsWith(VIDEOS)) View.VISIBLE else View.GONE
        binding.sourceName.text = getString(source().label)
        binding.languageButton.contentDescription = getString(R.string.language_button)
        binding.languageButton.setImageDrawable(badge(Languages.active(this)))
        // The address field always shows the current tab's address, even while the app pages are
        // in front.
        binding.address.setText(tab?.url.orEmpty())
        fitTopBar()
    }

    /**
     * Buttons that More's rows or the source chip also offer go, in this order, until the rest of the
     * top bar leaves the address or title MIN_FIELD_DP.
     */
    private fun fitTopBar() {
        // The buttons are dropped in this order, so the segments go first and settings last.
        val spare = listOf(binding.segments, binding.whatsNewButton, binding.scoreboardButton, binding.settingsButton)
        // Segments are skipped here because showBars has just set their visibility for this page.
        // The other three are reset to visible before measuring.
        for (button in spare.drop(1)) button.visibility = View.VISIBLE
        val bar = binding.topbar
        val free = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        // The width left for the address or title: the screen width less the bar's padding and the
        // measured widths and margins of the visible children.
        fun room() = resources.displayMetrics.widthPixels - bar.paddingStart - bar.paddingEnd -
            (0 until bar.childCount).map(bar::getChildAt).filter { it.visibility == View.VISIBLE }.sumOf { child ->
                val params = child.layoutParams as LinearLayout.LayoutParams
                // A weighted child counts as zero, since it only takes whatever width is left
                // over.
                val width = if (params.weight > 0) 0 else child.apply { measure(free, free) }.measuredWidth
                width + params.marginStart + params.marginEnd
            }
        // Room is measured again before each check, so hiding stops as soon as MIN_FIELD_DP fits.
        // If it never fits, all four buttons go.
        for (view in spare) if (room() < dp(MIN_FIELD_DP)) view.visibility = View.GONE
    }

    /** The pure-black variant of the dark theme: black behind the pages, and on the sheets. */
    private fun black() = NightMode.black(this) && resources.configuration.isNightModeActive

    /**
     * The root's color shows behind the pages, so it has to follow the black setting on each
     * settings write.
     */
    private fun paintBlack() = binding.root.setBackgroundColor(getColor(if (black()) R.color.bg_black else R.color.bg))

    /**
     * Truncates: at density 2.625, dp(48) is 126.0 and dp(32) is 84.0, each rounded down to an
     * Int.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    fun menuSwitch(): MaterialSwitch = MaterialSwitch(this).apply {
        // The list takes the tap and flips the switch with the setting, so the switch takes none itself.
        isClickable = false
        isFocusable = false
        minHeight = dp(48)
        setPaddingRelative(dp(16), 0, dp(16), 0)
    }

    /**
     * Adds to the top of the stack that back() pops from.
     */
    private fun keep(dismiss: () -> Unit) { overlays.add(dismiss) }

    // --- the browser ---

    private fun setUpStart() {
        binding.webStart.startSearch.setOnEditorActionListener { field, _, _ ->
            openTyped(field.text.toString()); true
        }
    }

    /** The start page: the recent pages of the browser and the kept bookmarks. */
    private fun showStart() {
        // The start page counts as the web surface with no page, so front() returns the current
        // tab while this is shown, or null when none is open.
        surface = Surface.WEB
        binding.web.visibility = View.GONE
        binding.webHost.visibility = View.GONE
        val start = binding.webStart
        start.root.visibility = View.VISIBLE
        start.startRows.removeAllViews()
        // Only browser entries are listed, with the address standing in for a blank title.
        for (page in Recent.of(this, lang).filter { it.surface == Surface.WEB.id }) {
            start.startRows.addView(link(page.title.ifBlank { page.url }, page.url))
        }
        start.startKept.removeAllViews()
        for (mark in Bookmarks.of(this, lang)) start.startKept.addView(link(mark.title, mark.url))
        showBars()
    }

    private fun link(text: String, url: String) = TextView(this).apply {
        this.text = text
        minHeight = dp(48)
        gravity = Gravity.CENTER_VERTICAL
        setTextColor(getColor(R.color.ink))
        setOnClickListener { openTab(url) }
    }

    /** Opens what was typed: an address as it is, anything else as a search. */
    private fun openTyped(typed: String) {
        val text = typed.trim()
        if (text.isEmpty()) return
        val url = when {
            Uri.parse(text).scheme in PAGE_SCHEMES -> text
            ' ' !in text && '.' in text -> "https://$text"
            else -> "https://duckduckgo.com/?q=" + Uri.encode(text)
        }
        openTab(url)
    }

    /** A new tab for [url], with its own hooks and ReaderBridge, shown in front. */
    fun openTab(url: String): BrowserWebView {
        // Every call creates a new tab, even for an address already open in another.
        val web = BrowserWebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.mediaPlaybackRequiresUserGesture = false
        // Multiple windows let a page's window.open reach onCreateWindow, where the window's first
        // address is caught.
        web.settings.setSupportMultipleWindows(true)
        web.settings.javaScriptCanOpenWindowsAutomatically = true
        // Each tab has its own bridge, bound to this tab through hooks { web }. A shelved article
        // comes back on the UI thread.
        val bridge = ReaderBridge(this, hooks { web }) { shelved -> runOnUiThread { shelve(shelved) } }
        web.addJavascriptInterface(bridge, "FennotraReader")
        // Where document-start scripts are supported, each site's tap runs as the page starts on
        // its listed origins. Otherwise onPageFinished falls back to tapLater.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            for ((script, origins) in SITE_TAPS) WebViewCompat.addDocumentStartJavaScript(web, asset(script), origins)
            WebViewCompat.addDocumentStartJavaScript(web, asset(YOUTUBE_TAP), YouTubePage.ORIGINS)
        }
        YouTubePage.install(web)
        web.webViewClient = object : WebViewClient() {
            // Hosts on the blocklist get null, so WebView loads them without proxyDocument. Other
            // requests go to proxyDocument with the agent for their URL.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                served(request) ?: if (Blocklist.blocks(this@MainActivity, request.url.host.orEmpty())) null
                else proxyDocument(request, agentFor(request.url.toString()))

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Subframe navigations go ahead unchecked.
                if (!request.isForMainFrame) return false
                // A main-frame address with a scheme outside PAGE_SCHEMES is cancelled and not
                // opened anywhere else.
                if (request.url.scheme !in PAGE_SCHEMES) return true
                // A redirect loop is stopped after MAX_REDIRECTS hops.
                val hops = if (request.isRedirect) (redirects[view] ?: 0) + 1 else 0
                redirects[view] = hops
                return hops > MAX_REDIRECTS
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                val host = Uri.parse(url).host.orEmpty()
                // Each page start updates the bridge's host and this tab's agent. The address
                // field changes only when this tab is the one in front.
                bridge.pageHost = host
                view.settings.userAgentString = agentFor(url)
                if (view === tab) binding.address.setText(url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                // In the fallback path, a reload or in-page navigation that finishes again runs
                // tapLater again.
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) tapLater(view, url)
                if (YouTubePage.ORIGINS.any(url::startsWith)) YouTubePage.apply(view)
                // Pages on blocked hosts are left out of Recent.
                if (!Blocklist.blocks(this@MainActivity, Uri.parse(url).host.orEmpty()))
                    Recent.record(this@MainActivity, lang, Surface.WEB.id, url, view.title.orEmpty())
            }
        }
        web.webChromeClient = chrome(Surface.WEB)
        // The new tab is added last, laid over the others in webHost, and shown before its page
        // has loaded.
        tabs.add(web)
        binding.webHost.addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        web.loadUrl(url)
        showTab(web)
        return web
    }

    /** Without document-start scripts, a site's tap goes in once the page has stopped hydrating. */
    private fun tapLater(web: WebView, url: String) {
        // Picks the first tap whose origins start the address. Pages with no matching tap get
        // nothing.
        val script = (SITE_TAPS + (YOUTUBE_TAP to YouTubePage.ORIGINS)).entries.firstOrNull { (_, origins) -> origins.any(url::startsWith) }?.key ?: return
        // The check returns a JSON boolean, so "true" means still hydrating: it is retried every
        // 500 ms until it reports otherwise, and then the tap is run.
        web.evaluateJavascript(HYDRATING_CHECK) { hydrating ->
            if (hydrating == "true") web.postDelayed({ tapLater(web, url) }, 500)
            else web.evaluateJavascript(asset(script), null)
        }
    }

    /**
     * Reads the asset anew on each call, so each tab and each fallback tap reads the file again.
     */
    private fun asset(path: String) = assets.open(path).bufferedReader().use { it.readText() }

    /** YouTube gets a phone Safari's agent, for its mobile pages; others get the WebView's own. */
    private fun agentFor(url: String): String =
        if (YouTubePage.ORIGINS.any(url::startsWith)) IPHONE_SAFARI else WebSettings.getDefaultUserAgent(this)

    private fun showTab(web: BrowserWebView) {
        surface = Surface.WEB
        binding.web.visibility = View.GONE
        binding.webStart.root.visibility = View.GONE
        binding.webHost.visibility = View.VISIBLE
        // All tabs stay in webHost; only the chosen one is visible.
        for (other in tabs) other.visibility = if (other === web) View.VISIBLE else View.GONE
        tab = web
        showBars()
        StoreEvents.shown(web)
    }

    fun closeWebPage() {
        // Acts on the tab in front. It is removed from every list and from the view before
        // destroy.
        val web = tab ?: return
        tabs.remove(web)
        redirects.remove(web)
        MediaControls.forget(web)
        binding.webHost.removeView(web)
        web.destroy()
        tab = tabs.lastOrNull()
        // Falls back to the most recently opened tab that is left, or the start page when none is.
        tab?.let(::showTab) ?: showStart()
    }

    /**
     * Null only on the web surface when no tab is open, which back() treats as leaving.
     */
    private fun front(): WebView? = if (surface == Surface.WEB) tab else binding.web

    /** A website's article goes on the books shelf, and the shelf is shown. */
    private fun shelve(article: String) {
        // Each article is stored under a key built from the current time in milliseconds, then the
        // books shelf is shown.
        NativeStore.of(this).update("books") { it.put("article-${System.currentTimeMillis()}", JSONObject(article)) }
        showPage(BOOKS)
    }

    /**
     * Inside this object, `surface` is the parameter, not the field, so each client knows whether
     * it serves the app page or a tab.
     */
    private fun chrome(surface: Surface) = object : WebChromeClient() {
        override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?) =
            files.show(callback, params)

        override fun onCreateWindow(view: WebView, dialog: Boolean, userGesture: Boolean, resultMsg: Message): Boolean {
            // The new window gets a throwaway WebView with CatchWindowClient; the flag is shared
            // so takeCaughtWindow acts on the first real address only.
            val caught = Ref.BooleanRef()
            val catcher = WebView(this@MainActivity)
            catcher.webViewClient = CatchWindowClient(caught, catcher, this@MainActivity, surface)
            (resultMsg.obj as WebView.WebViewTransport).webView = catcher
            resultMsg.sendToTarget()
            return true
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // An earlier fullscreen view is taken down first, so only one custom view is ever on
            // the decor view.
            leaveFullscreen()
            fullscreen = view
            fullscreenDone = callback
            (window.decorView as ViewGroup).addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }

        override fun onHideCustomView() = leaveFullscreen()

        override fun onReceivedTitle(view: WebView, title: String?) {
            // Only the app page's chrome sets the title, and only while that page is in front;
            // tabs show their address instead.
            if (view === front() && surface == Surface.PAGES) binding.title.text = title.orEmpty()
        }
    }

    fun leaveFullscreen() {
        val view = fullscreen ?: return
        // The field is cleared first, so a repeated call, or onHideCustomView after a back,
        // returns at once.
        fullscreen = null
        (window.decorView as ViewGroup).removeView(view)
        fullscreenDone?.onCustomViewHidden()
        fullscreenDone = null
    }

    /** The one back path: overlays, fullscreen, the page's own layers, then the surface itself. */
    private fun back() {
        // The most recent overlay closes first. Its own dismiss listener then calls remove again,
        // which finds nothing.
        if (overlays.isNotEmpty()) {
            overlays.removeAt(overlays.size - 1)()
            return
        }
        if (fullscreen != null) return BackStepLeaveFullscreen(this)()
        // No front page means the start page with no tab open.
        val web = front() ?: return BackStepLeaveSettings(this)()
        if (surface == Surface.WEB) {
            // Media is paused before going back in history or closing the tab, so sound does not
            // carry over.
            web.evaluateJavascript(PAUSE_MEDIA, null)
            if (web.canGoBack()) web.goBack() else BackStepCloseWebPage(this)()
            return
        }
        when {
            // A dialog open on the page closes first.
            dialogOpen -> web.evaluateJavascript("document.querySelector('dialog[open]')?.close()", null)
            // On the shelf with a layer open, the layer closes. Otherwise the reader view is
            // asked, and only its answer "reader" (as a JSON string) leads back to the dashboard.
            appUrl.startsWith(BOOKS) && shelfBack -> web.evaluateJavascript(BOOK_BACK, null)
            appUrl.startsWith(BOOKS) -> web.evaluateJavascript(READER_BACK) { done -> if (done == "\"reader\"") showPage(DASHBOARD) }
            // If the player was not visible to close, the video page gives way to the dashboard.
            appUrl.startsWith(VIDEOS) -> web.evaluateJavascript(VIDEO_BACK) { done -> if (done != "true") showPage(DASHBOARD) }
            // Any other page or route leads away by way of BackStepLeaveSettings; on the plain
            // dashboard, back finishes the activity.
            appUrl != DASHBOARD -> BackStepLeaveSettings(this)()
            else -> finish()
        }
    }

    // --- hooks shared by every page ---

    private fun hooks(page: () -> WebView) = PageHooks(
        onOpenUrl = { url -> runOnUiThread { openTab(url) } },
        onOpenLink = { url -> runOnUiThread { runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } } },
        onOpenStats = { runOnUiThread { openRoute(SCOREBOARD_ROUTE) } },
        onWordSelected = { selected -> runOnUiThread { showWordBar(page(), selected) } },
        onWordStatus = { status -> runOnUiThread { markLevel(status) } },
        onReaderView = { open -> runOnUiThread { reading = open; showBars() } },
        onNarration = { state -> runOnUiThread { binding.moreButton.isActivated = state.isNotEmpty() } },
        onForceOffer = { show -> runOnUiThread { forceOffer = show } },
        onPadListening = { on -> padListening = on },
        padTakesOver = { padListening && PadPage(this)() === page() },
        wordBarShows = { binding.wordbar.visibility == View.VISIBLE },
        onMediaSession = { json -> runOnUiThread { MediaControls.update(this, page(), json) } },
        onAnkiQueued = { runOnUiThread { anki.queued() } },
    )

    /**
     * Set from the page hook; the More list's "force on here" row is enabled only while this is
     * true.
     */
    private var forceOffer = false

    // --- the word bar ---

    private fun setUpWordBar() {
        // The six keys send status 0 for ignore, 1 to 4 for the levels and 5 for known. Prev and
        // next send steps of -1 and 1.
        val keys = listOf(binding.wordIgnore to STATUS_IGNORE, binding.wordLevel1 to 1, binding.wordLevel2 to 2,
            binding.wordLevel3 to 3, binding.wordLevel4 to 4, binding.wordKnown to STATUS_KNOWN)
        for ((key, status) in keys) key.setOnClickListener { sendWord("status", status) }
        binding.wordPrev.setOnClickListener { sendWord("step", -1) }
        binding.wordNext.setOnClickListener { sendWord("step", 1) }
    }

    private fun showWordBar(page: WebView, selected: Boolean) {
        // A deselection clears wordPage, so later taps on the bar go nowhere until another word is
        // selected.
        wordPage = if (selected) page else null
        binding.wordbar.visibility = if (selected) View.VISIBLE else View.GONE
        binding.bottomArea.visibility = if (selected || !reading) View.VISIBLE else View.GONE
        // YouTube's own bottom bar makes way for the word bar.
        if (YouTubePage.ORIGINS.any(page.url.orEmpty()::startsWith)) page.evaluateJavascript(YouTubePage.barsScript(selected), null)
        // Selecting a word also marks this page as the one the pad and bar act on, through
        // PadWordBarUsed.
        if (selected) PadWordBarUsed(this)(page)
    }

    private fun markLevel(status: Int) {
        val keys = listOf(binding.wordIgnore, binding.wordLevel1, binding.wordLevel2, binding.wordLevel3, binding.wordLevel4, binding.wordKnown)
        // Exactly one key is selected for statuses 0 to 5; any other status leaves all six
        // unselected.
        keys.forEachIndexed { index, key -> key.isSelected = index == statusIndex(status) }
    }

    /**
     * With STATUS_IGNORE at 0 and STATUS_KNOWN at 5, the index equals the status for every value
     * from 0 to 5.
     */
    private fun statusIndex(status: Int) = when (status) { STATUS_IGNORE -> 0; STATUS_KNOWN -> 5; else -> status }

    /** Hands the word bar's choice to the page whose word is selected. */
    private fun sendWord(kind: String, value: Int) {
        val page = wordPage ?: return
        // For example, the next key dispatches "fennotra-word-step" with detail 1. A status choice
        // also marks the key at once, before the page answers.
        page.evaluateJavascript("window.dispatchEvent(new CustomEvent('fennotra-word-$kind',{detail:$value}))", null)
        if (kind == "status") markLevel(value)
    }

    /** The page the listening pad works on: the one whose word is selected, else the one in front. */
    fun padPage(): WebView = wordPage ?: front() ?: binding.web

    /** A tab used the word bar: it is the page the pad and the bar act on from now on. */
    fun wordBarUsed(tab: WebView) { wordPage = tab }

    // --- sheets and menus ---

    /** What the front page is showing, as the source switch names it. */
    private enum class Source(val label: Int, val url: String) {
        /**
         * WEB has no address of its own; switchTo sends it to a tab or the start page instead.
         */
        WEB(R.string.source_web, ""), BOOKS(R.string.source_books, se.fennotra.app.BOOKS), VIDEOS(R.string.source_videos, se.fennotra.app.VIDEOS),
        YOUTUBE(R.string.source_youtube, "https://m.youtube.com"), SPOTIFY(R.string.source_spotify, "https://open.spotify.com"),
    }

    private fun source(): Source = when {
        // On the app surface, every page other than videos counts as books, the dashboard
        // included.
        surface == Surface.PAGES && appUrl.startsWith(VIDEOS) -> Source.VIDEOS
        surface == Surface.PAGES -> Source.BOOKS
        else -> when (Bookmarks.sourceOf(null, tab?.url.orEmpty())) {
            Bookmarks.Source.YOUTUBE -> Source.YOUTUBE
            Bookmarks.Source.SPOTIFY -> Source.SPOTIFY
            Bookmarks.Source.WEB -> Source.WEB
        }
    }

    private fun switchTo(to: Source) = when (to) {
        // Reuses the current tab only when the app pages are in front and that tab holds a plain
        // web page; every other case shows the start page.
        Source.WEB -> tab?.takeIf { surface == Surface.PAGES && Bookmarks.sourceOf(null, it.url.orEmpty()) == Bookmarks.Source.WEB }?.let(::showTab) ?: showStart()
        Source.BOOKS, Source.VIDEOS -> showPage(to.url)
        Source.YOUTUBE, Source.SPOTIFY -> { openTab(to.url); Unit }
    }

    fun showSources() {
        val menu = PopupMenu(this, binding.sourceButton)
        // Sources take ids from their ordinals in group 0, and YouTube places take 100 plus their
        // ordinal in group 1. Any id of 100 or more is therefore read back as a place.
        for (each in Source.entries) menu.menu.add(0, each.ordinal, each.ordinal, each.label)
        for (place in YouTubePage.Place.entries) menu.menu.add(1, 100 + place.ordinal, 100 + place.ordinal, place.label)
        menu.setOnMenuItemClickListener { item ->
            if (item.itemId >= 100) openTab(YouTubePage.Place.entries[item.itemId - 100].url)
            else switchTo(Source.entries[item.itemId])
            true
        }
        val dismiss = KeepOverlayDismissPopupMenu(menu)
        keep(dismiss)
        // The arrow turns while the menu is open and turns back on dismiss, however the menu
        // closes.
        binding.sourceArrow.rotation = 180f
        menu.setOnDismissListener { overlays.remove(dismiss); binding.sourceArrow.rotation = 0f }
        menu.show()
    }

    private fun sheet(content: View): BottomSheetDialog {
        val dialog = BottomSheetDialog(this, R.style.ThemeOverlay_Fennotra_BottomSheetDialog)
        // In black mode the sheet's content gets the black card color.
        if (black()) content.setBackgroundColor(getColor(R.color.card_black))
        dialog.setContentView(content)
        val dismiss = KeepOverlayDismissDialog(dialog)
        // The dismiss is taken off the stack by whatever closes the dialog, so back() never pops a
        // stale one.
        dialog.setOnDismissListener { overlays.remove(dismiss) }
        keep(dismiss)
        dialog.show()
        return dialog
    }

    fun showBookmarks() {
        val sheet = SheetBookmarksBinding.inflate(layoutInflater)
        sheet.sheetTitle.setText(R.string.bookmarks_title)
        val dialog = sheet(sheet.root)
        // fill rebuilds the rows from the store, so a removal or an undo redraws the list in
        // place.
        fun fill() {
            sheet.sheetRows.removeAllViews()
            val marks = Bookmarks.of(this, lang)
            sheet.sheetNote.setText(if (marks.isEmpty()) R.string.bookmarks_empty else R.string.bookmarks_hint)
            for (mark in marks) {
                val row = RowBookmarkBinding.inflate(layoutInflater, sheet.sheetRows, true)
                row.rowTitle.text = mark.title.ifBlank { mark.url }
                row.rowSite.text = Uri.parse(mark.url).host.orEmpty()
                row.rowSource.setImageResource(when (mark.source) {
                    Bookmarks.Source.WEB -> R.drawable.ic_browser
                    Bookmarks.Source.YOUTUBE -> R.drawable.ic_video
                    Bookmarks.Source.SPOTIFY -> R.drawable.ic_music
                })
                row.root.setOnClickListener { dialog.dismiss(); openTab(mark.url) }
                // A long press removes the bookmark at once, then offers undo, which adds it back
                // and fills the list again.
                row.root.setOnLongClickListener {
                    Bookmarks.remove(this, lang, mark.url)
                    fill()
                    removed(mark, sheet.root, ::fill)
                    true
                }
            }
        }
        fill()
    }

    /** Tells of a removed bookmark over [anchor], with the step that puts it back and then runs [after]. */
    private fun removed(mark: Bookmarks.Mark, anchor: View, after: () -> Unit) {
        // The snackbar sits on the sheet's root, so it shows inside the open sheet.
        Snackbar.make(anchor, R.string.bookmark_removed, Snackbar.LENGTH_LONG)
            .setAction(R.string.undo) { Bookmarks.add(this, lang, mark.title, mark.url, mark.source); after() }
            .show()
    }

    fun showLanguagePicker() {
        val sheet = SheetLanguagesBinding.inflate(layoutInflater)
        sheet.languagesTitle.setText(R.string.language_pick)
        val dialog = sheet(sheet.root)
        val active = Languages.active(this)
        for (each in Languages.learned(this)) {
            val row = RowLanguageBinding.inflate(layoutInflater, sheet.languageRows, true)
            row.languageBadge.setImageDrawable(badge(each))
            row.languageName.text = each.label(this)
            // INVISIBLE keeps the check mark's space, so names line up whether or not they are the
            // active language.
            row.languageCheck.visibility = if (each.id == active.id) View.VISIBLE else View.INVISIBLE
            row.root.setOnClickListener {
                // Choosing a language sets it active and redraws the bars, so the badge changes;
                // the app pages are not reloaded here.
                Languages.setActive(this, each.id)
                dialog.dismiss()
                showBars()
            }
        }
        sheet.languageAdd.setOnClickListener { dialog.dismiss(); openRoute(ADD_LANGUAGE_ROUTE) }
    }

    /** A language's badge: its short name on a round chip. */
    private fun badge(lang: Languages.Lang): BitmapDrawable {
        // Text size depends on the badge's length: with density 2 the chip is 64 px, so a
        // two-letter badge gets 26.88 px text and a three-letter one 19.2 px.
        val size = dp(32)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = getColor(R.color.accent) }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.color = getColor(R.color.on_accent)
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = size * if (lang.badge.length > 2) 0.3f else 0.42f
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // to centre the glyphs vertically.
        canvas.drawText(lang.badge, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint)
        return BitmapDrawable(resources, bitmap)
    }

    fun showMore() {
        val popup = ListPopupWindow(this)
        popup.anchorView = binding.moreButton
        popup.width = dp(280)
        // moreRows also stores the list in moreRowsShown, which the click handler indexes by
        // position.
        popup.setAdapter(MoreRowAdapter(moreRows(popup), this, getColor(R.color.ink), getColor(R.color.muted)))
        popup.setOnItemClickListener { _, view, position, _ ->
            when (val row = moreRowsShown[position]) {
                is MoreRow.Item -> { popup.dismiss(); row.run() }
                is MoreRow.Toggle -> (view as MaterialSwitch).let { it.isChecked = !it.isChecked; row.set(it.isChecked); (popup.listView?.adapter as? BaseAdapter)?.notifyDataSetChanged() }
                is MoreRow.Choice -> if (row.enabled()) { row.run(); (popup.listView?.adapter as? BaseAdapter)?.notifyDataSetChanged() }
                else -> {}
            }
        }
        val dismiss = KeepOverlayDismissListPopupWindow(popup)
        // morePopup is cleared on dismiss, so the onListening refresh finds no adapter once the
        // list has closed.
        popup.setOnDismissListener { overlays.remove(dismiss); morePopup = null }
        keep(dismiss)
        morePopup = popup
        popup.show()
    }

    private var morePopup: ListPopupWindow? = null
    private var moreRowsShown: List<MoreRow> = emptyList()

    /** The More list for the page in front; each row does what its string says. */
    private fun moreRows(popup: ListPopupWindow): List<MoreRow> {
        val rows = ArrayList<MoreRow>()
        val url = tab?.url.orEmpty()
        val host = Uri.parse(url).host.orEmpty()
        val store = NativeStore.of(this)
        // Page rows are added only for a tab with a host, so the start page and the app pages
        // start with the general rows.
        if (surface == Surface.WEB && host.isNotEmpty()) {
            val marked = Bookmarks.has(this, lang, url)
            rows += MoreRow.Item(getString(if (marked) R.string.bookmark_remove else R.string.bookmark_add)) {
                if (marked) Bookmarks.remove(this, lang, url)
                else Bookmarks.add(this, lang, tab?.title.orEmpty(), url, Bookmarks.sourceOf(null, url))
                    .also { Snackbar.make(binding.root, R.string.bookmarked, Snackbar.LENGTH_SHORT).show() }
            }
            // Unblocking drops every listed entry that Blocklist.blocks matches against the host;
            // blocking appends the host. The tab reloads afterwards either way, so its taps follow
            // the new list.
            val blocked = Blocklist.blocks(this, host)
            if (blocked) rows += MoreRow.Heading(getString(R.string.fennotra_off_on, host))
            rows += MoreRow.Item(getString(if (blocked) R.string.run_on else R.string.never_run_on, host)) {
                val list = Blocklist.of(this)
                Blocklist.set(this, if (blocked) list.filterNot { Blocklist.blocks(it, host) } else list + host)
                tab?.reload()
            }
            rows += MoreRow.Item(getString(R.string.force_on_here), forceOffer) {
                tab?.evaluateJavascript("window.dispatchEvent(new CustomEvent('fennotra-force-on'))", null)
            }
            rows += MoreRow.Item(getString(R.string.bookmarks_open)) { ShowBookmarks(this)() }
            rows += MoreRow.Divider
        }
        // Highlights default to on when unset. A change writes the whole settings object back with
        // the new value.
        rows += MoreRow.Toggle(getString(R.string.highlights_on), { settings().optBoolean("highlights", true) }) { on ->
            store.set(JSONObject().put("settings", settings().put("highlights", on)))
        }
        // The More button is activated by the narration hook while narration is reported, so the
        // row offers stop or start to match.
        val narrating = binding.moreButton.isActivated
        rows += MoreRow.Item(getString(if (narrating) R.string.read_aloud_stop else R.string.read_aloud)) {
            if (narrating) Speech.stop() else front()?.evaluateJavascript("window.dispatchEvent(new CustomEvent('fennotra-read-aloud'))", null)
        }
        if (Readings.has(this, lang)) {
            rows += MoreRow.Divider
            rows += MoreRow.Heading(getString(R.string.readings_heading))
            rows += MoreRow.Toggle(getString(R.string.readings_on), { Readings.on(this, lang) }) { on -> Readings.setOn(this, lang, on) }
            rows += MoreRow.Choice(getString(R.string.readings_scope), { scopeLabel(Readings.scope(this, lang)) }, { Readings.on(this, lang) }) {
                val scopes = Readings.SCOPES
                // Moves to the next scope, wrapping to the first. A stored scope not in SCOPES
                // gives index -1, and the next one is then the first.
                Readings.setScope(this, lang, scopes[(scopes.indexOf(Readings.scope(this, lang)) + 1) % scopes.size])
            }
            rows += MoreRow.Item(getString(R.string.readings_all)) { openRoute(READINGS_ROUTE) }
        }
        rows += MoreRow.Divider
        // Its enabled check is always false, so a click does nothing; the row only shows the
        // tracking state.
        rows += MoreRow.Choice(getString(R.string.smart_tracking), { getString(trackingLabel()) }, { false }) {}
        rows += MoreRow.Item(getString(R.string.settings_open)) { openRoute(SETTINGS_ROUTE) }
        rows += MoreRow.Item(getString(R.string.scoreboard_open)) { openRoute(SCOREBOARD_ROUTE) }
        rows += MoreRow.Item(getString(R.string.whats_new_open)) { openRoute(WHATS_NEW_ROUTE) }
        moreRowsShown = rows
        return rows
    }

    /**
     * An empty object stands in when no settings are stored, so the option lookups fall back to
     * their defaults.
     */
    private fun settings(): JSONObject =
        NativeStore.of(this).get(listOf("settings")).optJSONObject("settings") ?: JSONObject()

    private fun scopeLabel(scope: String) = getString(when (scope) {
        "new" -> R.string.readings_scope_new
        "all" -> R.string.readings_scope_all
        else -> R.string.readings_scope_learning
    })

    private fun trackingLabel() = when {
        // Checked in order: a stopped service shows off even if it would otherwise be unsure or
        // counting.
        !FennotraService.running -> R.string.tracking_off
        FennotraService.unsure -> R.string.tracking_unsure
        FennotraService.counting -> R.string.tracking_counting
        else -> R.string.tracking_idle
    }

    private fun writeTo(uri: Uri, text: String) {
        // Writes the text as UTF-8. Failures, including a null stream, are logged and not reported
        // to the user.
        runCatching { contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray()) } }
            .onFailure { Log.e(TAG, "could not save to $uri", it) }
    }

    companion object {
        private const val SETTINGS_ROUTE = "settings"
        private const val SCOREBOARD_ROUTE = "scoreboard"
        private const val WHATS_NEW_ROUTE = "whats-new"
        private const val WORDS_ROUTE = "words"
        private const val STATUS_IGNORE = 0
        private const val STATUS_KNOWN = 5
        /** What the top bar leaves the address, so there is room to type, or the title. */
        private const val MIN_FIELD_DP = 96

        /** A window the page opened has named its address: the catcher goes, and a tab opens it. */
        fun takeCaughtWindow(caught: Ref.BooleanRef, catcher: WebView, activity: MainActivity, opener: Surface, url: String?) {
            // Blank addresses and "about:blank" are skipped, as is any address after the first
            // real one, which sets the shared flag.
            if (caught.element || url.isNullOrEmpty() || url == "about:blank") return
            caught.element = true
            catcher.stopLoading()
            // The catcher is in no window, so the destroy is posted on one that is.
            activity.binding.root.post { catcher.destroy() }
            // A window from the app page that points at ORIGIN shows in the app page; everything
            // else becomes a tab.
            if (opener == Surface.PAGES && url.startsWith(ORIGIN)) activity.showPage(url) else activity.openTab(url)
        }
    }
}
