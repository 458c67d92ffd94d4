/*
 * Stand-in (test double) for the download server: HTTP on 127.0.0.1 at the test JVM's http.proxyPort,
 * so the app's fixed URL reaches it through the proxy setting. It serves the bytes of the given file at
 * /images/velvavex-vega.vpkg, and 404 for anything else or when that file does not exist.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress

class ServidorDescargas(archivo: File) : Closeable {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", System.getProperty("http.proxyPort").toInt()), 0)

    init {
        http.createContext("/") { ex ->
            if (ex.requestURI.path == "/images/velvavex-vega.vpkg" && archivo.isFile) {
                ex.sendResponseHeaders(200, archivo.length())
                ex.responseBody.use { archivo.inputStream().use { i -> i.copyTo(it) } }
            } else ex.sendResponseHeaders(404, -1)
            ex.close()
        }
        http.start()
    }

    override fun close() = http.stop(0)
}
