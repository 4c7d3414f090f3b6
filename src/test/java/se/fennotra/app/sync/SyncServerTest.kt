package se.fennotra.app.sync

import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J35: the sync server on a free loopback port, as the desktop companion talks to it. */
@RunWith(RobolectricTestRunner::class)
class SyncServerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val port = ServerSocket(0).use { it.localPort }

    private fun call(method: String, path: String, key: String, body: JSONObject? = null): Pair<Int, String> {
        val c = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("x-pharos-key", key)
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        val status = c.responseCode
        val text = (if (status < 400) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() } ?: ""
        return status to text
    }

    @Test
    fun pingNeedsTheKeyAndAPushedSnapshotIsPulledBack() {
        val server = SyncServer(app, port)
        server.start()
        try {
            // The serve loop binds on its own thread.
            for (i in 0 until 100) { if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) break; Thread.sleep(50) }
            val key = Snapshot.pairingKey(app)
            assertEquals(401, call("GET", "/ping", "NOTTHEKEY9").first)
            val (status, ping) = call("GET", "/ping", key)
            assertEquals(200, status)
            assertEquals("Fennotra", JSONObject(ping).getString("product"))

            val pulled = JSONObject(call("GET", "/snapshot?lang=sv", key).second)
            val push = JSONObject().put("protocol", 1).put("lang", "sv").put("revision", pulled.getString("revision"))
                .put("write", JSONObject().put("goals:sv", JSONObject().put("minutes", 30)))
            assertEquals(200, call("POST", "/snapshot", key, push).first)
            val again = JSONObject(call("GET", "/snapshot?lang=sv", key).second)
            assertEquals(30, again.getJSONObject("goals").getInt("minutes"))
        } finally {
            server.stop()
        }
    }
}
