/*
 * Talks to the sync server over real loopback HTTP in two ways. The first test runs it directly on
 * a fixed port across a stop and a start. The second lets FennotraService start it after the
 * bridge turns sync on, taking the port and key from syncInfo. Every request carries the key in
 * the x-pharos-key header, and a wrong key gets 401.
 */
package se.fennotra.app.sync

import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.fennotra.app.FennotraService
import se.fennotra.app.registeredAppBridge

/** J35: the sync server FennotraService starts when a page turns sync on, as the desktop companion talks to it. */
@RunWith(RobolectricTestRunner::class)
class SyncServerTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun call(port: Int, method: String, path: String, key: String, body: JSONObject? = null): Pair<Int, String> {
        val c = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("x-pharos-key", key)
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        c.readTimeout = 10_000
        val status = c.responseCode
        // HttpURLConnection throws when the input stream is read for an error status, so statuses
        // of 400 and above read the error stream instead. That stream may be null, which gives an
        // empty body.
        val text = (if (status < 400) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() } ?: ""
        return status to text
    }

    private fun waitFor(port: Int, open: Boolean) {
        // Polls up to 100 times at 50 ms, about 5 s, until a connect attempt's success equals
        // open. It never fails itself, so a port that never opens shows up as a failure in the
        // next call.
        for (i in 0 until 100) { if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess == open) break; Thread.sleep(50) }
    }

    @Test
    fun aServerStartedAgainAfterStopAnswers() {
        val server = SyncServer(app, 8790)
        server.start()
        waitFor(8790, open = true)
        server.stop()
        waitFor(8790, open = false)
        Thread.sleep(200)
        server.start()
        try {
            waitFor(8790, open = true)
            // Even a 401 is an answer, so the restarted server is bound and serving again.
            assertEquals(401, call(8790, "GET", "/ping", "NOTTHEKEY9").first)
        } finally {
            server.stop()
        }
    }

    @Test
    fun pingNeedsTheKeyAndAPushedSnapshotIsPulledBack() {
        val bridge = registeredAppBridge()
        // Both the stored setting and the bridge call turn sync on. The bridge call is what asks
        // for FennotraService to start, and the test then runs the service by hand.
        bridge.setItems("""{"settings":{"syncEnabled":true}}""")
        shadowOf(app).clearStartedServices()
        bridge.setSyncEnabled(true)
        val started = shadowOf(app).nextStartedService
        assertEquals(FennotraService::class.java.name, started?.component?.className)
        val service = Robolectric.buildService(FennotraService::class.java, started).create().startCommand(0, 1)
        try {
            val info = JSONObject(bridge.syncInfo())
            assertTrue(info.getBoolean("running"))
            val port = info.getInt("port")
            val key = info.getString("key")
            // The serve loop binds on its own thread.
            waitFor(port, open = true)
            assertEquals(401, call(port, "GET", "/ping", "NOTTHEKEY9").first)
            val (status, ping) = call(port, "GET", "/ping", key)
            assertEquals(200, status)
            assertEquals("Fennotra", JSONObject(ping).getString("product"))

            val pulled = JSONObject(call(port, "GET", "/snapshot?lang=sv", key).second)
            // The push names the revision just pulled and writes under the key goals:sv, which the
            // sv snapshot then shows as goals with minutes 30.
            val push = JSONObject().put("protocol", 1).put("lang", "sv").put("revision", pulled.getString("revision"))
                .put("write", JSONObject().put("goals:sv", JSONObject().put("minutes", 30)))
            assertEquals(200, call(port, "POST", "/snapshot", key, push).first)
            val again = JSONObject(call(port, "GET", "/snapshot?lang=sv", key).second)
            assertEquals(30, again.getJSONObject("goals").getInt("minutes"))
        } finally {
            service.destroy()
        }
    }
}
