/*
 * Stand-in (test double) for a Fire TV on the LAN: an ADB device over TCP on ip:5555 that speaks the
 * wire protocol as dadb does (CNXN, AUTH, OPEN, OKAY, WRTE, CLSE, and sync's SEND/DATA/DONE/QUIT).
 * VEGA has Vega OS's vpm and vmsgr, ANDROID has neither, SIN_ACEPTAR never accepts the debugging key.
 * Its shell answers from what it holds: pushed files by path, installed and opened packages.
 */
package stubs

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import java.util.Collections.synchronizedList
import java.util.Collections.synchronizedMap
import java.util.Collections.synchronizedSet
import kotlin.concurrent.thread
import kotlin.random.Random

class FireTvFalso(ip: String, val clase: Clase, val modelo: String) : Closeable {
    enum class Clase { VEGA, ANDROID, SIN_ACEPTAR }

    val archivos: MutableMap<String, ByteArray> = synchronizedMap(HashMap())
    val instalados: MutableSet<String> = synchronizedSet(HashSet())
    val abiertos: MutableList<String> = synchronizedList(ArrayList())
    private val programas = setOf("echo", "getprop", "rm") + if (clase == Clase.VEGA) setOf("vpm", "vmsgr") else setOf()
    private val server = ServerSocket(5555, 50, InetAddress.getByName(ip))

    init {
        thread(isDaemon = true) {
            while (true) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { s.use { runCatching { Conexion(it).atender() } } }
            }
        }
    }

    override fun close() = server.close()

    private fun ejecutar(orden: String): String {
        // Only the names in programas are emulated, each with a fixed canned reply; any other
        // command is reported as not found.
        val a = orden.removeSuffix(" 2>&1").trim().split(Regex("\\s+")) + ""
        return when {
            a[0] == "command" && a[1] == "-v" -> if (a[2] in programas) "/usr/bin/${a[2]}\n" else ""
            a[0] !in programas -> "sh: ${a[0]}: not found\n"
            a[0] == "echo" -> a.drop(1).joinToString(" ").trim() + "\n"
            a[0] == "getprop" -> if (a[1] == "ro.product.model") "$modelo\n" else "\n"
            a[0] == "rm" -> { archivos.remove(a[a.size - 2]); "" }
            a[0] == "vpm" && a[1] == "install" -> {
                // El id del paquete va en la primera línea del archivo
                val datos = archivos[a[2]] ?: return "vpm: install failed: ${a[2]}: no such file\n"
                val id = String(datos, 0, minOf(datos.size, 200)).lineSequence().first()
                instalados += id
                "Installing $id\nsuccess\n"
            }
            a[0] == "vmsgr" && a[1] == "send" -> {
                val id = a[2].removePrefix("pkg://")
                if (id in instalados) { abiertos += id; "sent\n" } else "error: $id is not installed\n"
            }
            else -> "${a[0]}: bad arguments\n"
        }
    }

    private inner class Conexion(s: Socket) {
        private val ent = DataInputStream(s.getInputStream())
        private val sal = s.getOutputStream()
        private val sync = HashMap<Int, ByteArrayOutputStream>()   // por flujo sync: lo recibido sin procesar
        private var siguiente = 1
        private var ruta = ""
        private val dat = ByteArrayOutputStream()

        private fun enviar(cmd: String, a0: Int, a1: Int, datos: ByteArray = ByteArray(0)) {
            val c = cod(cmd)
            sal.write(ByteBuffer.allocate(24).order(LITTLE_ENDIAN).putInt(c).putInt(a0).putInt(a1).putInt(datos.size)
                .putInt(datos.sumOf { it.toInt() and 0xff }).putInt(c.inv()).array() + datos)
        }

        fun atender() {
            while (true) {
                // The magic and checksum of incoming messages are never checked here, while adbd
                // drops a message whose magic is not its command inverted.
                val h = ByteBuffer.wrap(ByteArray(24).also { ent.readFully(it) }).order(LITTLE_ENDIAN)
                val cmd = h.int; val a0 = h.int; val a1 = h.int
                val datos = ByteArray(h.int).also { ent.readFully(it) }
                when (cmd) {
                    // VEGA and ANDROID answer CNXN at once and accept any key with no AUTH
                    // exchange, unlike an adbd that requires authorization and sends an AUTH token
                    // first. SIN_ACEPTAR sends the token but ignores whatever comes back.
                    cod("CNXN") ->
                        if (clase == Clase.SIN_ACEPTAR) enviar("AUTH", 1, 0, Random.nextBytes(20))
                        else enviar("CNXN", 0x01000000, 256 * 1024, "device::ro.product.model=$modelo;features=".toByteArray())
                    cod("OPEN") -> {
                        val destino = String(datos).trimEnd('\u0000'); val id = siguiente++
                        if (destino.startsWith("shell:")) {
                            enviar("OKAY", id, a0)
                            val salida = ejecutar(destino.removePrefix("shell:")).toByteArray()
                            if (salida.isNotEmpty()) enviar("WRTE", id, a0, salida)
                            enviar("CLSE", id, a0)
                        } else if (destino == "sync:") { sync[id] = ByteArrayOutputStream(); enviar("OKAY", id, a0) }
                        else enviar("CLSE", 0, a0)
                    }
                    cod("WRTE") -> {
                        enviar("OKAY", a1, a0)
                        val b = sync[a1] ?: continue
                        b.write(datos)
                        if (recibir(b)) enviar("WRTE", a1, a0, "OKAY".toByteArray() + ByteArray(4))
                    }
                    cod("CLSE") -> if (sync.remove(a1) != null) enviar("CLSE", a1, a0)
                }   // AUTH: SIN_ACEPTAR espera al usuario, que nunca acepta; OKAY: nada que hacer
            }
        }

        // Procesa los paquetes sync completos y deja el resto en b; true si un DONE cerró un archivo.
        private fun recibir(b: ByteArrayOutputStream): Boolean {
            val buf = ByteBuffer.wrap(b.toByteArray()).order(LITTLE_ENDIAN)
            var listo = false
            while (buf.remaining() >= 8) {
                val tipo = String(ByteArray(4).also { buf.get(it) }); val n = buf.int
                val d = ByteArray(if (tipo == "SEND" || tipo == "DATA") n else 0)
                if (buf.remaining() < d.size) { buf.position(buf.position() - 8); break }
                buf.get(d)
                when (tipo) {
                    "SEND" -> { ruta = String(d).substringBeforeLast(','); dat.reset() }
                    "DATA" -> dat.write(d)
                    "DONE" -> { archivos[ruta] = dat.toByteArray(); listo = true }
                }
            }
            val resto = ByteArray(buf.remaining()).also { buf.get(it) }
            b.reset(); b.write(resto)
            return listo
        }
    }

    private fun cod(s: String) = ByteBuffer.wrap(s.toByteArray()).order(LITTLE_ENDIAN).int
}
