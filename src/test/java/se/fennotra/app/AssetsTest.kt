/*
 * Checks the app pages as the WebView client's asset loader serves them, each with its own
 * Content-Security-Policy header, and the shipped Japanese dictionary seeded and looked up through
 * the registered AppBridge. Each case gets the MainActivity built in a field, and requests go
 * straight to the client's shouldInterceptRequest through a hand-made WebResourceRequest.
 */
package se.fennotra.app

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The shipped assets: the app pages as the asset loader serves them, and J22 from the shipped dictionary. */
@RunWith(RobolectricTestRunner::class)
class AssetsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each case, so each case gets its own launched MainActivity.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

    /**
     * A main-frame GET with no headers, which is all the client needs to choose and serve an
     * asset.
     */
    private fun get(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun appPagesAreServedWithTheirContentPolicy() {
        val client = shadowOf(main.binding.web).webViewClient
        // The non-null assertion fails the case when the loader does not serve the page.
        val dashboard = client.shouldInterceptRequest(main.binding.web, get("https://appassets.androidplatform.net/web/dashboard/dashboard.html"))!!
        // The dashboard's policy allows one frame origin besides the app's own.
        assertTrue(dashboard.responseHeaders["Content-Security-Policy"]!!.contains("frame-src 'self' https://news.example/whats-new"))
        assertTrue(dashboard.data.bufferedReader().readText().contains("dashboard.js"))
        val books = client.shouldInterceptRequest(main.binding.web, get("https://appassets.androidplatform.net/web/books/books.html"))!!
        // The books page gets this exact policy, with frames limited to the app's own origin.
        assertEquals("script-src 'self' 'wasm-unsafe-eval'; object-src 'self'; frame-src 'self'; base-uri 'self'",
            books.responseHeaders["Content-Security-Policy"])
    }

    @Test
    fun shippedDictionaryIsSeededAndLookedUpThroughTheBridge() {
        val bridge = shadowOf(main.binding.web).getJavascriptInterface("FennotraApp") as AppBridge
        // Making ja the active language is what starts the shipped dictionary's seeding.
        bridge.setItems("""{"settings":{"activeLang":"ja","activeLanguages":["ja"],"studyLangAsked":true}}""")
        val until = System.currentTimeMillis() + 20_000
        // Waits while seeding is under way or no entries exist yet, idling the main looper each
        // round, for up to 20 s.
        while ((JSONObject(bridge.dictStatus("ja", "")).optBoolean("seeding") || JSONObject(bridge.dictStatus("ja", "")).optInt("entries") == 0)
            && System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        val found = JSONObject(bridge.dictLookup("ja", """["猫","たべる"]"""))
        assertTrue(found.getJSONObject("猫").toString().contains("cat"))
        // The case passes if たべる is a key of the answer or if "to eat" appears anywhere in it.
        assertTrue(found.has("たべる") || found.toString().contains("to eat"))
    }
}
