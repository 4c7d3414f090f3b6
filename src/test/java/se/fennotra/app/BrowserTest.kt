/*
 * Drives the in-app browser from the address bar, from another app's link and from pop-ups. Each
 * typed address opens a BrowserWebView in webHost, and front() finds the single visible one. Page
 * loads are checked by calling its WebViewClient and WebChromeClient directly, with local HTTP
 * origins for the proxy. The tab's ReaderBridge is checked against NativeStore for what a website
 * may read and write. Back presses go through the activity's OnBackPressedDispatcher, first
 * leaving a fullscreen view, then closing tabs down to the start page.
 */
package se.fennotra.app

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** The browser from the launcher: J3 tabs, J13 YouTube, J15 the website store, J27 own fonts. */
@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    private val app = RuntimeEnvironment.getApplication()
    private val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

    /**
     * page sets isForMainFrame, so a request for a resource within a page passes false. The Accept
     * header asks for HTML as a browser's page request does.
     */
    private fun get(url: String, page: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = page
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf("Accept" to "text/html")
    }

    /** Types [address] in the address bar and sends it, as the keyboard's Go key does; the tab it opened. */
    private fun type(address: String): BrowserWebView {
        main.binding.address.setText(address)
        // onEditorAction with IME_ACTION_GO runs the same action as the keyboard's Go key.
        main.binding.address.onEditorAction(EditorInfo.IME_ACTION_GO)
        return front()
    }

    /** The tab in front. */
    private fun front(): BrowserWebView {
        // single fails the case unless exactly one BrowserWebView in webHost is visible.
        return (0 until main.binding.webHost.childCount).map { main.binding.webHost.getChildAt(it) }
            .filterIsInstance<BrowserWebView>().single { it.visibility == View.VISIBLE }
    }

    private fun reader(tab: BrowserWebView) = shadowOf(tab).getJavascriptInterface("FennotraReader") as ReaderBridge

    @Test
    fun addressOpensATabWhosePagesComeThroughTheProxyAndBackClosesIt() {
        // Port 0 lets the system pick a free port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = "<html>proxied</html>".toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            // The origin sends its own policy so the case can check that the proxy drops it.
            ex.responseHeaders.add("Content-Security-Policy", "script-src 'none'")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/"
            val tab = type(url)
            assertEquals(url, shadowOf(tab).lastLoadedUrl)
            assertEquals(View.VISIBLE, main.binding.webHost.visibility)
            // Each tab registers its own ReaderBridge under "FennotraReader".
            assertNotNull(shadowOf(tab).getJavascriptInterface("FennotraReader") as? ReaderBridge)

            val page = shadowOf(tab).webViewClient.shouldInterceptRequest(tab, get(url))!!
            assertEquals("<html>proxied</html>", page.data.bufferedReader().readText())
            // Header names are compared ignoring case, so no spelling of the policy header may
            // remain.
            assertFalse(page.responseHeaders.keys.any { it.equals("Content-Security-Policy", true) })
            // Where the blocklist keeps the app out, the WebView fetches the page itself.
            Blocklist.set(app, listOf("127.0.0.1"))
            // Null tells the WebView to load the request itself.
            assertNull(shadowOf(tab).webViewClient.shouldInterceptRequest(tab, get(url)))

            // Back leaves the page's fullscreen view first, then closes the tab.
            var hidden = false
            // The callback records that the tab asked for the fullscreen view to be hidden.
            shadowOf(tab).webChromeClient.onShowCustomView(View(main)) { hidden = true }
            // The first back press only leaves the fullscreen view, so the tab is still there.
            main.onBackPressedDispatcher.onBackPressed()
            assertTrue(hidden)
            assertEquals(1, main.binding.webHost.childCount)
            // The second back press closes the last tab and shows the start page again.
            main.onBackPressedDispatcher.onBackPressed()
            assertEquals(0, main.binding.webHost.childCount)
            assertEquals(View.VISIBLE, main.binding.webStart.root.visibility)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aPageAnsweredWithoutAReasonPhraseStillComesThroughTheProxy() {
        // A raw socket with a backlog of one, so the answer can be written byte for byte.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { origin ->
            thread {
                origin.accept().use { s ->
                    val head = s.getInputStream().bufferedReader()
                    // Reads and discards the request head up to its blank line before answering.
                    while (head.readLine().orEmpty().isNotEmpty()) Unit
                    // The status line has no reason phrase. Content-Length 13 matches the body: 3
                    // + 5 + 4 bytes of markup and text plus the newline.
                    s.getOutputStream().write("HTTP/1.1 200\r\nContent-Type: text/html\r\nContent-Length: 13\r\n\r\n<p>plain</p>\n".toByteArray())
                }
            }
            // By name: an earlier case may have put 127.0.0.1 on the blocklist.
            val url = "http://localhost:${origin.localPort}/"
            val tab = type(url)
            val page = shadowOf(tab).webViewClient.shouldInterceptRequest(tab, get(url))
            // The safe calls turn a null answer into a failed comparison rather than a crash.
            assertEquals("<p>plain</p>\n", page?.data?.bufferedReader()?.readText())
        }
    }

    @Test
    fun aLinkFromAnotherAppOpensATabAndTheStartPageListsTheRecentPages() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/shared")).addCategory(Intent.CATEGORY_BROWSABLE)
        // single fails the case unless exactly one of the app's activities takes the link.
        val reader = app.packageManager.queryIntentActivities(link, 0).single()
        // The link is sent straight to that activity, which opens it in its first tab.
        val opened = Robolectric.buildActivity(MainActivity::class.java, link.setClassName(app, reader.activityInfo.name)).setup().get()
        assertEquals("https://example.com/shared", shadowOf(opened.binding.webHost.getChildAt(0) as WebView).lastLoadedUrl)

        // onPageFinished is what records a page as recent. The URL is read back from the tab
        // because a typed bare address is loaded under a full address.
        val typed = listOf("example.com/a", "example.org/b").map { type(it).apply { shadowOf(this).webViewClient.onPageFinished(this, url) }.url.orEmpty() }
        // Recent writes on its own thread, into the one store that earlier tests also wrote.
        awaited { "kept".takeIf { Recent.of(app, Languages.active(app).id).map { it.url }.containsAll(typed) }.orEmpty() }
        // The two typed tabs are closed one back press each, leaving the start page with its rows.
        main.onBackPressedDispatcher.onBackPressed()
        main.onBackPressedDispatcher.onBackPressed()
        val rows = main.binding.webStart.startRows
        // Clicking each row opens a tab, and the URL that tab loaded is collected.
        val listed = (0 until rows.childCount).map { rows.getChildAt(it).performClick(); shadowOf(front()).lastLoadedUrl }
        // The listed URLs are the failure message.
        assertTrue(listed.toString(), listed.containsAll(typed))
    }

    @Test
    fun aPopUpOpensATabAndItsCatcherIsDestroyed() {
        val tab = type("example.com/a")
        val transport = tab.WebViewTransport()
        // The message carries the transport the client has to fill in. Returning true means the
        // window request was taken.
        assertTrue(shadowOf(tab).webChromeClient.onCreateWindow(tab, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val catcher = transport.webView
        assertTrue(shadowOf(catcher).webViewClient.shouldOverrideUrlLoading(catcher, get("https://example.com/popup")))
        // Opening the real tab and destroying the catcher are posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(catcher).wasDestroyCalled())
        // The pop-up opens as a second tab, at index 1 in webHost.
        assertEquals("https://example.com/popup", shadowOf(main.binding.webHost.getChildAt(1) as WebView).lastLoadedUrl)
    }

    @Test
    fun youTubeTabGetsAPhoneAgentAndItsScript() {
        val tab = type("m.youtube.com")
        val client = shadowOf(tab).webViewClient
        // Starting a YouTube page switches the tab's user agent to a phone's.
        client.onPageStarted(tab, "https://m.youtube.com/", null)
        assertTrue(tab.settings.userAgentString.contains("iPhone"))
        // Finishing the page injects the YouTube script.
        client.onPageFinished(tab, "https://m.youtube.com/")
        assertTrue(shadowOf(tab).lastEvaluatedJavascript.contains("__fennotraYouTube"))
        // A selected word's bar takes the place of YouTube's own bottom bar.
        (shadowOf(tab).getJavascriptInterface("FennotraReader") as ReaderBridge).setWordSelected(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(tab).lastEvaluatedJavascript.contains("data-fennotra-bars-hidden', true"))
    }

    @Test
    fun websiteStoreUnderPolicyWithStandInsShelfAndLicence() {
        val secret = "sk-secret-0123456789"
        // Puts a key and a highlights flag into the settings that the tab's reader will see.
        NativeStore.of(app).set(JSONObject().put("settings", JSONObject().put("ai.apiKey", secret).put("highlights", true)))
        val tab = type("http://127.0.0.1:9/")
        val reader = reader(tab)
        assertTrue(reader.setItems("""{"hudTally":3}""") > 0)
        // -1 rejects the whole write, hudTally included, because "books" is off limits to a
        // website. hudTally therefore still reads 3 below.
        assertEquals(-1L, reader.setItems("""{"hudTally":4,"books":{}}"""))
        val seen = JSONObject(reader.getItems("""["hudTally","books","settings"]"""))
        assertEquals(3, seen.getInt("hudTally"))
        // A key the website may not read is left out of the answer.
        assertFalse(seen.has("books"))
        // The page sees the key only as its stand-in, and writing that back keeps the key.
        assertFalse(seen.toString().contains(secret))
        val page = seen.getJSONObject("settings")
        // The key path still holds a value, but not the stored key itself, as the next assertion
        // shows.
        assertTrue(WebsitePolicy.readPath(page, "ai.apiKey").isNotEmpty())
        // Writing the settings back as the page saw them changes highlights but leaves the stored
        // key as it was.
        assertTrue(reader.setItems(JSONObject().put("settings", page.put("highlights", false)).toString()) > 0)
        val stored = NativeStore.of(app).get(listOf("settings")).getJSONObject("settings")
        assertEquals(secret, WebsitePolicy.readPath(stored, "ai.apiKey"))
        assertFalse(stored.getBoolean("highlights"))
        // Video spots only on a video host, as the page that started says.
        assertEquals(-1L, reader.setItems("""{"videoSpots":{}}"""))
        // The host of the page that started is what allows video spots.
        shadowOf(tab).webViewClient.onPageStarted(tab, "https://www.youtube.com/watch?v=a", null)
        assertTrue(reader.setItems("""{"videoSpots":{}}""") > 0)
        shadowOf(Looper.getMainLooper()).idle()

        // Shelving an article stores it among the books and opens the books page in the app's own
        // WebView.
        assertTrue(reader.shelveArticle("""{"title":"Kokoro","html":"<p>Sensei</p>"}"""))
        assertEquals("https://appassets.androidplatform.net/web/books/books.html", shadowOf(main.binding.web).lastLoadedUrl)
        assertTrue(NativeStore.of(app).getText(listOf("books")).contains("Kokoro"))

        (shadowOf(main.binding.web).getJavascriptInterface("FennotraApp") as AppBridge).setLicenceState("licensed")
        assertEquals("licensed", reader.licenceState())
    }

    @Test
    fun ownFontAddedInPartsIsServedToATab() {
        val bridge = shadowOf(main.binding.web).getJavascriptInterface("FennotraApp") as AppBridge
        // Bytes starting with "wOFF", then 2000 bytes counting 0 to 255 over and over.
        val font = "wOFF".toByteArray() + ByteArray(2000) { it.toByte() }
        // Begin gives the id that later calls and the font's address use.
        val id = bridge.ownFontBegin("""{"family":"Test Sans","file":"test.woff"}""")
        for (part in listOf(font.copyOfRange(0, 1000), font.copyOfRange(1000, font.size)))
            assertTrue(bridge.ownFontAppend(id, Base64.encodeToString(part, Base64.NO_WRAP)))
        // Finish is told the total length, 2004 bytes here.
        assertTrue(JSONObject(bridge.ownFontFinish(id, font.size.toLong())).getBoolean("ok"))
        assertEquals(id, JSONArray(bridge.ownFontList()).getJSONObject(0).getString("id"))

        val tab = type("http://127.0.0.1:9/")
        // A font fetched from within the page, so not a main-frame request, under the app's fonts
        // path with the font's id.
        val served = shadowOf(tab).webViewClient.shouldInterceptRequest(tab, get("https://appassets.androidplatform.net/fonts/$id", false))!!
        assertEquals("font/woff", served.mimeType)
        // The served bytes are exactly the bytes added.
        assertArrayEquals(font, served.data.readBytes())
    }
}
