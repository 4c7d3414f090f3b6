/*
 * Links the Home page in a WebView to AnkiDroid through a web message listener named FennotraAnki.
 * Messages that pass its checks are parsed as JSON and dispatched on "op" to state queries, takes,
 * permission asks, app launches or asynchronous AnkiDroid calls. Each answer echoes the request's
 * id along with an ok flag. The proxy of the page that last sent "hello" receives pushed events,
 * which are nudges and permission outcomes. The permission flow stores which AnkiDroid install was
 * asked in the "shell" preferences, so a later ask can open app settings instead of prompting.
 */
package se.fennotra.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Bridge between the Home page in the WebView and AnkiDroid: requests arrive as web messages
 * from the allowed origin, answers and nudges go back through the reply proxy.
 */

class AnkiChannel(
    private val activity: AppCompatActivity,
    private val origin: String,
) {
    /**
     * fromHome compares only scheme, host and port against this, so the path of the origin string
     * plays no part.
     */
    private val allowed = Uri.parse(origin)
    private val main = Handler(Looper.getMainLooper())
    private var home: JavaScriptReplyProxy? = null

    // One launcher; asks made while a prompt is open wait in asking and share its outcome.
    private val prompt = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> outcome(granted) }

    /**
     * Only the first entry launches the prompt; later entries wait for its result.
     */
    private var asking = mutableListOf<Pair<Any, JavaScriptReplyProxy>>()

    // Answer every waiting ask with the outcome, then tell Home.
    private fun outcome(granted: Boolean) {
        val result = JSONObject().put("granted", granted).put("settings", false)
        for ((id, page) in asking) {
            reply(page, ok(id).put("result", result))
        }
        asking.clear()
        // The event goes to home, which can be a different page from the ones that asked.
        push(JSONObject().put("event", "permission").put("granted", granted))
    }

    private val shell: SharedPreferences by lazy {
        activity.getSharedPreferences("shell", Context.MODE_PRIVATE)
    }

    /** Listens for messages from Home on this WebView. */
    @SuppressLint("RequiresFeature") // we check at runtime and go without
    fun attach(web: WebView) {
        // After a re-attach, pushes stop until the new page says hello; if the feature is missing,
        // they stay off and no requests are heard.
        home = null

        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            Log.w("fennotra", "this WebView has no web message listener: no Anki on the phone")
            return
        }

        WebViewCompat.addWebMessageListener(web, "FennotraAnki", setOf(origin)) { _, message, source, isMainFrame, page ->
            // isMainFrame: sent from the top frame; source: the sender's origin.
            if (!isMainFrame || !fromHome(source) || message.type != WebMessageCompat.TYPE_STRING) return@addWebMessageListener
            // Data that is not a JSON object also gets no reply.
            val asked = runCatching { JSONObject(message.data ?: "") }.getOrNull() ?: return@addWebMessageListener
            handle(asked, page)
        }
    }

    fun resumed() {
        nudge("resume")
        // Removing the callback first keeps resumed, when called twice, from starting a second
        // chain of ticks.
        main.removeCallbacks(tick)
        main.postDelayed(tick, 60_000L)
    }

    fun paused() = main.removeCallbacks(tick)

    // At most one queued nudge waits on the main thread at a time.
    private val queuedSoon = AtomicBoolean(false)
    fun queued() {
        // Calls made while a post is pending are dropped, so a burst of calls yields one nudge.
        if (!queuedSoon.compareAndSet(false, true)) return
        main.post {
            // The flag is cleared before nudging, so a queued call made after this point posts a
            // fresh nudge.
            queuedSoon.set(false); nudge("queued")
        }
    }

    // Nudges Home every minute while resumed.
    private val tick = object : Runnable {
        override fun run() {
            nudge("tick"); main.postDelayed(this, 60_000L)
        }
    }

    private fun fromHome(source: Uri) =
        source.scheme == allowed.scheme && source.host == allowed.host && source.port == allowed.port

    private fun handle(asked: JSONObject, page: JavaScriptReplyProxy) {
        // A missing id becomes JSON null, because putting a Kotlin null would drop the "id" key
        // from the reply.
        val id = asked.opt("id") ?: JSONObject.NULL
        when (val op = asked.optString("op")) {
            "hello" -> {
                // the page that says hello receives the pushes
                home = page
                reply(page, ok(id))
                // If AnkiDroid already reports waiting work, the new page is nudged at once.
                if (AnkiDroid.waiting()) nudge("queued")
            }

            "take" -> reply(page, ok(id).put("result", AnkiDroid.take()))
            "state" -> reply(page, ok(id).put("result", state()))
            "ask" -> ask(id, page)
            "open" -> reply(page, JSONObject().put("id", id).put(
                "ok", open(asked.optString("what"), asked.opt("search") as? String)
            ))

            "call" -> {
                val app = activity.applicationContext
                val action = asked.optString("action")
                val params = asked.optJSONObject("params") ?: JSONObject()
                // The answer is posted unchanged to the page that asked, not to home.
                AnkiDroid.submit(app, id, action, params) { answer ->
                    // the answer may come off the main thread; reply from the main thread
                    main.post {
                        reply(page, answer)
                    }
                }
            }

            else -> reply(
                page, JSONObject().put("id", id).put("ok", false)
                    .put("error", JSONObject().put("code", "unsupported").put("detail", "op: $op"))
            )
        }
    }

    private fun state(): JSONObject {
        return JSONObject()
            .put("installed", AnkiDroid.installed(activity))
            .put("versionName", AnkiDroid.versionName(activity) ?: JSONObject.NULL)
            .put("permission", permission())
    }

    // "settings" once this install was already asked and Android will not prompt again
    private fun permission(): String {
        if (AnkiDroid.granted(activity)) return "granted"
        // A value of 0 means this install was never asked.
        val askedAt = shell.getLong("askedAnkiDroid", 0L)
        // For example, if AnkiDroid is reinstalled, installedAt no longer matches the stored
        // value, so the state goes back to "ask".
        return if (askedAt != 0L && askedAt == AnkiDroid.installedAt(activity) &&
            !activity.shouldShowRequestPermissionRationale("com.ichi2.anki.permission.READ_WRITE_DATABASE")
        ) "settings" else "ask"
    }

    /**
     * The checks run in order: already granted, then not installed, then settings, where the
     * answer reports whether the settings screen opened, and finally the prompt.
     */
    private fun ask(id: Any, page: JavaScriptReplyProxy) {
        if (AnkiDroid.granted(activity)) {
            askAnswer(page, id, true, false)
        } else if (!AnkiDroid.installed(activity)) {
            askAnswer(page, id,false,false)
        } else if (permission() == "settings") {
            askAnswer(page, id, false, openSettings())
        } else {
            asking.add(Pair(id, page))
            if (asking.count() > 1) return
            // remember which install was asked, before the prompt can return
            shell.edit().putLong("askedAnkiDroid", AnkiDroid.installedAt(activity)).apply()
            // If the launch fails, every waiting ask is answered as denied and the list is
            // emptied, so the next ask tries the prompt again.
            val oops = runCatching { prompt.launch("com.ichi2.anki.permission.READ_WRITE_DATABASE") }.exceptionOrNull()
            if (oops != null) {
                Log.e("fennotra", "no permission prompt for AnkiDroid", oops)
                val denied = JSONObject().put("granted", false).put("settings", false)
                for ((pending, whom) in asking) reply(whom, ok(pending).put("result", denied))
                asking.clear()
            }
        }
    }

    private fun askAnswer(page: JavaScriptReplyProxy, id: Any, granted: Boolean, settings: Boolean) =
        reply(page, ok(id).put("result", JSONObject().put("granted", granted).put("settings", settings)))

    private fun open(what: String, search: String?) = when (what) {
        "app" -> activity.packageManager.getLaunchIntentForPackage("com.ichi2.anki")
            ?.let { intent -> start(intent) } ?: false

        // Play Store app first, then the web page.
        "store" -> start(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ichi2.anki"))) ||
                start(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ichi2.anki")))

        "settings" -> openSettings()
        "browser" -> start(AnkiDroid.browser(search))
        else -> false
    }

    private fun openSettings(): Boolean {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", activity.packageName, null))
        return start(intent)
    }

    private fun start(intent: Intent): Boolean {
        // The result is true exactly when startActivity did not throw, for example when some app
        // handled the intent.
        val problem = runCatching { activity.startActivity(intent) }.exceptionOrNull()
        if (problem != null) {
            Log.i("fennotra", "nothing to open ${intent.data}", problem)
        }
        return problem == null
    }

    private fun nudge(why: String) = push(JSONObject().put("event", "nudge").put("why", why))

    /**
     * Before any hello, events are silently dropped.
     */
    private fun push(event: JSONObject) = home?.let { reply(it, event) }

    private fun reply(page: JavaScriptReplyProxy, answer: JSONObject) {
        // A failed post is only logged, so a page that went away cannot break message handling.
        val problem = runCatching { page.postMessage(answer.toString()) }.exceptionOrNull()
        if (problem != null) Log.w("fennotra", "Home did not take an answer from AnkiDroid", problem)
    }

    private fun ok(id: Any) = JSONObject().put("id", id).put("ok", true)

}
