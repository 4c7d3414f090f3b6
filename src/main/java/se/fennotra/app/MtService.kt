package se.fennotra.app

import android.app.ActivityManager
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import org.json.JSONObject

/**
 * The local translation engine [LocalMt] binds to: a service in its own process (the manifest's
 * ":mt") that runs each job in the engine page, a WebView over the app's assets. A job arrives as
 * Message what 1 with "id" and "json"; its answer goes to the message's replyTo as what 2 with
 * the same "id" and the page's "json". Everything here runs on the main thread.
 */
class MtService : Service() {
    private var web: WebView? = null
    private var loaded = false

    /** Jobs waiting for the page to load, in order: id to job. */
    private val waiting = LinkedHashMap<String, String>()

    /** Where each job not yet answered is answered. */
    private val replyTo = HashMap<String, Messenger>()

    private val main = Handler(Looper.getMainLooper())

    private val jobs = Messenger(Handler(Looper.getMainLooper()) { msg ->
        val id = msg.data?.getString("id")
        val json = msg.data?.getString("json")
        if (msg.what == 1 && id != null && json != null && msg.replyTo != null) {
            replyTo[id] = msg.replyTo
            take(id, json)
        }
        true
    })

    override fun onBind(intent: Intent?): IBinder = jobs.binder

    override fun onDestroy() {
        // LocalMt fails whatever is left unanswered when the binding goes.
        web?.destroy()
        web = null
        super.onDestroy()
    }

    /** Hands the job to the page once it has loaded, creating and loading it first when needed. */
    private fun take(id: String, json: String) {
        val page = web ?: runCatching { engine() }.getOrElse {
            answer(id, failed(it.message ?: "the translation engine would not start"))
            return
        }
        if (loaded) send(page, id, json) else waiting[id] = json
    }

    private fun send(page: WebView, id: String, json: String) =
        page.evaluateJavascript("window.__fennotraMtJob(" + JSONObject.quote(id) + "," + JSONObject.quote(json) + ")", null)

    private fun answer(id: String, json: String) {
        val to = replyTo.remove(id) ?: return
        val msg = Message.obtain(null, 2).apply { data = Bundle().apply { putString("id", id); putString("json", json) } }
        // Throws when the reader has gone; then nobody is left to answer.
        runCatching { to.send(msg) }
    }

    /** Answers every job still owed with the failure, and drops the page so the next job starts afresh. */
    private fun failAll(error: String) {
        waiting.clear()
        ArrayList(replyTo.keys).forEach { answer(it, failed(error)) }
        web?.destroy()
        web = null
        loaded = false
    }

    /** The page answers each job through this bridge, on a WebView thread. */
    inner class Answers {
        @JavascriptInterface
        fun answer(id: String, json: String) {
            main.post { this@MtService.answer(id, json) }
        }
    }

    private fun engine(): WebView {
        // "/web/mt/engine.html" is read from the asset web/mt/engine.html.
        val assets = WebViewAssetLoader.Builder()
            .addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(this)).build()
        val page = WebView(this)
        web = page
        page.settings.javaScriptEnabled = true
        page.addJavascriptInterface(Answers(), "FennotraMt")
        page.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                assets.shouldInterceptRequest(request.url)

            override fun onPageFinished(view: WebView, url: String) {
                if (url != ENGINE || loaded || view !== web) return
                loaded = true
                val jobs = ArrayList(waiting.entries)
                waiting.clear()
                jobs.forEach { send(view, it.key, it.value) }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame && view === web) failAll("the translation engine would not load: ${error.description}")
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                if (view === web) failAll("the translation engine stopped")
                return true
            }
        }
        page.loadUrl(ENGINE)
        return page
    }

    companion object {
        private const val ENGINE = "https://appassets.androidplatform.net/web/mt/engine.html"

        /** The manifest's android:process for this service. */
        private const val PROCESS = ":mt"

        /** Whether this process is the engine's, which runs nothing of the reader. */
        fun inEngineProcess(context: Context): Boolean {
            val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName()
                else context.getSystemService(ActivityManager::class.java)?.runningAppProcesses
                    ?.firstOrNull { it.pid == Process.myPid() }?.processName
            return name?.endsWith(PROCESS) == true
        }

        /** A job's failure, in the form the engine page answers its own. */
        fun failed(error: String): String =
            JSONObject().put("ok", false).put("code", "other").put("error", error).toString()
    }
}
