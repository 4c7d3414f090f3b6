// Stands in for the network between the app and its outside hosts: one TLS listener on port 443 of
// the loopback address stubs/hosts gives them (127.0.0.1), handing each request to the stand-in for
// the host it names (CloudHosts, FileHosts). The JVM reaches it through -Djdk.net.hosts.file, and
// trusts it through the key store the build makes with keytool (-Djavax.net.ssl.trustStore, also
// the server's key).
package se.fennotra.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object Loopback {
    /**
     * Host name, or ".suffix" for a family of hosts, to the stand-in answering for it. Kept among
     * the JVM's properties with the listener, so each Robolectric sandbox, which loads these
     * classes anew, reaches the one listener and hands it its own stand-ins.
     */
    @Suppress("UNCHECKED_CAST")
    private val routes = synchronized(System.getProperties()) {
        System.getProperties().getOrPut("stubs.loopback") { listen(ConcurrentHashMap<String, HttpHandler>()) }
    } as MutableMap<String, HttpHandler>

    fun serve(names: Collection<String>, handler: HttpHandler) {
        for (name in names) routes[name.removePrefix("*")] = handler
    }

    private fun listen(routes: MutableMap<String, HttpHandler>): MutableMap<String, HttpHandler> {
        val path = System.getProperty("javax.net.ssl.trustStore") ?: error("no -Djavax.net.ssl.trustStore")
        val pass = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(path).use { load(it, pass) } }
        val tls = SSLContext.getInstance("TLS")
        tls.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }.keyManagers, null, null)
        // The address the hosts file gives the app's hosts; a run of its own may give another, such as 127.0.0.2.
        val address = InetAddress.getByName("translate.googleapis.com")
        require(address.isLoopbackAddress) { "the hosts file maps the app's hosts to $address, not to a loopback address" }
        val server = try { HttpsServer.create(InetSocketAddress(address, 443), 64) } catch (e: BindException) {
            throw IllegalStateException("$address:443 is taken, perhaps by another test run; give this one a hosts file of its own (-Dstubs.hosts=FILE)", e)
        }
        server.apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { Thread(it, "stub-host").apply { isDaemon = true } }
            createContext("/") { ex -> route(routes, ex) }
            start()
        }
        return routes
    }

    private fun route(routes: Map<String, HttpHandler>, ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val handler = routes[host] ?: routes.entries.firstOrNull { it.key.startsWith(".") && host.endsWith(it.key) }?.value
        try {
            if (handler == null) reply(ex, 404, "text/plain", "no stand-in for $host".toByteArray())
            else handler.handle(ex)
        } catch (e: Exception) {
            runCatching { reply(ex, 500, "text/plain", (e.message ?: e.toString()).toByteArray()) }
        } finally {
            ex.close()
        }
    }

    fun reply(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty() || ex.requestMethod == "HEAD") -1 else body.size.toLong())
        if (body.isNotEmpty() && ex.requestMethod != "HEAD") ex.responseBody.use { it.write(body) }
    }
}
