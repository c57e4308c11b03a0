// Replacement for the time server behind the app's two ".../stamp2" URLs, which can't be reached here:
// answers GET /stamp2 with {"timestamp": <now, epoch ms>} on a loopback port. start() also sets the one
// setting (the system property SETTING) that points the app's stamp2 URLs at it; without it they stay as given.
package timeserver

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant

object Stamp2Server {
    const val SETTING = "fishingpt.stamp2"
    private var server: HttpServer? = null

    /** Starts the server once per process and returns its stamp2 URL. */
    @Synchronized
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/stamp2") { exchange ->
                val body = "{\"timestamp\": ${Instant.now().toEpochMilli()}}".toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        server = running
        val url = "http://127.0.0.1:${running.address.port}/stamp2"
        System.setProperty(SETTING, url)
        return url
    }
}
