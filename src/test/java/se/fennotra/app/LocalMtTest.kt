package se.fennotra.app

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * J26: a job from LocalMt reaches MtService's engine page and the page's answer is collected by
 * LocalMt.result. Robolectric runs no page script, so the test plays the page: it finishes the
 * load and answers through the bridge the service registered, as engine.js does.
 */
@RunWith(RobolectricTestRunner::class)
class LocalMtTest {
    @Test
    fun aJobReachesTheEngineAndItsAnswerComesBack() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, MtService::class.java)
        val service = Robolectric.buildService(MtService::class.java, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, MtService::class.java), service.onBind(intent))

        val job = """{"texts":["hej"],"from":"sv","to":"en"}"""
        val id = LocalMt.start(app, job, this)
        // LocalMt keeps a second's gap after an unbind before it binds, counted from uptime 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("", LocalMt.result(id))

        val page = MtService::class.java.getDeclaredField("web").apply { isAccessible = true }.get(service) as WebView
        val url = "https://appassets.androidplatform.net/web/mt/engine.html"
        assertEquals(url, shadowOf(page).lastLoadedUrl)
        shadowOf(page).webViewClient.onPageFinished(page, url)
        assertEquals("window.__fennotraMtJob(${JSONObject.quote(id)},${JSONObject.quote(job)})", shadowOf(page).lastEvaluatedJavascript)

        // engine.js's answer while no model is loaded.
        val answer = """{"ok":false,"code":"other","error":"no translation model is loaded for sv to en"}"""
        val bridge = shadowOf(page).getJavascriptInterface("FennotraMt")
        bridge.javaClass.getMethod("answer", String::class.java, String::class.java).invoke(bridge, id, answer)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(answer, LocalMt.result(id))
        LocalMt.stop()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
