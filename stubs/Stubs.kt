// Stand-ins for the two servers that can't be had here: the station's stream server (Station) and
// the music store (MusicStore). One HTTPS server on 127.0.0.1:443 holds both, with the certificate
// in stubs.p12; the JVM's hosts file (stubs/hosts) points the app's host names at it.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object Stubs {
    val station = Station()
    val store = MusicStore(File("stubs/catalog.tsv"))
    private var server: HttpsServer? = null

    /** Starts both stand-ins once per JVM. */
    @Synchronized
    fun start() {
        if (server != null) return
        val password = "stubs1".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/stubs.p12").inputStream().use { load(it, password) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/currentsong", station::currentSong)
            createContext("/admin.cgi", station::admin)
            createContext("/stream/", station::stream)
            createContext("/search", store::search)
            createContext("/image_size/", store::image)
            start()
        }
    }
}

fun HttpExchange.query(name: String): String? = requestURI.rawQuery?.split('&')
    ?.map { it.split('=', limit = 2) }?.firstOrNull { it[0] == name }
    ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }

fun HttpExchange.reply(status: Int, type: String, body: ByteArray) {
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.use { it.write(body) }
}
