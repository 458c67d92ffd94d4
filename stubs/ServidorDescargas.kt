/*
 * Stand-in (test double) for the download server: HTTPS on 127.0.0.1:2082 (descargas.example in the test
 * JVM's hosts file) with the certificate target/tls.p12 made by build/res.sh. It serves the bytes of the given file at
 * /images/velvavex-vega.vpkg, and 404 for anything else or when that file does not exist.
 */
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import javax.net.ssl.SSLContext

class ServidorDescargas(archivo: File) : Closeable {
    private val http = HttpsServer.create(InetSocketAddress("127.0.0.1", 2082), 0)
        .apply { httpsConfigurator = HttpsConfigurator(SSLContext.getDefault()) }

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
