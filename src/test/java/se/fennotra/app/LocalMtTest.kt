package se.fennotra.app

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Looper
import android.webkit.WebView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * J26: a page's job, through the registered AppBridge, reaches the engine page of the MtService
 * that LocalMt binds (surefire has Robolectric bind services for real), and the engine's answer
 * comes back to the page. Robolectric runs no page script, so the test plays the engine page: its
 * load finishes and it answers through the bridge the service registered on it, as engine.js does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LocalMtTest.EnginePage::class])
class LocalMtTest {
    /** Robolectric's WebView, keeping the engine page when the service loads it. */
    @Implements(WebView::class)
    class EnginePage : ShadowWebView() {
        @Implementation
        override fun loadUrl(url: String) {
            super.loadUrl(url)
            if (url == ENGINE) page = realView as WebView
        }
    }

    companion object {
        const val ENGINE = "https://appassets.androidplatform.net/web/mt/engine.html"
        var page: WebView? = null
    }

    @Test
    fun aJobReachesTheEngineAndItsAnswerComesBackOnce() {
        val bridge = registeredAppBridge()
        val id = bridge.mtStart("""{"texts":["hej"],"from":"sv","to":"en","model":"other"}""")
        // LocalMt keeps a second's gap after an unbind before it binds. The clock starts again with
        // each case, so the other case's unbind, at one second, holds it back until two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("", bridge.mtResult(id))

        val engine = page!!
        shadowOf(engine).webViewClient.onPageFinished(engine, ENGINE)
        // The job as LocalMt rebuilt it: its known fields only.
        val job = """{"texts":["hej"],"from":"sv","to":"en"}"""
        assertEquals("window.__fennotraMtJob(${JSONObject.quote(id)},${JSONObject.quote(job)})", shadowOf(engine).lastEvaluatedJavascript)

        val answer = """{"ok":true,"texts":["hi"]}"""
        (shadowOf(engine).getJavascriptInterface("FennotraMt") as MtService.Answers).answer(id, answer)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(answer, bridge.mtResult(id))
        assertEquals("", bridge.mtResult(id))
    }

    @Test
    fun aJobWaitingWhenTheEngineGivesNoBindingIsAnswered() {
        val bridge = registeredAppBridge()
        // No engine is left bound from another case, and the restart gap has passed. As on a
        // device, unbinding calls no onServiceDisconnected.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false)
        LocalMt.stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val id = bridge.mtStart("""{"texts":["hej"],"from":"sv","to":"en"}""")
        // The job is queued and the engine bound; then the system finds that the engine gives no binding.
        shadowOf(Looper.getMainLooper()).runOneTask()
        val connection = LocalMt::class.java.getDeclaredField("connection").apply { isAccessible = true }.get(null) as ServiceConnection
        connection.onNullBinding(ComponentName(RuntimeEnvironment.getApplication(), MtService::class.java))
        assertEquals("the translation engine would not start", JSONObject(bridge.mtResult(id)).getString("error"))
    }
}
